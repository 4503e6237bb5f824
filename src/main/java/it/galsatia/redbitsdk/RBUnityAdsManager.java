/*
 * The first getInstance call, which needs an Activity context, initialises Unity Ads with the game
 * id and registers this object as its listener. canShowAds and showIncentVideo pass straight to
 * UnityAds. Fetch results become broadcasts, and show, hide and start events are ignored.
 */
package it.galsatia.redbitsdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.unity3d.ads.android.IUnityAdsListener;
import com.unity3d.ads.android.UnityAds;

/**
 * Unity Ads rewarded video. Fetch results and a watched video are told to RedBitFWProxy through the
 * LocalBroadcasts "unityAdsFetchCompleted", "unityAdsFetchFailed" and "unityAdsReward".
 */
public class RBUnityAdsManager implements IUnityAdsListener {

	private static RBUnityAdsManager mInstance = null;

	private Context context;

	private RBUnityAdsManager(Context context) {
		this.context = context;
		UnityAds.init((Activity) context, RBAppConstants.kUnityAdsGameID, this);
	}

	public static RBUnityAdsManager getInstance(Context context) {
		if (mInstance == null)
			mInstance = new RBUnityAdsManager(context);
		return mInstance;
	}

	public boolean canShowAds() {
		return UnityAds.canShow();
	}

	public void showIncentVideo() {
		UnityAds.show();
	}

	/**
	 * The broadcasts carry no extras, only the action name.
	 */
	private void broadcast(String action) {
		LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(action));
	}

	@Override
	public void onFetchCompleted() {
		broadcast("unityAdsFetchCompleted");
	}

	@Override
	public void onFetchFailed() {
		broadcast("unityAdsFetchFailed");
	}

	@Override
	public void onVideoCompleted(String rewardItemKey, boolean skipped) {
		// A skipped video broadcasts nothing, so no reward reaches the game; rewardItemKey is not
		// used.
		if (!skipped)
			broadcast("unityAdsReward");
	}

	@Override
	public void onShow() {
	}

	@Override
	public void onHide() {
	}

	@Override
	public void onVideoStarted() {
	}
}
