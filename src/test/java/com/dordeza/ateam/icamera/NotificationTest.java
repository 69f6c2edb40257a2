/*
 * Checks the app's camera notifications against the switches in default shared preferences. Online
 * and offline notices, alarm notices and vibration each follow their own switch, and tapping a
 * notice opens that camera's detail page. A camera's notification id is the hash of its cuid, so a
 * later notice for the same camera replaces the earlier one. That is why each step reads the title
 * from the same id.
 */
package com.dordeza.ateam.icamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import android.os.Looper;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

public class NotificationTest extends CloudTestBase {

	@Test
	public void notificationsFollowTheSettingsAndOpenTheCamera() throws Exception {
		MainActivity main = signIn();
		Application app = RuntimeEnvironment.getApplication();
		ShadowNotificationManager notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(app);
		int id = "cuid-ICAM0001".hashCode();

		cloud.setOnline("ICAM0001", false);
		waitFor("the offline notification", () -> notifications.getNotification(id) != null);
		assertEquals("iCamera Front door is offline.", shadowOf(notifications.getNotification(id)).getContentTitle());
		// With the default settings, the offline notice vibrates.
		assertNotNull(notifications.getNotification(id).vibrate);

		settings.edit().putBoolean("gensetting_alarmnotification", false).putBoolean("gensetting_soundandvibration", false).commit();
		cloud.setOnline("ICAM0001", true);
		waitFor("the online notification", () -> "iCamera Front door is online.".equals(shadowOf(notifications.getNotification(id)).getContentTitle()));
		// With sound and vibration off, the online notice has no vibration. With alarms off, the
		// pir alarm posts nothing, so after a second the online title is still there.
		assertNull(notifications.getNotification(id).vibrate);
		cloud.raiseAlarm("ICAM0001", "pir");
		runFor(1000);
		assertEquals("iCamera Front door is online.", shadowOf(notifications.getNotification(id)).getContentTitle());

		// With alarms on and camera notices off, the audio alarm replaces the title, and the later
		// offline event leaves it in place.
		settings.edit().putBoolean("gensetting_alarmnotification", true).putBoolean("gensetting_cameranotification", false).commit();
		cloud.raiseAlarm("ICAM0001", "audio");
		waitFor("the alarm notification", () -> "Audio at Front door".equals(shadowOf(notifications.getNotification(id)).getContentTitle()));
		cloud.setOnline("ICAM0001", false);
		runFor(1000);
		assertEquals("Audio at Front door", shadowOf(notifications.getNotification(id)).getContentTitle());

		Notification tapped = notifications.getNotification(id);
		Intent intent = shadowOf(tapped.contentIntent).getSavedIntent();
		// The pending intent carries the cuid in from_notification. That intent is then delivered
		// to the MainActivity already running.
		assertEquals("cuid-ICAM0001", intent.getStringExtra("from_notification"));
		// Android pauses the activity on top to hand it a new intent, then resumes it.
		mainController.pause().newIntent(intent).resume();
		runFor(500);
		// The detail fragment shown in the camera list's host must be for the notified camera.
		assertEquals("cuid-ICAM0001", ((CameraDetailFragment) shown(main)).getCUIDOfInstance());
	}

	@Test
	public void notificationsPostedTogetherEachOpenTheirOwnCamera() throws Exception {
		MainActivity main = signIn();
		Application app = RuntimeEnvironment.getApplication();
		ShadowNotificationManager notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
		String[] cuids = {"cuid-ICAM0001", "cuid-ICAM0002"};

		cloud.raiseAlarm("ICAM0001", "pir");
		cloud.raiseAlarm("ICAM0002", "pir");
		// Runs only what is due now, so both notifications are posted without the clock moving.
		long end = System.currentTimeMillis() + 20000;
		while (notifications.getNotification(cuids[0].hashCode()) == null || notifications.getNotification(cuids[1].hashCode()) == null) {
			// The limit is wall-clock time, since idle() never moves the looper clock.
			assertTrue("Timed out waiting for both notifications", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}

		for (String cuid : cuids) {
			Intent intent = shadowOf(notifications.getNotification(cuid.hashCode()).contentIntent).getSavedIntent();
			mainController.pause().newIntent(intent).resume();
			runFor(500);
			assertEquals(cuid, ((CameraDetailFragment) shown(main)).getCUIDOfInstance());
		}
	}
}
