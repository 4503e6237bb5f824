/*
 * Runs the ad managers through the bridge under Robolectric. Host launches the activity and sends
 * messages as the game would. The assertions read what reached the game in
 * AndroidNDKHelper.messagesToGame, or what was printed into Host.printed.
 */
package it.galsatia.redbitsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.easyndk.classes.AndroidNDKHelper;
import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** AdMob's banner and interstitial, Unity Ads' rewarded video. */
@RunWith(RobolectricTestRunner.class)
public class AdsTest {

	@Test
	public void bannerIsPlacedAtBottomOrTopAndMeasuredInGamePoints() throws Exception {
		RedBitCocosActivity activity = Host.launch(null).get();
		assertTrue(AndroidNDKHelper.messagesToGame.contains("bannerLoadCallback {\"h\":50}"));
		ViewGroup content = activity.findViewById(android.R.id.content);
		// The banner is at index 2 because the game surface and the splash image come first in the
		// content frame.
		View banner = content.getChildAt(2);
		assertTrue(banner instanceof AdView);
		Host.send("displayBanner", "{\"bottom\":false}");
		// The vertical mask drops the CENTER_HORIZONTAL bit that is ORed into the gravity.
		assertEquals(Gravity.TOP, ((FrameLayout.LayoutParams) banner.getLayoutParams()).gravity & Gravity.VERTICAL_GRAVITY_MASK);
		Host.send("displayBanner", "{\"bottom\":true}");
		assertEquals(Gravity.BOTTOM, ((FrameLayout.LayoutParams) banner.getLayoutParams()).gravity & Gravity.VERTICAL_GRAVITY_MASK);
		// A visible height twice the screen height doubles the reported height from 50 to 100.
		activity.getSharedPreferences("Cocos2dxPrefsFile", 0).edit()
				.putFloat("rb_visibleScreenHeight", activity.getScreenHeight() * 2).commit();
		Host.send("getBannerH", "{\"callback\":\"bannerH\"}");
		Host.send("hideBanner", "{}");
		Host.send("getBannerH", "{\"callback\":\"bannerH\"}");
		assertEquals(View.GONE, banner.getVisibility());
		// These are the last two messages: 100 while the banner is shown, then 0 once it is
		// hidden.
		assertTrue(AndroidNDKHelper.messagesToGame.toString().endsWith("bannerH {\"h\":100}, bannerH {\"h\":0}]"));
	}

	@Test
	public void interstitialIsShownOnlyOnceLoaded() throws Exception {
		Host.launch(null);
		// Before loadInterstitial there is no ad, so nothing is shown.
		Host.send("displayInterstitial", "{}");
		assertFalse(Host.printed.toString().contains("InterstitialAd.show"));
		Host.send("loadInterstitial", "{}");
		assertTrue(AndroidNDKHelper.messagesToGame.contains("interstitialLoadCallback {}"));
		Host.send("displayInterstitial", "{}");
		assertTrue(Host.printed.toString().contains("InterstitialAd.show"));
	}

	@Test
	public void rewardedVideoIsAvailableAfterItsFetchAndRewardsAWatchedVideo() throws Exception {
		Host.launch(null);
		// The fetch completes during launch.
		assertTrue(AndroidNDKHelper.messagesToGame.contains("unityAdsFetchCompletedCallback {}"));
		Host.send("canShowAds", "{\"callback\":\"canShow\"}");
		assertTrue(AndroidNDKHelper.messagesToGame.contains("canShow {\"canShowAds\":true}"));
		Host.send("showIncentVideo", "{}");
		// A watched video gives the game a reward of 50.
		assertTrue(AndroidNDKHelper.messagesToGame.contains("unityAdsRewardCallback {\"reward\":50}"));
	}

	@Test
	public void skippedVideoGivesNoRewardAndFailedFetchIsTold() throws Exception {
		RedBitCocosActivity activity = Host.launch(null).get();
		// Clearing the launch messages leaves only what the two calls below send.
		AndroidNDKHelper.messagesToGame.clear();
		RBUnityAdsManager manager = RBUnityAdsManager.getInstance(activity);
		manager.onVideoCompleted("reward", true);
		manager.onFetchFailed();
		// Runs the queued local broadcasts; the skipped video adds no reward message.
		Host.idle();
		assertEquals("[unityAdsFetchFailedCallback {}]", AndroidNDKHelper.messagesToGame.toString());
	}
}
