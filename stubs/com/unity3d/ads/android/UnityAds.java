package com.unity3d.ads.android;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for Unity Ads: no video is fetched or played. Its fetch completes on the main thread
 * after init, and a video it shows plays to the end; each call is printed.
 */
public class UnityAds {

	private static IUnityAdsListener listener;
	private static boolean fetched;

	public static void init(Activity activity, String gameId, IUnityAdsListener adsListener) {
		System.out.println("UnityAds.init " + gameId);
		listener = adsListener;
		fetched = false;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				fetched = true;
				listener.onFetchCompleted();
			}
		});
	}

	public static boolean canShow() {
		System.out.println("UnityAds.canShow " + fetched);
		return fetched;
	}

	public static boolean show() {
		System.out.println("UnityAds.show");
		if (!fetched)
			return false;
		// Callbacks fire here before show returns, unlike the real SDK.
		listener.onShow();
		listener.onVideoStarted();
		listener.onVideoCompleted("reward", false);
		listener.onHide();
		return true;
	}
}
