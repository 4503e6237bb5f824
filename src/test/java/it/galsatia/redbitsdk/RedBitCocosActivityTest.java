/*
 * Launches RedBitCocosActivity through Host and checks its views, the lifecycle calls printed into
 * Host.printed, push-data URLs, orientation codes, the splash timing, and the bridge's dialogs and
 * messages. The orientation tests set the private lastOrientationChange field by reflection to get
 * past the one-second limit.
 */
package it.galsatia.redbitsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.easyndk.classes.AndroidNDKHelper;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.Arrays;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** The app, the activity and the bridge, as the host and the game reach them. */
@RunWith(RobolectricTestRunner.class)
public class RedBitCocosActivityTest {

	private static String nextStartedUrl() {
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		// Each call takes one started activity off the queue, so a second call sees only later
		// starts.
		return started == null ? null : started.getAction() + " " + started.getData();
	}

	@Test
	public void appStartSetsUpAnalyticsThenRefusesThisUnsignedBuild() throws Exception {
		Host.reset();
		RedBitApp app = new RedBitApp();
		Method attach = ContextWrapper.class.getDeclaredMethod("attachBaseContext", Context.class);
		attach.setAccessible(true);
		// The application is attached to Robolectric's base context by hand, because it is built
		// outside the test runner.
		attach.invoke(app, RuntimeEnvironment.getApplication().getBaseContext());
		// onCreate throws, but only after it has created the analytics tracker checked below.
		assertThrows(RuntimeException.class, app::onCreate);
		assertTrue(Host.printed.toString().contains("GoogleAnalytics.newTracker it.galsatia.redbitsdk:xml/global_tracker"));
	}

	@Test
	public void launchShowsTheGameUnderTheSplashAndRegistersTheBridge() throws Exception {
		ViewGroup content = Host.launch(null).get().findViewById(android.R.id.content);
		assertTrue(content.getChildAt(0) instanceof Cocos2dxGLSurfaceView);
		// Child 0 is the game surface, and child 1 is the splash image above it.
		assertTrue(content.getChildAt(1) instanceof ImageView);
		assertTrue(AndroidNDKHelper.messagesToGame.contains("bannerLoadCallback {\"h\":50}"));
		String printed = Host.printed.toString();
		for (String call : new String[] { "MobclickAgent.updateOnlineConfig", "MobclickAgent.onError", "MobAds.loadAdsConfig" })
			assertTrue(call, printed.contains(call));
		// The banner ad call is delayed: it is not made at launch, but is made within six seconds
		// of main-looper time.
		assertFalse(printed.contains("MobAds.showBannerAd"));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
		assertTrue(Host.printed.toString().contains("MobAds.showBannerAd"));
	}

	@Test
	public void lifecycleReportsToAnalyticsAndShowsTheBannerAgainOnResume() throws Exception {
		ActivityController<RedBitCocosActivity> controller = Host.launch(null);
		// The banner is hidden first, so the final getBannerH result of 50 shows that resume
		// showed it again.
		Host.send("hideBanner", "{}");
		controller.pause().stop();
		// On pause, the banner pauses before the analytics calls.
		assertTrue(Host.printed.toString().contains("AdView.pause\nMobclickAgent.onPause\nGoogleAnalytics.reportActivityStop"));
		controller.restart().resume();
		assertTrue(Host.printed.toString().endsWith("GoogleAnalytics.reportActivityStart RedBitCocosActivity\nAdView.resume\nMobclickAgent.onResume\n"));
		Host.send("getBannerH", "{\"callback\":\"bannerH\"}");
		assertTrue(AndroidNDKHelper.messagesToGame.contains("bannerH {\"h\":50}"));
	}

	@Test
	public void pushedUrlOpensAtTheNextResumeOnceAndMalformedPushIsIgnored() throws Exception {
		ActivityController<RedBitCocosActivity> controller = Host.launch("{\"url\":\"http://example.org/news\"}");
		// Push data with a url opens that url at launch.
		assertEquals("android.intent.action.VIEW http://example.org/news", nextStartedUrl());
		controller.newIntent(new Intent().putExtra("com.parse.Data", "{not json"));
		controller.pause().resume();
		// Malformed push JSON is ignored.
		assertNull(nextStartedUrl());
		controller.newIntent(new Intent().putExtra("com.parse.Data", "{\"url\":\"http://example.org/sale\"}"));
		controller.pause().resume();
		assertEquals("android.intent.action.VIEW http://example.org/sale", nextStartedUrl());
		controller.pause().resume();
		// A pushed url opens once; the next resume opens nothing.
		assertNull(nextStartedUrl());
	}

	@Test
	public void orientationIsFoldedIntoFourCodes() throws Exception {
		RedBitCocosActivity activity = Host.launch(null).get();
		Field last = RedBitCocosActivity.class.getDeclaredField("lastOrientationChange");
		last.setAccessible(true);
		for (int degrees : new int[] { 90, 180, 270, 0, 45, 135, 225, 315, -1 }) {
			// Resetting the last change time to 0 lets every event through the throttle.
			last.set(activity, 0L);
			activity.orientationListener.onOrientationChanged(degrees);
		}
		// 90 gives 4, 180 gives 2 and 270 gives 3. 0, the diagonals and -1,
		// OrientationEventListener's unknown value, all give 1.
		assertEquals(Arrays.asList(4, 2, 3, 1, 1, 1, 1, 1, 1), orientations());
	}

	@Test
	public void orientationIsSentAtMostOnceASecond() throws Exception {
		RedBitCocosActivity activity = Host.launch(null).get();
		activity.orientationListener.onOrientationChanged(90);
		// Within a second of the first event, 180 is dropped.
		activity.orientationListener.onOrientationChanged(180);
		// The sleep outlasts the one-second limit, so 270 is sent as 3.
		Thread.sleep(1100);
		activity.orientationListener.onOrientationChanged(270);
		assertEquals(Arrays.asList(4, 3), orientations());
	}

	@Test
	public void turningTheScreenKeepsTheActivityAndItsBridge() throws Exception {
		ActivityController<RedBitCocosActivity> controller = Host.launch(null);
		RedBitCocosActivity activity = controller.get();
		RuntimeEnvironment.setQualifiers("+land");
		controller.configurationChange();
		// The configuration change keeps the same activity, and its orientation listener still
		// sends.
		assertSame(activity, controller.get());
		activity.orientationListener.onOrientationChanged(90);
		assertEquals(Arrays.asList(4), orientations());
	}

	private static java.util.List<Integer> orientations() {
		java.util.List<Integer> codes = new java.util.ArrayList<Integer>();
		for (String message : AndroidNDKHelper.messagesToGame)
			if (message.startsWith("orientationChanged "))
				codes.add(Integer.parseInt(message.replaceAll("\\D", "")));
		return codes;
	}

	@Test
	public void gameReadyRemovesTheSplashTwoSecondsAfterLaunch() throws Exception {
		RedBitCocosActivity activity = Host.launch(null).get();
		ViewGroup content = activity.findViewById(android.R.id.content);
		Field startTime = RedBitCocosActivity.class.getDeclaredField("startTime");
		startTime.setAccessible(true);
		// Launch is set 500 ms in the past, so 2 s after launch falls 1500 ms after
		// didInitReceiver.
		startTime.set(activity, System.currentTimeMillis() - 500);
		Host.send("didInitReceiver", "{}");
		// At 1300 ms, 1.8 s after launch, the splash is still child 1. At 1600 ms, 2.1 s after
		// launch, it is gone.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1300));
		assertTrue(content.getChildAt(1) instanceof ImageView);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		assertFalse(content.getChildAt(1) instanceof ImageView);
	}

	@Test
	public void alertAndOpenUrlFromTheGame() throws Exception {
		Host.launch(null);
		Host.send("displayAlertReceiver", "{\"title\":\"Level up\",\"message\":\"Well done\"}");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Level up", shadowOf(dialog).getTitle());
		assertEquals("Well done", shadowOf(dialog).getMessage());
		// The dialog has one neutral OK button.
		assertEquals("OK", dialog.getButton(AlertDialog.BUTTON_NEUTRAL).getText());
		Host.send("openUrlReceiver", "{\"url\":\"http://example.org/help\"}");
		// openUrlReceiver starts a VIEW intent for the url.
		assertEquals("android.intent.action.VIEW http://example.org/help", nextStartedUrl());
	}

	@Test
	public void quitDialogFinishesOnYesOnly() throws Exception {
		RedBitCocosActivity activity = Host.launch(null).get();
		Host.send("backButtonReceiver", "{}");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Quit?", shadowOf(dialog).getTitle());
		// The negative button only closes the dialog.
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		Host.idle();
		assertFalse(dialog.isShowing());
		assertFalse(activity.isFinishing());
		Host.send("backButtonReceiver", "{}");
		// The positive button finishes the activity.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.idle();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void trackEventSendsAnEventHitThroughTheGlobalTracker() throws Exception {
		Host.launch(null);
		Host.send("trackEvent", "{\"category\":\"level\",\"action\":\"completed\"}");
		// The event's category and action reach the tracker as one map.
		assertTrue(Host.printed.toString().contains("Tracker.send {category=level, action=completed}"));
	}

	@Test
	public void friendsScoresAnswerStatusFalseWhileNoneAreLoaded() throws Exception {
		Host.launch(null);
		Host.send("getFriendsScoreAndNamesReceiver", "{\"leaderboard\":0,\"callback\":\"friendsScores\"}");
		// With no friends' scores loaded, the callback gets status false.
		assertTrue(AndroidNDKHelper.messagesToGame.contains("friendsScores {\"status\":false}"));
	}
}
