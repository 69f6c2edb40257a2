/*
 * Drives MainActivity's options menu against the local cloud: refresh, the settings screen, and
 * exit. Two tests cover timing: exit before PersistentService starts, and the service stopped
 * before its session is ready. Each test either signs in fully or builds MainActivity itself from
 * signInIntent, which decides whether the service runs. The waits poll PersistentService's static
 * flags, the state the cloud describes, or the shadow log.
 */
package com.dordeza.ateam.icamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.widget.ListView;

import com.dordeza.ateam.icamera.utils.PersistentService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

public class MainMenuTest extends CloudTestBase {

	@Test
	public void refreshReconnectsAndReloads() throws Exception {
		MainActivity main = signIn();
		shadowOf(main).clickMenuItem(R.id.menu_main_item1);
		// Refresh must first drop the running session and then open another. Waiting for isWorking
		// to go false before waiting for it to be true keeps the second wait from passing on the
		// old session.
		waitFor("the old session to close", () -> !PersistentService.isWorking);
		waitFor("the new session", () -> PersistentService.isWorking && PersistentService.us.isInitReady());
		ListView list = (ListView) main.findViewById(R.id.list_listView1);
		waitFor("the camera list", () -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
		// A single session on the cloud shows the old connection was closed, not left open beside
		// the new one.
		assertEquals(1, cloud.describe().getInt("sessions"));
	}

	@Test
	public void appSettingsAreStoredWherePersistentServiceReadsThem() throws Exception {
		MainActivity main = signIn();
		shadowOf(main).clickMenuItem(R.id.menu_main_item2);
		// The menu only records the started intent, so the settings activity is built separately
		// below.
		assertEquals(GeneralSettingActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

		GeneralSettingActivity settings = Robolectric.buildActivity(GeneralSettingActivity.class).setup().get();
		PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(R.id.generalsetting_fragment1);
		ListView prefs = (ListView) fragment.getView().findViewById(android.R.id.list);
		runFor(100);
		// Row 0 is the category; row 1 the alarm notifications switch.
		prefs.performItemClick(prefs.getAdapter().getView(1, null, prefs), 1, 1);
		Application app = RuntimeEnvironment.getApplication();
		// The click turns the alarm switch from its default of true to false in the default shared
		// preferences, while the camera switch beside it keeps its default of true.
		assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("gensetting_alarmnotification", true));
		assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("gensetting_cameranotification", true));
	}

	@Test
	public void exitSignsOutAndReturnsToSignin() throws Exception {
		MainActivity main = signIn();
		shadowOf(main).clickMenuItem(R.id.menu_main_item3);
		assertEquals(SigninActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		assertTrue(main.isFinishing());
		// The sign-out reaches the cloud asynchronously, so the first account is polled until
		// signedIn is false.
		waitFor("the sign-out", () -> !cloud.describe().getJSONArray("accounts").getJSONObject(0).getBoolean("signedIn"));

		mainController.destroy();
		// Nulling the controller after destroying it keeps stopCloud from destroying it a second
		// time; the same holds for service below.
		mainController = null;
		Application app = RuntimeEnvironment.getApplication();
		// Exit must also have stopped PersistentService, which the shadow application records as a
		// stopped service.
		assertEquals(PersistentService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		service.destroy();
		service = null;
		waitFor("the session to close", () -> cloud.describe().getInt("sessions") == 0);
	}

	@Test
	public void exitBeforeTheServiceStartsStillSignsOut() throws Exception {
		// PersistentService is never started here, so exit has no running session and must still
		// sign the account out.
		mainController = Robolectric.buildActivity(MainActivity.class, signInIntent(EMAIL, PASSWORD)).setup();
		MainActivity main = mainController.get();
		shadowOf(main).clickMenuItem(R.id.menu_main_item3);
		assertEquals(SigninActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		waitFor("the sign-out", () -> !cloud.describe().getJSONArray("accounts").getJSONObject(0).getBoolean("signedIn"));
	}

	@Test
	public void serviceStoppedBeforeItsSessionIsReadyClosesIt() throws Exception {
		mainController = Robolectric.buildActivity(MainActivity.class, signInIntent(EMAIL, PASSWORD)).setup();
		Application app = RuntimeEnvironment.getApplication();
		service = Robolectric.buildService(PersistentService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
		// Destroying the service straight after its start comes before the session could be ready.
		// The connection must still close, which the websocket proxy logs with a message starting
		// with onClose.
		service.destroy();
		service = null;
		waitFor("the connection to close", () -> ShadowLog.getLogsForTag("SDK-WEBSOCKETPROXY").stream().anyMatch(log -> log.msg.startsWith("onClose")));
		// Lets the closed connection's last callbacks run within this test.
		runFor(500);
	}
}
