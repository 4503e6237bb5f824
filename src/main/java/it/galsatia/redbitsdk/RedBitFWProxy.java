/*
 * Bridges the Cocos2d-x game and the Android side. The single instance hands itself to
 * AndroidNDKHelper as receiver, and its JSONObject methods take requests from the game. Work that
 * touches views, such as alerts, URLs, the quit dialog and AdMob calls, is moved onto the
 * activity's UI thread. Replies are wrapped in CocosRunnable and posted with
 * Cocos2dxHelper.runOnGLThread under the callback name the game supplied, and local broadcasts
 * from the ad and billing managers become fixed callback names the same way. Most requests that
 * lack a key they read are logged through RBUtils.debugLog and get no reply.
 */
package it.galsatia.redbitsdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.easyndk.classes.AndroidNDKHelper;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import it.galsatia.redbitsdk.admob.RBAdMobManager;
import it.galsatia.redbitsdk.iabhelperutils.SkuDetails;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RedBitFWProxy {

	/**
	 * Single shared instance, created by the first getInstance call.
	 */
	private static RedBitFWProxy mInstance = null;

	/**
	 * The first context passed to getInstance; methods cast it to Activity and some to
	 * RedBitCocosActivity, so it has to be that activity.
	 */
	private Context context;
	/**
	 * Cleared by the activity's sign-in callbacks on both success and failure.
	 */
	public boolean loginGameNetworkRequested = false;
	/**
	 * Leaderboard name to score bundles holding "name", "formatScore" and "skinId";
	 * getFriendsScoreAndNamesReceiver reports status false for a name that is not a key here.
	 */
	private HashMap<String, ArrayList<Bundle>> scores = new HashMap<String, ArrayList<Bundle>>();
	private static final int REQUEST_LEADERBOARD = 10001;

	/**
	 * Receiver fields are initialised before this constructor body runs, so they are non-null
	 * here.
	 */
	private RedBitFWProxy(Context context) {
		this.context = context;

		// Hands this object to AndroidNDKHelper as the receiver for messages from the game.
		AndroidNDKHelper.SetNDKReceiver(this);

		// Each action name below maps one local broadcast onto the receiver field that forwards it
		// to the game as a callback.
		LocalBroadcastManager.getInstance(context).registerReceiver(
				adMobBannerLoadReceiver, new IntentFilter("AdMobBannerLoad"));

		LocalBroadcastManager.getInstance(context).registerReceiver(
				adMobInterstitialLoadReceiver,
				new IntentFilter("AdMobInterstitialLoad"));

		LocalBroadcastManager.getInstance(context).registerReceiver(
				failedTransactionReceiver,
				new IntentFilter("failedTransaction"));

		LocalBroadcastManager.getInstance(context).registerReceiver(
				productPurchasedReceiver,
				new IntentFilter("productPurchased"));

		LocalBroadcastManager.getInstance(context).registerReceiver(
				unityAdsFetchCompletedReceiver,
				new IntentFilter("unityAdsFetchCompleted"));

		LocalBroadcastManager.getInstance(context).registerReceiver(
				unityAdsFetchFailedReceiver,
				new IntentFilter("unityAdsFetchFailed"));

		LocalBroadcastManager.getInstance(context).registerReceiver(
				unityAdsRewardReceiver, new IntentFilter("unityAdsReward"));

	}

	/**
	 * Double-checked creation; later calls return the existing instance and ignore their context
	 * argument.
	 */
	static RedBitFWProxy getInstance(Context context) {
		if (mInstance == null) {
			synchronized (RedBitFWProxy.class) {
				if (mInstance == null) {
					mInstance = new RedBitFWProxy(context);
				}
			}
		}
		return mInstance;
	}

	@SuppressWarnings("unused")
	public void didInitReceiver(JSONObject json) {
		RBUtils.debugLog("didInit");
		
		// The splash check is moved onto the UI thread because it may remove a view.
		final RedBitCocosActivity activity = (RedBitCocosActivity) context;
		activity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				activity.checkSplash();
			}
		});
		
	}

	public void displayAlertReceiver(JSONObject json) {
		try {
			// Both keys are read before anything is posted, so a missing one logs and shows no
			// alert.
			final String title = json.getString("title");
			final String message = json.getString("message");

			((Activity) context).runOnUiThread(new Runnable() {

				@Override
				public void run() {
					RBUtils.displayAlert(context, title, message);

				}
			});

		} catch (JSONException e) {
			RBUtils.debugLog(e.getMessage());
		}
	}

	public void openUrlReceiver(JSONObject json) {
		try {
			final String url = json.getString("url");
			((Activity) context).runOnUiThread(new Runnable() {

				@Override
				public void run() {

					openUrl(url);

				}
			});

		} catch (JSONException e) {
			RBUtils.debugLog(e.getMessage());
		}
	}

	/**
	 * FLAG_ACTIVITY_NEW_TASK lets the view intent start even when the stored context is not an
	 * activity.
	 */
	private void openUrl(String url) {
		Intent openUrlIntent = new Intent(Intent.ACTION_VIEW);
		openUrlIntent.setData(Uri.parse(url));
		openUrlIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(openUrlIntent);
	}

	public void backButtonReceiver(JSONObject json) {
		((Activity) context).runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// "Yes" finishes the activity, whose onDestroy ends the process; "No" has a null
				// listener and only closes the dialog.
				AlertDialog.Builder bld = new AlertDialog.Builder(context);
				bld.setTitle("Quit?");
				bld.setMessage("Are you sure you want to quit the game?");
				bld.setPositiveButton("Yes", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int id) {
						// finish activity
						((Activity) context).finish();
					}
				});
				bld.setNegativeButton("No", null);
				bld.create().show();

			}
		});

	}

	public void loadInterstitial(JSONObject json) {
		((Activity) context).runOnUiThread(new Runnable() {

			@Override
			public void run() {
				RBAdMobManager.getInstance(context).loadInterstitial();

			}
		});

	}

	public void displayInterstitial(JSONObject json) {
		((Activity) context).runOnUiThread(new Runnable() {

			@Override
			public void run() {
				RBAdMobManager.getInstance(context).displayInterstitial();
			}
		});
	}

	public void displayBanner(JSONObject json) {
		try {
			// The flag is read on the calling thread and captured in DisplayBannerRunnable; a
			// request without "bottom" shows no banner.
			final boolean atBottom = json.getBoolean("bottom");
			((Activity) context).runOnUiThread(new DisplayBannerRunnable(atBottom));
		} catch (JSONException e) {
			RBUtils.debugLog(e.getMessage());
		}
	}

	public void hideBanner(JSONObject json) {
		((Activity) context).runOnUiThread(new Runnable() {

			@Override
			public void run() {
				RBAdMobManager.getInstance(context).hideBanner();
			}
		});
	}

	public void getBannerH(JSONObject json) {
		try {
			String callback = json.getString("callback");
			JSONObject returnJSON = new JSONObject();
			// Read on the calling thread rather than the UI thread, then returned to the callback
			// as {"h": height}.
			double bannerH = RBAdMobManager.getInstance(context).getBannerHPoints();
			returnJSON.put("h", bannerH);
			Cocos2dxHelper.runOnGLThread(new CocosRunnable(callback, returnJSON));
		} catch (JSONException e) {
			RBUtils.debugLog(e.getMessage());
		}
	}

	public void showAppButtons(JSONObject json) {
		RBUtils.RBAppButtons.showButtons();
	}

	public void hideAppButtons(JSONObject json) {
		RBUtils.RBAppButtons.hideButtons();
	}

	public void IAPReady(JSONObject json) {
		((Activity) context).runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// The consumable check runs on the UI thread once the game reports purchases are
				// ready.
				RBIABManager.getInstance(context).checkConsumable();
			}
		});
	}

	public void loginGameNetworkReceiver(JSONObject json) {
	}

	public void submitScoreReceiver(JSONObject json) {
		try {
			int leaderboard_id = json.getInt("leaderboard");
			int score = json.getInt("score");
			if (json.has("context"))
				json.getString("context");
		} catch (JSONException e) {
			RBUtils.debugLog(e.getMessage());
		}
	}

	public void openLeaderboardReceiver(JSONObject json) {
		try {
			final int leaderboard_id = json.getInt("leaderboard");

			RBUtils.debugLog("Open leaderboard " + leaderboard_id);
		} catch (JSONException e) {
			RBUtils.debugLog(e.getMessage());
		}
	}

	public void getFriendsScoreAndNamesReceiver(JSONObject json) {
		try {
			int leaderboard_id = json.getInt("leaderboard");
			String callback = json.getString("callback");
			// The game sends an index into kLeaderboardsIDAndroid; an index outside the array
			// throws ArrayIndexOutOfBoundsException, which the JSONException handler does not
			// catch.
			String leaderboard = RBAppConstants.kLeaderboardsIDAndroid[leaderboard_id];
			JSONObject returnJSON = new JSONObject();
			// Get leaderboard list from ID
			if (scores.containsKey(leaderboard)) {
				returnJSON.put("status", true);
				// Reply shape: {"status":true,"scores":[{name, score, skinId}, ...]}, with score
				// taken from the bundle's "formatScore"; an unknown name gives {"status":false}.
				JSONArray scoresArray = new JSONArray();
				for (Bundle b : scores.get(leaderboard)) {
					JSONObject o = new JSONObject();
					o.put("name", b.get("name"));
					o.put("score", b.get("formatScore"));
					o.put("skinId", b.get("skinId"));
					scoresArray.put(o);
				}
				returnJSON.put("scores", scoresArray);
			} else
				returnJSON.put("status", false);

			Cocos2dxHelper.runOnGLThread(new CocosRunnable(callback,
					returnJSON));
		} catch (JSONException e) {
			RBUtils.debugLog(e.getMessage());
		}
	}

	public void retrieveFriendsScores() {
		// Requests each configured leaderboard in array order.
		for (int i = 0; i < RBAppConstants.kLeaderboardsIDAndroid.length; i++) {
			retrieveLeaderboardFriendsScores(RBAppConstants.kLeaderboardsIDAndroid[i]);
		}
	}

	public void retrieveLeaderboardFriendsScores(String leaderboard) {
	}

	private BroadcastReceiver productPurchasedReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				JSONObject json = new JSONObject();
				json.put("product_id",
						intent.getExtras().getString("product_id"));
				json.put("transaction_id",
						intent.getExtras().getString("transaction_id"));
				Cocos2dxHelper.runOnGLThread(new CocosRunnable(
						"productPurchasedCallback", json));
			} catch (JSONException e) {
				RBUtils.debugLog(e.getMessage());
			}
		}
	};

	private BroadcastReceiver failedTransactionReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				JSONObject json = new JSONObject();
				json.put("status", false);
				// The failure reply always carries status false and an empty product_id, since the
				// broadcast's extras are not read.
				json.put("product_id", "");
				Cocos2dxHelper.runOnGLThread(new CocosRunnable(
						"failedTransactionCallback", json));
			} catch (JSONException e) {
				RBUtils.debugLog(e.getMessage());
			}
		}
	};

	private BroadcastReceiver adMobBannerLoadReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				JSONObject json = new JSONObject();

				// Same {"h": height} shape as getBannerH, sent to bannerLoadCallback.
				double bannerH = RBAdMobManager.getInstance(context)
						.getBannerHPoints();
				json.put("h", bannerH);
				Cocos2dxHelper.runOnGLThread(new CocosRunnable(
						"bannerLoadCallback", json));
			} catch (JSONException e) {
				RBUtils.debugLog(e.getMessage());
			}
		}
	};

	private BroadcastReceiver adMobInterstitialLoadReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Empty payload: the callback name alone tells the game the interstitial loaded.
			JSONObject json = new JSONObject();
			Cocos2dxHelper.runOnGLThread(new CocosRunnable(
					"interstitialLoadCallback", json));
		}
	};

	public void buyProduct(JSONObject json) {
		try {
			final String callback = json.getString("callback");
			final String product_id = json.getString("product_id");

				// Check connection
				ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
				boolean isConnected = (activeNetwork != null && activeNetwork.isConnectedOrConnecting());
				
				// The offline check comes first: with no active network, or one neither connected
				// nor connecting, the user sees an alert and the callback gets
				// {"status":false,"error":...} without reaching billing.
				if(!isConnected){
					String error = "Internet connection not available";
					RBUtils.displayAlert(context, "Warning", error);
					try {
						JSONObject returnJSON = new JSONObject();
						returnJSON.put("status", false);
						returnJSON.put("error", error);
						Cocos2dxHelper.runOnGLThread(new CocosRunnable(callback,
								returnJSON));
					} catch (JSONException e) {
						RBUtils.debugLog(e.getMessage());
					}
				}else if (!Arrays.asList(RBAppConstants.kIABItemsIDs).contains(
						product_id)) {
					// Only IDs listed in kIABItemsIDs go to billing; any other ID gets the same
					// alert and failure reply with this message.
					String error = "Product not available";
					RBUtils.displayAlert(context, "Warning", error);
					try {
						JSONObject returnJSON = new JSONObject();
						returnJSON.put("status", false);
						returnJSON.put("error", error);
						Cocos2dxHelper.runOnGLThread(new CocosRunnable(callback,
								returnJSON));
					} catch (JSONException e) {
						e.printStackTrace();
					}
					
				} else{

					// Nothing is sent to the callback on this path.
					RBIABManager.getInstance(context).buyProduct(product_id);

				}

		} catch (JSONException e) {
			RBUtils.debugLog(e.getMessage());
		}

	}

	public void ScheduleNotification() {
	}

	public void finishTransaction(JSONObject json) {
		try {
			String transaction_id = json.getString("transaction_id");
			RBIABManager.getInstance(context).finishTransaction(transaction_id);
		} catch (JSONException e) {
			RBUtils.debugLog(e.getMessage());
		}
	}

	public void trackEvent(JSONObject json){
		try {
			final String category = json.getString("category");
			final String action = json.getString("action");
			final RedBitCocosActivity activity = (RedBitCocosActivity) context;
			// The tracker comes from the application object, which must be a RedBitApp; if
			// category or action is missing, no event is sent.
			Tracker t = ((RedBitApp) activity.getApplication()).getGlobalTracker();
            t.send(new HitBuilders.EventBuilder()
                    .setCategory(category)
                    .setAction(action)
                    .build());
		} catch (JSONException e) {
			RBUtils.debugLog(e.getMessage());
		}
	}

	public void retrieveProducts(JSONObject json) {
		try {
			String callback = json.getString("callback");
			// The callback name is captured in the listener so the later result reaches the right
			// game function.
			RBIABManager.getInstance(context).retrieveProducts(
					new OnProductsRetrievedListenerCallback(callback));
		} catch (JSONException e) {
			RBUtils.debugLog(e.getMessage());
		}

	}

	public void orientationChanged(int orientation) {
		try {
			JSONObject message = new JSONObject();
			// Values 1–4 come from the activity's orientation listener and go to the game's
			// "orientationChanged" handler.
			message.put("orientation", orientation);
			Cocos2dxHelper.runOnGLThread(new CocosRunnable(
					"orientationChanged", message));
		} catch (JSONException e) {
			RBUtils.debugLog(e.getMessage());
		}
	}

	/**
	 * Turns a product query result into {"status":true,"products":[{title, id, price}, ...]} or
	 * {"status":false} for the captured callback.
	 */
	private class OnProductsRetrievedListenerCallback implements
			RBIABManager.OnProductsRetrievedListener {

		private String callback;

		public OnProductsRetrievedListenerCallback(String callback) {
			super();
			this.callback = callback;
		}

		@Override
		public void onProductsRetrieved(boolean status,
				ArrayList<SkuDetails> products) {
			try {
				JSONObject jsonObject = new JSONObject();
				if (status) {
					jsonObject.put("status", true);
					JSONArray tmpArray = new JSONArray();
					for (SkuDetails s : products) {
						JSONObject o = new JSONObject();
						o.put("title", s.getTitle());
						o.put("id", s.getSku());
						o.put("price", s.getPrice());
						tmpArray.put(o);
					}
					jsonObject.put("products", tmpArray);
				} else
					jsonObject.put("status", false);
				Cocos2dxHelper.runOnGLThread(new CocosRunnable(callback,
						jsonObject));
			} catch (JSONException e) {
				RBUtils.debugLog(e.getMessage());
			}
		}

	}

	/**
	 * Carries a callback name and payload to the GL thread, where AndroidNDKHelper delivers them
	 * to the game; the payload is built fully before the runnable is posted.
	 */
	private class CocosRunnable implements Runnable {

		private JSONObject params;
		private String callback;

		public CocosRunnable(String callback, JSONObject params) {
			super();
			this.params = params;
			this.callback = callback;
		}

		@Override
		public void run() {
			AndroidNDKHelper.SendMessageWithParameters(this.callback,
					this.params);
		}

	}

	private BroadcastReceiver unityAdsFetchCompletedReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			JSONObject json = new JSONObject();
			Cocos2dxHelper.runOnGLThread(new CocosRunnable(
					"unityAdsFetchCompletedCallback", json));
		}
	};

	private BroadcastReceiver unityAdsFetchFailedReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			JSONObject json = new JSONObject();
			Cocos2dxHelper.runOnGLThread(new CocosRunnable(
					"unityAdsFetchFailedCallback", json));
		}
	};

	private BroadcastReceiver unityAdsRewardReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			JSONObject json = new JSONObject();
			try {
				// A missing "reward" extra is reported as 50, and a JSONException here still sends
				// the callback with an empty payload.
				json.put("reward", intent.getFloatExtra("reward", 50f));
			} catch (JSONException e) {
				RBUtils.debugLog(e.getMessage());
			}
			Cocos2dxHelper.runOnGLThread(new CocosRunnable(
					"unityAdsRewardCallback", json));
		}
	};

	
	public void canShowAds(JSONObject json) {
		try {
			String callback = json.getString("callback");
			JSONObject returnJSON = new JSONObject();
			// Asks the Unity Ads manager on the calling thread and returns {"canShowAds": value}
			// to the callback.
			returnJSON.put("canShowAds", RBUnityAdsManager.getInstance(context).canShowAds());
			Cocos2dxHelper.runOnGLThread(new CocosRunnable(callback,
					returnJSON));

		} catch (JSONException e) {
			RBUtils.debugLog(e.getMessage());
		}
	}
	
	public void showIncentVideo(JSONObject json){
		// Called directly on whatever thread delivered the request, unlike the AdMob calls above,
		// which go through runOnUiThread; no callback is sent.
		RBUnityAdsManager.getInstance(context).showIncentVideo();
	}
	
	/**
	 * Holds the bottom flag read from the request so the UI-thread call uses that value.
	 */
	private class DisplayBannerRunnable implements Runnable {

		private boolean atBottom;
		
		public DisplayBannerRunnable(boolean atBottom){
			this.atBottom = atBottom;
		}
		
		@Override
		public void run() {
			RBAdMobManager.getInstance(context).displayBanner(atBottom);
		}

	}

}
