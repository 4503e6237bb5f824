/*
 * Drives the game's Android host from a script. main runs this class under JUnit so that
 * Robolectric builds the Android environment. run then reads one command per line and either acts
 * on the activity, its dialogs, views or preferences, or forwards the line as a message from the
 * game. After every line, report runs the main looper and prints new dialogs and started
 * activities, plus the views and stored config whenever they differ from the last print; the
 * fields below hold what was last printed. Commands that use controller need a launch line before
 * them.
 */
package it.galsatia.redbitsdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import com.android.vending.billing.BillingStore;
import com.easyndk.classes.AndroidNDKHelper;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start (not a test): launches RedBitCocosActivity under Robolectric and plays the game's and
 * the device's part from input lines, read from the file named first or from standard input. After
 * each line it prints what came out; the stand-ins print what they were asked.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	/**
	 * Running through JUnitCore lets the Robolectric runner set up Android before run starts. The
	 * exit code is 0 only if the test passed.
	 */
	public static void main(String[] args) {
		// The test method takes no arguments, so the input file name is passed to it through a
		// system property.
		if (args.length > 0)
			System.setProperty("start.input", args[0]);
		Result result = new JUnitCore().run(Start.class);
		for (Failure failure : result.getFailures())
			System.out.println(failure.getTrace());
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	/**
	 * Stays null until a launch line; report checks for null so dialogs and started activities
	 * still print before it.
	 */
	private ActivityController<RedBitCocosActivity> controller;
	/**
	 * Number of shown dialogs already printed; report prints only the dialogs from this index on,
	 * so each dialog is printed once.
	 */
	private int dialogsSeen = 0;
	/**
	 * Last printed list of views over the game, compared so the list is printed only when it
	 * changes.
	 */
	private List<String> overTheGame = new ArrayList<String>();
	/**
	 * Last printed rb_remoteConfig; starting at null means the first report after launch prints
	 * it.
	 */
	private String remoteConfig;

	@Test
	public void run() throws Exception {
		Host.startStudioServer(Paths.get("stubs/studio"));
		String file = System.getProperty("start.input");
		BufferedReader in = new BufferedReader(file == null ? new InputStreamReader(System.in) : new FileReader(file));
		for (String line; (line = in.readLine()) != null;) {
			// The limit of 2 keeps the argument whole with its spaces, as JSON needs, e.g. "buy
			// {\"id\": 3}" gives "buy" and "{\"id\": 3}".
			String[] words = line.trim().split(" ", 2);
			if (words[0].isEmpty() || words[0].startsWith("#"))
				continue;
			System.out.println("> " + line.trim());
			String arg = words.length > 1 ? words[1] : "";
			switch (words[0]) {
			case "pref":
				// Expects "file key value"; the limit of 3 lets a string value contain spaces.
				String[] pref = arg.split(" ", 3);
				SharedPreferences.Editor editor = RuntimeEnvironment.getApplication().getSharedPreferences(pref[0], 0).edit();
				// The value's form picks the type: "12" or "-3" is stored as a long, "0.5" or ".5"
				// as a float, and anything else, such as "1." or "1e5", as a string.
				if (pref[2].matches("-?\\d+"))
					editor.putLong(pref[1], Long.parseLong(pref[2]));
				else if (pref[2].matches("-?\\d*\\.\\d+"))
					editor.putFloat(pref[1], Float.parseFloat(pref[2]));
				else
					editor.putString(pref[1], pref[2]);
				editor.commit();
				break;
			case "launch":
				// An empty argument launches with null.
				controller = Host.launch(arg.isEmpty() ? null : arg);
				break;
			case "rotate":
				controller.get().orientationListener.onOrientationChanged(Integer.parseInt(arg));
				break;
			case "turn":
				// The "+" adds the qualifier to the current ones instead of replacing them, e.g.
				// "turn land"; configurationChange then delivers the new configuration to the
				// activity.
				RuntimeEnvironment.setQualifiers("+" + arg);
				controller.configurationChange();
				break;
			case "push":
				// The new intent arrives between pause and resume, the way Android hands a new
				// intent to a running activity.
				controller.pause().newIntent(new Intent().putExtra("com.parse.Data", arg)).resume();
				break;
			case "pause":
				controller.pause().stop();
				break;
			case "resume":
				controller.restart().resume();
				break;
			case "click":
				click(arg);
				break;
			case "tap":
				tap(Integer.parseInt(arg));
				break;
			case "wait":
				// "1.5" gives 1500 ms. Thread.sleep lets real time pass, and idleFor moves the
				// main looper's clock by the same amount and runs whatever falls due.
				long millis = (long) (Double.parseDouble(arg) * 1000);
				Thread.sleep(millis);
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
				break;
			default:
				// Any other word is taken as a message name from the game; AndroidNDKHelper calls
				// the receiver's public method of that name, and an empty argument sends {}.
				AndroidNDKHelper.ReceiveCppMessage(words[0], new JSONObject(arg.isEmpty() ? "{}" : arg));
			}
			report();
		}
	}

	private void click(String text) {
		// Only the latest dialog is searched, and it is cast to AlertDialog. The buttons are tried
		// positive, negative, neutral, and the first showing one whose text matches is clicked.
		Dialog dialog = ShadowDialog.getLatestDialog();
		for (int which : new int[] { AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL }) {
			Button button = ((AlertDialog) dialog).getButton(which);
			if (dialog.isShowing() && button != null && button.getText().toString().equals(text)) {
				button.performClick();
				return;
			}
		}
		// Printed instead of thrown so that the script goes on.
		System.out.println("no button " + text);
	}

	/** Taps the n-th view over the game (the game's own view is 0). */
	private void tap(int n) {
		// Index 0 is the game's own view; the index follows the order in which views were added to
		// the content frame.
		View view = content().getChildAt(n);
		if (view.hasOnClickListeners()) {
			view.performClick();
		} else {
			long now = SystemClock.uptimeMillis();
			view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
			view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 1, 1, 0));
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		}
	}

	private ViewGroup content() {
		return (ViewGroup) controller.get().findViewById(android.R.id.content);
	}

	/** Runs what is due on the main looper, then prints dialogs, started activities and views. */
	private void report() throws Exception {
		Host.idle();
		List<Dialog> dialogs = ShadowDialog.getShownDialogs();
		// Dialogs are cast to AlertDialog; only buttons that exist and are visible are listed.
		for (; dialogsSeen < dialogs.size(); dialogsSeen++) {
			AlertDialog dialog = (AlertDialog) dialogs.get(dialogsSeen);
			String buttons = "";
			for (int which : new int[] { AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL }) {
				Button button = dialog.getButton(which);
				if (button != null && button.getVisibility() == View.VISIBLE)
					buttons += " [" + button.getText() + "]";
			}
			System.out.println("dialog: " + shadowOf(dialog).getTitle() + " | " + shadowOf(dialog).getMessage() + " |" + buttons);
		}
		// Drains every activity started since the last report. Purchase screens are answered
		// through Host so that the billing result reaches the activity.
		for (Intent started; (started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null;) {
			System.out.println("activity started: " + started.getAction() + " " + started.getData());
			if (BillingStore.PURCHASE.equals(started.getAction()))
				Host.answerPurchase(controller.get(), started);
		}
		if (controller == null)
			return;
		if (controller.get().isFinishing())
			System.out.println("activity finishing");
		List<String> views = new ArrayList<String>();
		// Starts at 1 to leave out the game's view.
		for (int i = 1; i < content().getChildCount(); i++) {
			View view = content().getChildAt(i);
			FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) view.getLayoutParams();
			// -1 is MATCH_PARENT and prints " full screen"; other negative widths print no size. A
			// 320 by 50 view with margins 0,0 prints " 320x50 at 0,0".
			String where = lp.width == -1 ? " full screen" : lp.width < 0 ? "" : " " + lp.width + "x" + lp.height + " at " + lp.leftMargin + "," + lp.topMargin;
			if ((lp.gravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.BOTTOM)
				where += " bottom";
			else if ((lp.gravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.TOP)
				where += " top";
			views.add(i + " " + view.getClass().getSimpleName() + where + (view.getVisibility() == View.VISIBLE ? "" : " (hidden)"));
		}
		String config = controller.get().getSharedPreferences("Cocos2dxPrefsFile", 0).getString("rb_remoteConfig", null);
		if (!config.equals(remoteConfig))
			System.out.println("stored for the game: rb_remoteConfig " + config);
		remoteConfig = config;
		if (!views.equals(overTheGame))
			System.out.println("over the game: " + views);
		overTheGame = views;
	}
}
