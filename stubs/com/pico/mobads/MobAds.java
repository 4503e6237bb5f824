package com.pico.mobads;

import android.app.Activity;

/** Stand-in for pico's MobAds ad SDK: prints each call; no ad is fetched or shown. */
public class MobAds {

	public static void loadAdsConfig(Activity activity) {
		System.out.println("MobAds.loadAdsConfig");
	}

	public static void showBannerAd(Activity activity) {
		System.out.println("MobAds.showBannerAd");
	}
}
