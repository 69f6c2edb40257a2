package com.dordeza.ateam.icamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.app.Fragment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import cloudstandin.CloudStandIn;

import com.dordeza.ateam.icamera.utils.PersistentService;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts the cloud stand-in on this machine for each test, points the app at it, and drives the
 * main looper while the app talks to it over real sockets.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class CloudTestBase {
	protected static final String EMAIL = "demo@example.com";
	protected static final String PASSWORD = "demo1234";

	protected CloudStandIn cloud;
	protected ServiceController<PersistentService> service;
	protected ActivityController<MainActivity> mainController;

	@Before
	public void startCloud() throws Exception {
		cloud = CloudStandIn.start("stubs/cloudstandin/cloud.json");
		MainActivity.cloudUri = cloud.cloudUri();
	}

	@After
	public void stopCloud() throws Exception {
		if (mainController != null) mainController.destroy();
		if (service != null) service.destroy();
		cloud.stop();
		// Closed connections report back on the main looper; that runs here, not in the next test.
		runFor(1000);
		// The app and the support library keep state in statics, which outlive a test in this JVM.
		clearStatic(MainActivity.class, "serviceObservers");
		clearStatic(LocalBroadcastManager.class, "mInstance");
		PersistentService.isWorking = false;
		PersistentService.us = null;
		PersistentService.cm = null;
	}

	private static void clearStatic(Class<?> owner, String name) throws Exception {
		Field field = owner.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, null);
	}

	protected interface Condition {
		boolean holds() throws Exception;
	}

	protected static void waitFor(String what, Condition condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.holds()) {
			if (System.currentTimeMillis() > end) fail("Timed out waiting for " + what);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(10);
		}
	}

	/** Lets the app run for a while of its own time, answering what the stand-in sends. */
	protected static void runFor(long millis) throws Exception {
		for (long t = 0; t < millis; t += 50) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(10);
		}
	}

	protected static void type(View root, int id, String text) {
		((EditText) root.findViewById(id)).setText(text);
	}

	/** Signs in on SigninActivity with e-mail and password and returns the intent it starts. */
	protected Intent signInIntent(String email, String password) throws Exception {
		final SigninActivity signin = Robolectric.buildActivity(SigninActivity.class).setup().get();
		View root = signin.getWindow().getDecorView();
		type(root, R.id.signin_editText1, email);
		type(root, R.id.signin_editText2, password);
		root.findViewById(R.id.signin_button1).performClick();
		final Intent[] started = new Intent[1];
		waitFor("MainActivity to start", () -> (started[0] = shadowOf(signin).getNextStartedActivity()) != null);
		return started[0];
	}

	/** Opens MainActivity with the sign-in intent, runs the service it starts, and waits for the session. */
	protected MainActivity openMain(Intent intent) throws Exception {
		mainController = Robolectric.buildActivity(MainActivity.class, intent).setup();
		MainActivity main = mainController.get();
		Application app = RuntimeEnvironment.getApplication();
		Intent serviceIntent = shadowOf(app).getNextStartedService();
		assertEquals(PersistentService.class.getName(), serviceIntent.getComponent().getClassName());
		service = Robolectric.buildService(PersistentService.class, serviceIntent).create().startCommand(0, 1);
		waitFor("the session", () -> PersistentService.isWorking && PersistentService.us.isInitReady());
		runFor(500);
		return main;
	}

	protected MainActivity signIn() throws Exception {
		return openMain(signInIntent(EMAIL, PASSWORD));
	}

	/** Taps the camera list's row in the given group and returns what the list's host then shows. */
	protected Fragment openDetail(MainActivity main, int group, int row) throws Exception {
		Spinner groups = (Spinner) main.findViewById(R.id.list_spinner1);
		ListView list = (ListView) main.findViewById(R.id.list_listView1);
		groups.setSelection(group);
		runFor(200);
		list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
		runFor(200);
		return shown(main);
	}

	protected static Fragment shown(MainActivity main) {
		Fragment host = main.getFragmentManager().findFragmentByTag("pager:" + R.id.main_pager + ":0");
		return host.getChildFragmentManager().findFragmentById(R.id.camera_container1);
	}

	/** Turns the device to "land" or "port", which recreates MainActivity, and returns the new one. */
	protected MainActivity rotate(String orientation) throws Exception {
		RuntimeEnvironment.setQualifiers("+" + orientation);
		mainController.configurationChange(RuntimeEnvironment.getApplication().getResources().getConfiguration());
		runFor(500);
		return mainController.visible().get();
	}

	protected static void clickMenu(MainActivity main, int id) {
		main.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, shadowOf(main).getOptionsMenu().findItem(id));
	}

	protected static List<String> played() {
		List<String> mrls = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("LibVLC")) mrls.add(item.msg.substring("playMRL ".length()));
		return mrls;
	}

	protected JSONObject camera(String serial) throws Exception {
		JSONObject state = cloud.describe();
		for (int i = 0; i < state.getJSONArray("cameras").length(); i++)
			if (state.getJSONArray("cameras").getJSONObject(i).getString("serial").equals(serial))
				return state.getJSONArray("cameras").getJSONObject(i);
		throw new AssertionError("No camera " + serial);
	}
}
