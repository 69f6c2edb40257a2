/*
 * Checks three SDK rules. Finalizing an old UserService leaves the live session alone.
 * CameraManager files cameras of removed or unknown groups under group 0. Failed HTTP requests
 * give their pooled connections back.
 */
package com.dordeza.ateam.icamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dordeza.ateam.icamera.utils.PersistentService;
import com.dordeza.ateam.icamerasdk4android.BindedCamera;
import com.dordeza.ateam.icamerasdk4android.CameraManager;
import com.dordeza.ateam.icamerasdk4android.UserService;
import com.dordeza.ateam.icamerasdk4android.utils.Configuration;
import com.dordeza.ateam.icamerasdk4android.utils.HttpRequestAgent;

import org.json.JSONObject;
import org.junit.Test;

public class SdkRulesTest extends CloudTestBase {

	@Test
	public void finalizingAnOldUserServiceKeepsTheLiveSession() throws Exception {
		signIn();
		Configuration.User old = new Configuration.User();
		// The token differs from the live session's, so the finalizer acts on a session that no
		// longer exists.
		old.cloud.accessToken = "an earlier sign-in";
		// What the garbage collector does to a UserService of an earlier session.
		new UserService(new CameraManager(), old).finalize();
		runFor(500);
		assertTrue(PersistentService.us.isInitReady());
		// The live service stays ready and the cloud still counts exactly one session.
		assertEquals(1, cloud.describe().getInt("sessions"));
	}

	@Test
	public void camerasFallBackToTheDefaultGroup() {
		CameraManager cm = new CameraManager();
		cm.createCameraGroup(0, "Default");
		cm.createCameraGroup(5, "Garden");
		BindedCamera inGarden = new BindedCamera("a", 5);
		BindedCamera inNoGroup = new BindedCamera("b", 9);
		cm.addBindedCameraIntoGroup(inGarden, 5);
		cm.addBindedCameraIntoGroup(inNoGroup, 9);
		// Group 9 was never created, so camera b falls into group 0; a stays in group 5, leaving
		// one camera in group 0.
		assertEquals(1, cm.getBindedCamerasFromGroup(0).size());

		cm.removeCameraGroup(5);
		// Removing group 5 moves a into group 0 as well, and the removed group's name lookup gives
		// null.
		assertEquals(2, cm.getBindedCamerasFromGroup(0).size());
		assertEquals(null, cm.getCameraGroupName(5));

		// Cameras of a deleted or unknown group are removed from the default group.
		cm.appendBindedCamera(inGarden);
		cm.appendBindedCamera(inNoGroup);
		cm.removeBindedCamera("a");
		cm.removeBindedCamera("b");
		// Removing a serial that was never bound must not throw.
		cm.removeBindedCamera("never bound");
		assertEquals(0, cm.getBindedCamerasFromGroup(0).size());
		assertEquals(0, cm.getBindedCamerasFromGroup(5).size());

		cm.appendBindedCamera(inGarden);
		cm.addBindedCameraIntoGroup(inGarden, 0);
		// Here a is appended and then placed in group 0 explicitly; removeAllBindedCameras still
		// leaves group 0 empty.
		cm.removeAllBindedCameras();
		assertEquals(0, cm.getBindedCamerasFromGroup(0).size());
	}

	@Test
	public void failedRequestsHandTheirConnectionsBack() throws Exception {
		// The pool holds two connections per host; each failure must return its own.
		for (int i = 0; i < 3; i++) {
			final String[] failure = new String[1];
			new HttpRequestAgent("https://" + cloud.cloudUri() + "/auth/none", true).commence(5000, new HttpRequestAgent.OnRequestFinishedListener() {
				public void onOK(JSONObject response) {
				}

				public void onFailed(String message) {
					failure[0] = message;
				}
			});
			waitFor("failure " + i, () -> failure[0] != null);
			// The /auth/none path answers 404, and onFailed's message starts with that code.
			assertTrue(failure[0].startsWith("HTTP request NOT OK. Code 404"));
		}
	}
}
