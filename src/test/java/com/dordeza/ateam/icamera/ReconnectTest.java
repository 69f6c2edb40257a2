/*
 * Drops the cloud's sessions twice while signed in. The first prompt's positive button reconnects,
 * after which the camera list loads again. The second prompt's negative button leaves for sign-in
 * and finishes MainActivity.
 */
package com.dordeza.ateam.icamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.ListView;

import com.dordeza.ateam.icamera.utils.PersistentService;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class ReconnectTest extends CloudTestBase {

	private static AlertDialog prompt(AlertDialog previous) throws Exception {
		// The latest dialog stays set after it closes, so the wait also requires a dialog other
		// than previous. Without that, the second prompt's wait would match the first one at once.
		waitFor("the reconnect prompt", () -> ShadowAlertDialog.getLatestAlertDialog() != previous
				&& "App Disconnected Abnormally".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void abnormalDisconnectOffersReconnectOrLeave() throws Exception {
		MainActivity main = signIn();
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		cloud.dropSessions();
		AlertDialog first = prompt(before);
		first.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor("the new session", () -> PersistentService.isWorking && cloud.describe().getInt("sessions") == 1);
		ListView list = (ListView) main.findViewById(R.id.list_listView1);
		waitFor("the camera list", () -> list.getAdapter() != null && list.getAdapter().getCount() == 1);

		cloud.dropSessions();
		prompt(first).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		runFor(100);
		assertEquals(SigninActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		assertTrue(main.isFinishing());
	}
}
