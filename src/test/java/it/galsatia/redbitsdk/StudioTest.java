/*
 * Checks, against JSON files the tests write into a scratch folder, how the host treats the studio
 * server's popup, interstitial, app-button and remote-config answers. Before each test the folder
 * is emptied except for one icon. Each test writes the answers it wants with serve, launches
 * through Host, moves stored request times back with requestedSecondsAgo to get past the host's
 * waiting periods, and then resumes so that the host asks again.
 */
package it.galsatia.redbitsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** What the studio's server (its replacement) gives the game. */
@RunWith(RobolectricTestRunner.class)
public class StudioTest {

	/**
	 * The server is rooted at this folder's parent, so files written here are served under
	 * GRAVSLLM.
	 */
	private static final Path DATA = Paths.get("target/studio-test/GRAVSLLM");
	/**
	 * The path ends in GRAVSLLM/icon.png, the name under which serveNoData copies the icon.
	 */
	private static final String ICON = "http://cloud.gamestudio.example/product/GRAVSLLM/icon.png";

	@Before
	public void serveNoData() throws Exception {
		Host.startStudioServer(DATA.getParent());
		Files.createDirectories(DATA);
		// Removes the previous test's JSON. This also lets Files.copy below succeed, since it
		// throws if icon.png already exists.
		for (File file : DATA.toFile().listFiles())
			file.delete();
		Files.copy(Paths.get("stubs/studio/GRAVSLLM/icon_green.png"), DATA.resolve("icon.png"));
	}

	private static void serve(String name, String json) throws Exception {
		Files.write(DATA.resolve(name + ".json"), json.getBytes("UTF-8"));
	}

	private static SharedPreferences prefs(String file) {
		return RuntimeEnvironment.getApplication().getSharedPreferences(file, 0);
	}

	private static void requestedSecondsAgo(String key, long seconds) {
		// Dates are stored in epoch seconds; passing 301 stores the current time minus 301
		// seconds.
		prefs("GRAVSLLMPrefs").edit().putLong(key, System.currentTimeMillis() / 1000 - seconds).commit();
	}

	private static void resumeAgain(ActivityController<RedBitCocosActivity> controller) {
		// The host asks the server again on resume; idling lets its answers take effect before the
		// test asserts.
		controller.pause().resume();
		Host.idle();
	}

	private static String nextStarted() {
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		// Returns the data URI of the next started activity, or null if none was started.
		return started == null ? null : started.getData().toString();
	}

	private static void tap(View view) {
		// The same down and up pair as in Start, for views that only react to touches; the one
		// second of looper time lets posted work run.
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 1, 1, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	@Test
	public void popupFollowsTheServersRules() throws Exception {
		serve("checkver", "{\"STATUS\":\"1\",\"DATA\":\"d1\",\"ONETIME\":\"1\",\"OK\":\"1\",\"CANCEL\":\"1\",\"DELAY\":\"0\","
				+ "\"TITLE\":\"News\",\"TXT\":\"Out now\",\"URL\":\"http://example.org/news\"}");
		ActivityController<RedBitCocosActivity> controller = Host.launch(null);
		// Nothing shows on the first launch even though a popup is served; the check below shows
		// that the request time was just stored.
		assertTrue(ShadowDialog.getShownDialogs().isEmpty());
		assertTrue(System.currentTimeMillis() / 1000 - prefs("GRAVSLLMPrefs").getLong("rb_lastInternalPopupRequestDate", 0) < 5);
		// 299 seconds is still inside the host's wait and 301 is past it, so the limit lies
		// between the two.
		requestedSecondsAgo("rb_lastInternalPopupRequestDate", 299);
		resumeAgain(controller);
		assertTrue(ShadowDialog.getShownDialogs().isEmpty());
		requestedSecondsAgo("rb_lastInternalPopupRequestDate", 301);
		resumeAgain(controller);
		AlertDialog popup = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("News", shadowOf(popup).getTitle());
		assertEquals("CANCEL", popup.getButton(AlertDialog.BUTTON_NEGATIVE).getText());
		popup.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.idle();
		assertEquals("http://example.org/news", nextStarted());
		requestedSecondsAgo("rb_lastInternalPopupRequestDate", 301);
		resumeAgain(controller);
		// ONETIME is 1 and DATA is still d1, so the same popup is not shown again.
		assertEquals(1, ShadowDialog.getShownDialogs().size());
		serve("checkver", "{\"STATUS\":\"1\",\"DATA\":\"d1\",\"ONETIME\":\"0\",\"OK\":\"0\",\"CANCEL\":\"1\",\"DELAY\":\"2\","
				+ "\"TITLE\":\"Again\",\"TXT\":\"Later\",\"URL\":\"\"}");
		requestedSecondsAgo("rb_lastInternalPopupRequestDate", 301);
		resumeAgain(controller);
		// With DELAY 2 nothing shows yet; after two seconds of looper time the second popup
		// appears, and its positive button is GONE because OK is 0.
		assertEquals(1, ShadowDialog.getShownDialogs().size());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		popup = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Again", shadowOf(popup).getTitle());
		assertEquals(View.GONE, popup.getButton(AlertDialog.BUTTON_POSITIVE).getVisibility());
	}

	@Test
	public void interstitialShowsOncePerCampaignWithItsCloseButtonAfterItsInterval() throws Exception {
		serve("internal_interstitial", "{\"image_url\":\"" + ICON + "\",\"link\":\"http://example.org/game\","
				+ "\"dismiss_min_interval\":3,\"date\":\"d1\"}");
		// 3601 seconds is just over an hour, which gets past the host's wait before it asks for an
		// interstitial.
		requestedSecondsAgo("rb_lastInternalInterstitialRequestDate", 3601);
		RedBitCocosActivity activity = Host.launch(null).get();
		ViewGroup content = activity.findViewById(android.R.id.content);
		// Index 3 holds the interstitial, above the three views that are already there.
		View image = content.getChildAt(3);
		assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, image.getLayoutParams().width);
		tap(image);
		assertEquals("http://example.org/game", nextStarted());
		// The tap opens the link but leaves the interstitial up, still with no close button.
		assertEquals(4, content.getChildCount());
		// tap already ran one second, so these two make three, which reaches dismiss_min_interval;
		// the close button then appears at index 4.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		content.getChildAt(4).performClick();
		assertEquals(3, content.getChildCount());
		// Starting again with the same date d1 does not bring the interstitial back, so there is
		// one per campaign.
		RBCustomAlertView.getInstance(activity).init();
		Host.idle();
		assertEquals(3, content.getChildCount());
	}

	@Test
	public void appButtonsLeaveOutInstalledAppsAndAreShownAndHidden() throws Exception {
		// The first entry names this app's own package; it is installed, so it gets no button.
		String buttons = "{\"package_name\":\"it.galsatia.redbitsdk\",\"link_icona\":\"" + ICON
				+ "\",\"link_store\":\"market://own\",\"ifa_key\":\"own\"}";
		for (int i = 1; i <= 6; i++)
			buttons += ",{\"package_name\":\"it.galsatia.game" + i + "\",\"link_icona\":\"" + ICON
					+ "\",\"link_store\":\"market://game" + i + "\",\"ifa_key\":\"k" + i + "\"}";
		serve("app_buttons", "[" + buttons + "]");
		RedBitCocosActivity activity = Host.launch(null).get();
		ViewGroup content = activity.findViewById(android.R.id.content);
		// Only five of the six other entries get a view, at indices 3 to 7.
		assertEquals(3 + 5, content.getChildCount());
		tap(content.getChildAt(3));
		assertEquals("market://game1", nextStarted());
		Host.send("hideAppButtons", "{}");
		assertEquals(View.GONE, content.getChildAt(7).getVisibility());
		Host.send("showAppButtons", "{}");
		assertEquals(View.VISIBLE, content.getChildAt(7).getVisibility());
		assertTrue(content.getChildAt(7) instanceof ImageView);
	}

	@Test
	public void remoteConfigKeepsTheDefaultsUntilTheServerGivesItsOwn() throws Exception {
		ActivityController<RedBitCocosActivity> controller = Host.launch(null);
		// Before the server gives a config, the stored default is "{}", trimmed here.
		assertEquals("{}", prefs("Cocos2dxPrefsFile").getString("rb_remoteConfig", null).trim());
		serve("remote_config", "{\"levels_unlocked\":12}");
		resumeAgain(controller);
		assertEquals("{\"levels_unlocked\":12}", prefs("Cocos2dxPrefsFile").getString("rb_remoteConfig", null));
		Files.delete(DATA.resolve("remote_config.json"));
		resumeAgain(controller);
		// When the server has no file, the last stored config is kept.
		assertEquals("{\"levels_unlocked\":12}", prefs("Cocos2dxPrefsFile").getString("rb_remoteConfig", null));
	}
}
