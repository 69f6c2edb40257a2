package com.dordeza.ateam.icamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dordeza.ateam.icamera.utils.PersistentService;
import com.dordeza.ateam.icamerasdk4android.BindedCamera;
import com.dordeza.ateam.icamerasdk4android.CameraManager;
import com.dordeza.ateam.icamerasdk4android.UserService;
import com.dordeza.ateam.icamerasdk4android.utils.Configuration;

import org.junit.Test;

public class SdkRulesTest extends CloudTestBase {

	@Test
	public void finalizingAnOldUserServiceKeepsTheLiveSession() throws Exception {
		signIn();
		Configuration.User old = new Configuration.User();
		old.cloud.accessToken = "an earlier sign-in";
		// What the garbage collector does to a UserService of an earlier session.
		new UserService(new CameraManager(), old).finalize();
		runFor(500);
		assertTrue(PersistentService.us.isInitReady());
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
		assertEquals(1, cm.getBindedCamerasFromGroup(0).size());

		cm.removeCameraGroup(5);
		assertEquals(2, cm.getBindedCamerasFromGroup(0).size());
		assertEquals(null, cm.getCameraGroupName(5));
	}
}
