/*
 * The first getInstance call fixes the RedBitCocosActivity that hosts the ads. The first
 * displayBanner call builds the banner, adds it to the content frame and loads it; later calls
 * only move it to the top or bottom and show it. loadInterstitial must run before
 * displayInterstitial can show anything.
 */
package it.galsatia.redbitsdk.admob;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import it.galsatia.redbitsdk.RBAppConstants;
import it.galsatia.redbitsdk.RedBitCocosActivity;

import java.util.Observable;
import java.util.Observer;

/**
 * AdMob banner and interstitial over the game. Loads are told to RedBitFWProxy through the
 * LocalBroadcasts "AdMobBannerLoad" and "AdMobInterstitialLoad"; the activity's lifecycle events
 * pause and resume the banner.
 */
public class RBAdMobManager implements Observer {

	private static RBAdMobManager mInstance = null;

	private RedBitCocosActivity activity;
	private AdView banner;
	private InterstitialAd interstitial;

	private RBAdMobManager(Context context) {
		this.activity = (RedBitCocosActivity) context;
	}

	public static RBAdMobManager getInstance(Context context) {
		if (mInstance == null)
			mInstance = new RBAdMobManager(context);
		return mInstance;
	}

	public void displayBanner(boolean atBottom) {
		// Later calls skip this block, so the banner is loaded once and then reused.
		if (banner == null) {
			banner = new AdView(activity);
			banner.setAdSize(AdSize.BANNER);
			banner.setAdUnitId(RBAppConstants.kAdMobBannerID);
			banner.setAdListener(new LoadListener("AdMobBannerLoad"));
			((FrameLayout) activity.findViewById(android.R.id.content)).addView(banner);
			banner.loadAd(new AdRequest.Builder().build());
		}
		banner.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT, (atBottom ? Gravity.BOTTOM : Gravity.TOP)
						| Gravity.CENTER_HORIZONTAL));
		banner.setVisibility(View.VISIBLE);
	}

	public void hideBanner() {
		if (banner != null)
			banner.setVisibility(View.GONE);
	}

	/**
	 * The banner's height in the game's points, 0 while no banner shows.
	 */
	public double getBannerHPoints() {
		// Returns 0 before the first displayBanner call and while the banner is hidden.
		if (banner == null || banner.getVisibility() != View.VISIBLE)
			return 0;
		SharedPreferences cocos_prefs = activity.getSharedPreferences("Cocos2dxPrefsFile", Context.MODE_PRIVATE);
		float visiblescreen_height = cocos_prefs.getFloat("rb_visibleScreenHeight", activity.getScreenHeight());
		// Scales pixels to the game's visible height. With a 50 px banner on an 800 px screen and
		// rb_visibleScreenHeight at 1600, the result is 50 × 1600 / 800 = 100. Without the
		// preference, the result equals the pixel height.
		return AdSize.BANNER.getHeightInPixels(activity) * visiblescreen_height / activity.getScreenHeight();
	}

	public void loadInterstitial() {
		// The new ad replaces any earlier one, whether or not it had loaded.
		interstitial = new InterstitialAd(activity);
		interstitial.setAdUnitId(RBAppConstants.kAdMobInterstitialID);
		interstitial.setAdListener(new LoadListener("AdMobInterstitialLoad"));
		interstitial.loadAd(new AdRequest.Builder().build());
	}

	public void displayInterstitial() {
		if (interstitial != null && interstitial.isLoaded())
			interstitial.show();
	}

	@Override
	public void update(Observable observable, Object event) {
		if (banner == null)
			return;
		// Only the exact strings onResume and onPause have an effect. Other events are ignored,
		// and so is any event that arrives before the banner exists.
		if ("onResume".equals(event))
			banner.resume();
		else if ("onPause".equals(event))
			banner.pause();
	}

	/**
	 * Only onAdLoaded is overridden, so a failed load sends no broadcast.
	 */
	private class LoadListener extends AdListener {
		private String action;

		public LoadListener(String action) {
			this.action = action;
		}

		@Override
		public void onAdLoaded() {
			LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent(action));
		}
	}
}
