/*
 * Tests the game's launcher activity under Robolectric and provides the helpers the other test
 * classes import. What the game receives is read back from the "UnityPlayer" log tag, where the
 * player and UnitySendMessage record each call. await polls those logs while idling the main
 * looper, so work finishing on other threads can be awaited. launch starts whatever activity the
 * manifest marks as launcher, so the tests follow the manifest.
 */
package com.torretix.tombheromobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.webkit.WebView;

import com.android.customwebview.CustomWebView;
import com.fy.cosmos.ths.R;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import piwi.tw.inappbilling.ingame.PiwiBillingMainActivity;

@RunWith(RobolectricTestRunner.class)
public class THSNativeActivityTest {

	/** What the game received: each UnitySendMessage and player call, in order. */
	static List<String> unity() {
		// Messages come back in logged order, and tests compare them as a list.
		return messages("UnityPlayer");
	}

	static List<String> messages(String tag) {
		List<String> messages = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) messages.add(item.msg);
		return messages;
	}

	/** Runs the main looper until another thread's work has logged the message, for at most 10 s. */
	static void await(String tag, String message) throws InterruptedException {
		// 500 rounds of 20 ms give the 10 s limit. Each round runs posted main-thread work, which
		// is where listener callbacks land.
		for (int i = 0; i < 500 && !messages(tag).contains(message); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		// The failure text lists what was logged instead.
		assertTrue(message + " in " + messages(tag), messages(tag).contains(message));
	}

	/** Starts the launcher that the manifest names, as the device would. */
	@SuppressWarnings("unchecked")
	static ActivityController<THSNativeActivity> launch() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// Resolving through the package manager means a manifest without a launcher gives null
		// here.
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Class<?> type = Class.forName(launcher.getComponent().getClassName());
		// setup takes the activity through create, start and resume, which logs init and resume.
		return Robolectric.buildActivity((Class<THSNativeActivity>) type, launcher).setup();
	}

	@Test
	public void launcherRunsTheUnityPlayer() throws Exception {
		ActivityController<THSNativeActivity> controller = launch();
		THSNativeActivity activity = controller.get();
		assertTrue(shadowOf(activity).getContentView() instanceof UnityPlayer);
		assertEquals(List.of("init(1,false)", "resume"), unity());

		// Each lifecycle and input call below is forwarded to the player once, in order.
		controller.pause().resume();
		activity.onWindowFocusChanged(true);
		Configuration landscape = new Configuration(activity.getResources().getConfiguration());
		landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
		// Landscape is orientation 2, hence configurationChanged(2).
		activity.onConfigurationChanged(landscape);
		// A KeyEvent built from characters has action ACTION_MULTIPLE, key code 0 and repeat 0, so
		// it arrives as onKeyMultiple(0,0).
		assertTrue(activity.dispatchKeyEvent(new KeyEvent(SystemClock.uptimeMillis(), "ab", 0, 0)));
		// The expected list has no entry for this ordinary key down.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
		controller.destroy();
		assertEquals(List.of("init(1,false)", "resume", "pause", "resume", "windowFocusChanged(true)",
				"configurationChanged(2)", "onKeyMultiple(0,0)", "quit"), unity());
	}

	@Test
	public void versionNameIsTheManifests() throws Exception {
		assertEquals("1.0", launch().get().GetVersionName());
	}

	@Test
	public void lowMemoryWarnsTheGame() throws Exception {
		THSNativeActivity activity = launch().get();
		activity.onLowMemory();
		// 80 is TRIM_MEMORY_COMPLETE. Both calls warn the game, so the warning appears twice.
		activity.onTrimMemory(80);
		assertEquals(2, unity().stream().filter("GameMainObject.OnMemoryWarning()"::equals).count());
	}

	@Test
	public void alarmsAreScheduledCancelledAndNotify() throws Exception {
		THSNativeActivity activity = launch().get();
		AlarmManager alarms = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
		long before = System.currentTimeMillis();
		activity.setTestAlermManger(1, 600, "Eggs", "The first egg is ready");
		activity.setTestAlermManger(2, 1200, "Eggs", "The second egg is ready");
		activity.setTestAlermManger(3, 60, "Energy", "Energy is full");
		List<ScheduledAlarm> scheduled = shadowOf(alarms).getScheduledAlarms();
		assertEquals(3, scheduled.size());
		ScheduledAlarm energy = shadowOf(alarms).peekNextScheduledAlarm();
		assertEquals(AlarmManager.RTC_WAKEUP, energy.getType());
		// Delays are given in seconds, so 60 becomes a trigger about 60000 ms after before,
		// checked to within 2 s.
		assertTrue(Math.abs(energy.getTriggerAtMs() - before - 60000) < 2000);

		// Cancels both egg alarms and leaves the energy alarm.
		activity.CancelEggFactoryNotify("Eggs", "", "Eggs", "");
		assertEquals(List.of(energy), shadowOf(alarms).getScheduledAlarms());

		// Firing the PendingIntent by hand and then idling posts the notification with id 0.
		energy.operation.send();
		shadowOf(Looper.getMainLooper()).idle();
		NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification shown = shadowOf(notifications).getNotification(0);
		assertEquals("Energy", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("Energy is full", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals(R.drawable.app_icon, shown.icon);

		activity.CancelEnergyNotify("Energy", "");
		assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
	}

	@Test
	public void openUrlOpensTheLoginScreen() throws Exception {
		THSNativeActivity activity = launch().get();
		String url = "https://www.facebook.com/dialog/oauth?client_id=1";
		activity.OpenUrl(url, "LoginObject", true);
		Intent opened = shadowOf(activity).getNextStartedActivity();
		assertEquals(CustomWebView.class.getName(), opened.getComponent().getClassName());
		// For this facebook.com URL the FY extra is FACEBOOK, and the target object travels as
		// TARGETOBJECT.
		assertEquals("FACEBOOK", opened.getStringExtra("FY"));
		assertEquals("LoginObject", opened.getStringExtra("TARGETOBJECT"));

		CustomWebView screen = Robolectric.buildActivity(CustomWebView.class, opened).setup().get();
		WebView web = screen.findViewById(R.id.CustomWebView);
		assertEquals(url, shadowOf(web).getLastLoadedUrl());
		assertTrue(web.getSettings().getJavaScriptEnabled());
	}

	@Test
	public void openUrlWithoutUrlShowsTheError() throws Exception {
		THSNativeActivity activity = launch().get();
		// An empty URL starts nothing and shows an alert dialog instead.
		activity.OpenUrl("", "LoginObject", false);
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}

	@Test
	public void myCardBillingReachesItsSdk() throws Exception {
		THSNativeActivity activity = launch().get();
		activity.InitMyCardBilling("gem_pack");
		// The unavailable answer is logged under its own tag, and await allows for it arriving
		// later.
		await("MyCard", "MyCard billing unavailable for gem_pack");

		activity.MyCardInAppBilling("gem_pack", "user7", "extra", "fb");
		Intent billing = shadowOf(activity).getNextStartedActivity();
		PiwiBillingMainActivity screen = Robolectric.buildActivity(PiwiBillingMainActivity.class, billing).setup().get();
		// The purchase opens PiwiBillingMainActivity, which logs its refusal with the user's
		// details and finishes with RESULT_CANCELED.
		assertEquals("MyCard billing unavailable for gem_pack of user7 (extra, fb)", messages("MyCard").get(1));
		assertTrue(screen.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
	}
}
