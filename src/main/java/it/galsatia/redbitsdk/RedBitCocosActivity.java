/*
 * Hosts the Cocos2d-x game view and ties the native SDKs to the activity lifecycle. onCreate
 * starts analytics and ad setup, records a push URL from the Parse launch extras, lays a
 * full-screen splash image over the content, and creates the shared managers and proxy. It also
 * starts an orientation listener that reports the quadrant to the game through RedBitFWProxy.
 * Lifecycle events go out as "onResume" and "onPause" strings to registered observers such as the
 * AdMob manager. The splash stays until checkSplash is called and at least 2000 ms have passed
 * since onCreate, and a URL stored by onCreate or onNewIntent is opened at the next onResume.
 */
package it.galsatia.redbitsdk;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.Configuration;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.OrientationEventListener;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.parse.ParseAnalytics;
import com.pico.mobads.MobAds;
import com.umeng.analytics.MobclickAgent;

import it.galsatia.redbitsdk.admob.RBAdMobManager;

import java.util.Observable;
import java.util.Observer;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.json.JSONException;
import org.json.JSONObject;

public class RedBitCocosActivity extends Cocos2dxActivity {

	/**
	 * Non-null only while the splash covers the game; removeSplash nulls it, so later checkSplash
	 * and removeSplash calls do nothing.
	 */
	private ImageView splash;
	/**
	 * Set in onCreate right after the splash is added; checkSplash measures its 2000 ms minimum
	 * from this moment.
	 */
	private long startTime;
	private RedBitFWProxy proxy;
	private RBAdMobManager adMobManager;
	private RBIABManager iabManager;
	private RBUnityAdsManager unityAdsManager;
	private ObservableActivity observable = new ObservableActivity();
	/**
	 * Pending URL from a push payload: this flag and urlToOpen are set together and cleared
	 * together in onResume, so each URL opens once.
	 */
	private boolean openUrl = false;
	private String urlToOpen;
	private boolean userLoggedIn = false;
	private RBCustomAlertView rbCustomAlertView;
	private boolean popupDisplayed = false;
	private boolean interstitialDisplayed = false;
	/**
	 * Time of the last orientation sent to the game; starting at 0 lets the first reading through
	 * the one-second throttle.
	 */
	private long lastOrientationChange = 0L;

	@Override
	public Cocos2dxGLSurfaceView onCreateView() {
		Cocos2dxGLSurfaceView glSurfaceView = new Cocos2dxGLSurfaceView(this);
		// RGB565 with a 16-bit depth and 8-bit stencil buffer
		glSurfaceView.setEGLConfigChooser(5, 6, 5, 0, 16, 8);

		return glSurfaceView;
	}

	/**
	 * Pixel size of the default display, read once in onCreate; onConfigurationChanged only logs
	 * and does not refresh these.
	 */
	private int screenWidth, screenHeight;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MobclickAgent.updateOnlineConfig(this);

        MobclickAgent.onError(this);
		
				MobAds.loadAdsConfig(this);

		// show the banner ad once, after a 6 second delay
		final Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				MobAds.showBannerAd(RedBitCocosActivity.this);
			}
		}, 6000);
		

		Bundle extras = getIntent().getExtras();
		// Push payloads arrive as a JSON string under this extra; only its "url" key is used, and
		// malformed JSON is printed and ignored.
		if (extras != null && extras.containsKey("com.parse.Data")) {
			try {
				JSONObject dataJson = new JSONObject(
						extras.getString("com.parse.Data"));
				if (dataJson.has("url")) {
					openUrl = true;
					urlToOpen = dataJson.getString("url");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		rbCustomAlertView = RBCustomAlertView.getInstance(this);
		rbCustomAlertView.init();
		// The splash is added last to the content frame, so it sits over the views already there
		// until removeSplash takes it out.
		FrameLayout full = getWindow().getDecorView()
				.findViewById(android.R.id.content);
		FrameLayout.LayoutParams fullLP = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER);
		splash = new ImageView(this);
		splash.setImageResource(R.drawable.splash);
		splash.setScaleType(ImageView.ScaleType.CENTER_CROP);
		full.addView(splash, fullLP);
		startTime = System.currentTimeMillis();
		ParseAnalytics.trackAppOpenedInBackground(getIntent());

		// getInstance keeps the first context it receives, and the proxy casts that context to
		// this activity, so this activity has to be the one passed on first use.
		proxy = RedBitFWProxy.getInstance(this);

		adMobManager = RBAdMobManager.getInstance(this);
		// From here on the AdMob manager receives the "onResume" and "onPause" strings sent by
		// onResume and onPause.
		addObserver(adMobManager);
		iabManager = RBIABManager.getInstance(this);
		unityAdsManager = RBUnityAdsManager.getInstance(this);

		RBRemoteConfig.getInstance(this).initDefaultsIfNeeded();

		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		screenWidth = metrics.widthPixels;
		screenHeight = metrics.heightPixels;
		new RBUtils.RBAppButtons().execute(this);
		

		// Forward orientation changes to the game, at most once per second
		orientationListener = new OrientationEventListener(RedBitCocosActivity.this,
				SensorManager.SENSOR_DELAY_NORMAL) {

			@Override
			public void onOrientationChanged(int orientation) {

				long now = System.currentTimeMillis();
				// After a reading is sent at t=1000, one at t=1800 is dropped and one at t=2100 is
				// sent.
				if (now - lastOrientationChange > 1000L) {
					lastOrientationChange = now;
					// Bounds are strict: 46–134 sends 4, 136–224 sends 2, 226–314 sends 3;
					// everything else, including exactly 45, 135, 225, 315 and the -1 reported
					// when the device lies flat, sends 1.
					if (orientation > 45 && orientation < 135)
					{
						proxy.orientationChanged(4);
					} else if (orientation > 135 && orientation < 225)
					{
						proxy.orientationChanged(2);
					} else if (orientation > 225 && orientation < 315)
					{
						proxy.orientationChanged(3);
					} else {
						proxy.orientationChanged(1);
					}
				}
			}
		};

		if (orientationListener.canDetectOrientation()) {
			Log.v("fork", "Can detect orientation");
			orientationListener.enable();
		} else {
			Log.v("fork", "Cannot detect orientation");
			orientationListener.disable();
		}
	}

	OrientationEventListener orientationListener;

	@Override
	protected void onNewIntent(Intent intent) {
		Bundle extras = intent.getExtras();
		if (extras != null && extras.containsKey("com.parse.Data")) {
			try {
				JSONObject dataJson = new JSONObject(
						extras.getString("com.parse.Data"));
				if (dataJson.has("url")) {
					openUrl = true;
					urlToOpen = dataJson.getString("url");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		RBUtils.debugLog("onCreate");

		GoogleAnalytics.getInstance(this).reportActivityStart(this);
	}

	@SuppressLint("NewApi")
	@Override
	protected void onResume() {
		// The argument is the same bottom flag that DisplayBannerRunnable passes, so the banner is
		// asked for at the bottom.
		adMobManager.displayBanner(true);
		observable.triggerObservers("onResume");
		super.onResume();
		MobclickAgent.onResume(this);

		RBUtils.debugLog("onResume");

		if (openUrl && urlToOpen != null) {
			// The fields are cleared before opening, so a later resume does not open the same URL
			// again.
			String url = urlToOpen;
			openUrl = false;
			urlToOpen = null;
			RBUtils.openUrl(this, url);
		}

		rbCustomAlertView.displayAlertViewIfNeeded();

		RBRemoteConfig.getInstance(this).loadRemoteConfig();

	}

	@Override
	protected void onPause() {
		// Observers hear "onPause" before super.onPause runs, mirroring onResume, where they are
		// told before super.onResume.
		observable.triggerObservers("onPause");
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		GoogleAnalytics.getInstance(this).reportActivityStop(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		orientationListener.disable();
		// Ends the whole process after teardown, so singletons such as the proxy go with it.
		System.exit(0);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		RBUtils.debugLog("onActivityResult(" + requestCode + "," + resultCode
				+ "," + data + ")");

		super.onActivityResult(requestCode, resultCode, data);

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		Log.d("fork", "orientation " + newConfig.orientation);
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
			Log.d("fork", "landscape");
		else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT)
			Log.d("fork", "portrait");
	}

	private class ObservableActivity extends Observable {
		public void triggerObservers(String event) {
			// Observable.notifyObservers does nothing unless setChanged was called first.
			setChanged();
			notifyObservers(event);
		}
	}

	public void removeSplash() {
		if (splash != null) {
			((FrameLayout) findViewById(android.R.id.content)).removeView(splash);
			splash = null;
		}
	}

	/**
	 * Called on the UI thread from RedBitFWProxy.didInitReceiver once the game reports its init.
	 */
	public void checkSplash() {
		if (splash != null) {

			long now = System.currentTimeMillis();
			// Under 2000 ms the removal is delayed by the time left. For example, at 500 ms it
			// waits another 1500 ms.
			if ((now - startTime) < 2000) {
				final Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						removeSplash();
					}
				}, 2000 - (now - startTime));
			} else
				removeSplash();
		}
	}

	public void addObserver(Observer observer) {
		observable.addObserver(observer);
	}

	public void onSignInFailed() {
		// Clears the proxy's pending-login flag; onSignInSucceeded clears it too, so the flag
		// drops on either outcome.
		userLoggedIn = false;
		proxy.loginGameNetworkRequested = false;
	}

	public void onSignInSucceeded() {
		userLoggedIn = true;
		proxy.loginGameNetworkRequested = false;
	}

	public void setPopupDisplayed(boolean newValue) {
		popupDisplayed = newValue;
	}

	public void setInterstitialDisplayed(boolean newValue) {
		interstitialDisplayed = newValue;
	}

	public int getScreenWidth() {
		return screenWidth;
	}

	public int getScreenHeight() {
		return screenHeight;
	}

}
