/*
 * Test helpers over shared static state. reset clears the singletons, Cocos2dxHelper's listeners
 * and Parse, and copies System.out into printed. setUp binds the billing intent to a BillingStore
 * and adds an accelerometer. launch and send drive the activity and the bridge, and answerPurchase
 * replays the store's reply as an activity result. launch, send and answerPurchase end with idle,
 * so posted main-looper work such as local broadcasts has run before the caller asserts.
 */
package it.galsatia.redbitsdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.android.vending.billing.BillingStore;
import com.easyndk.classes.AndroidNDKHelper;
import com.parse.Parse;

import example.gamestudio.StudioServer;

import it.galsatia.redbitsdk.admob.RBAdMobManager;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.BindException;
import java.nio.file.Path;
import java.util.List;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSensor;

/**
 * The device and the native game, for the tests and the start: the billing store installed, an
 * accelerometer, the studio server replacement, and messages sent as the game sends them.
 */
public class Host {

	/**
	 * Set by setUp; the tests switch its payment answer and let it answer buy intents.
	 */
	static BillingStore store;
	/** What the stand-ins printed since the application was created. */
	static final ByteArrayOutputStream printed = new ByteArrayOutputStream();
	/**
	 * Holds the real System.out. It is non-null once the copying stream is installed, so reset
	 * installs that stream only once.
	 */
	private static PrintStream console;
	private static boolean serverStarted;

	/** Singletons and Parse keep their first state in one Robolectric sandbox: start each run anew. */
	static void reset() {
		try {
			for (Class<?> c : new Class<?>[] { RedBitFWProxy.class, RBAdMobManager.class, RBIABManager.class,
					RBUnityAdsManager.class, RBCustomAlertView.class, RBRemoteConfig.class, LocalBroadcastManager.class }) {
				// Nulling mInstance makes the next getInstance call build a fresh object for the
				// new activity.
				Field f = c.getDeclaredField("mInstance");
				f.setAccessible(true);
				f.set(null, null);
			}
			// Clearing the listeners stops activity-result listeners from an earlier run, such as
			// an old RBIABManager, from receiving results.
			Field listeners = Cocos2dxHelper.class.getDeclaredField("listeners");
			listeners.setAccessible(true);
			((List<?>) listeners.get(null)).clear();
			// Dropping the queue and calling destroy let Parse start again at the next launch.
			Field queue = Parse.class.getDeclaredField("eventuallyQueue");
			queue.setAccessible(true);
			queue.set(null, null);
			Method destroy = Parse.class.getDeclaredMethod("destroy");
			destroy.setAccessible(true);
			destroy.invoke(null);
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
		AndroidNDKHelper.messagesToGame.clear();
		if (console == null) {
			console = System.out;
			System.setOut(new PrintStream(new OutputStream() {
				@Override
				public void write(int b) {
					console.write(b);
					printed.write(b);
				}
			}, true));
		}
		// Each run sees only its own output.
		printed.reset();
	}

	static void setUp(Application app) {
		try {
			store = new BillingStore(app, RBAppConstants.kIABItemsIDs[0], "Small coins", "0.99 EUR",
					RBAppConstants.kIABItemsIDs[1], "Big coins", "4.99 EUR");
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		// The intent that RBIABManager binds must match this one, by action and Play Store
		// package, for bindService to reach the store.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
				new Intent(BillingStore.BIND).setPackage("com.android.vending"),
				new ComponentName("com.android.vending", "BillingStore"), store);
		SensorManager sensors = (SensorManager) app.getSystemService(Application.SENSOR_SERVICE);
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		// After this, doInBackground runs inside execute, on the calling thread.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	static void startStudioServer(Path folder) throws Exception {
		if (serverStarted)
			return;
		// A BindException means the port is taken, and this is treated as the server already
		// running.
		try {
			StudioServer.start(folder);
		} catch (BindException running) {
		}
		serverStarted = true;
	}

	static ActivityController<RedBitCocosActivity> launch(String parseData) {
		Intent intent = new Intent(Intent.ACTION_MAIN);
		if (parseData != null)
			intent.putExtra("com.parse.Data", parseData);
		// setup() takes the activity through create, start, post-create, resume and visible.
		ActivityController<RedBitCocosActivity> controller = Robolectric.buildActivity(RedBitCocosActivity.class, intent).setup();
		idle();
		return controller;
	}

	static void send(String message, String json) throws Exception {
		AndroidNDKHelper.ReceiveCppMessage(message, new JSONObject(json));
		idle();
	}

	/** The store's purchase screen answers the buy intent that the activity started. */
	static void answerPurchase(RedBitCocosActivity activity, Intent buy) throws Exception {
		Intent data = store.answer(buy);
		// A store RESPONSE_CODE of 0 becomes RESULT_OK, and anything else becomes RESULT_CANCELED.
		// The request code is the one the activity started the buy with.
		int resultCode = data.getIntExtra("RESPONSE_CODE", 1) == 0 ? Activity.RESULT_OK : Activity.RESULT_CANCELED;
		shadowOf(activity).callOnActivityResult(shadowOf(activity).getLastIntentSenderRequest().requestCode, resultCode, data);
		idle();
	}

	static void idle() {
		// Runs the tasks already due on the paused main looper; delayed tasks wait for idleFor.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
