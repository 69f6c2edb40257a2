/*
 * Follows an unbound camera through the new-camera tab. It is listed with a snapshot URL that
 * answers 200, and others appear and vanish as the cloud turns them on and off. Binding it with a
 * name and a group moves it into the camera list under that group. Rows are read through
 * CameraListTest.row: index 1 holds the serial or name, and index 3 the snapshot URL.
 */
package com.dordeza.ateam.icamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;

import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class NewCameraTest extends CloudTestBase {

	@Test
	public void newCamerasComeGoAndBind() throws Exception {
		MainActivity main = signIn();
		ViewPager pager = (ViewPager) main.findViewById(R.id.main_pager);
		pager.setCurrentItem(1);
		ListView list = (ListView) main.findViewById(R.id.newcamera_listView1);
		// The snapshot URL fills in after the row appears, so the wait needs both.
		waitFor("ICAM0101 with its snapshot", () -> list.getAdapter() != null && list.getAdapter().getCount() == 1
				&& CameraListTest.row(list, 0)[3] != null);
		assertEquals("ICAM0101", CameraListTest.row(list, 0)[1]);
		HttpURLConnection snapshot = (HttpURLConnection) new URL(CameraListTest.row(list, 0)[3]).openConnection();
		assertEquals(200, snapshot.getResponseCode());

		cloud.setOnline("ICAM0102", true);
		waitFor("ICAM0102 to join", () -> list.getAdapter().getCount() == 2 && CameraListTest.row(list, 1)[3] != null);
		cloud.setOnline("ICAM0102", false);
		waitFor("ICAM0102 to leave", () -> list.getAdapter().getCount() == 1);

		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		AlertDialog binding = ShadowAlertDialog.getLatestAlertDialog();
		View form = shadowOf(binding).getView();
		type(form, R.id.dialog_binding_editText1, "Porch");
		((Spinner) form.findViewById(R.id.dialog_binding_spinner1)).setSelection(2);
		binding.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The binding is done once the cloud stores the camera's cuid and its row leaves the
		// new-camera list. Spinner position 2 gives groupId 2.
		waitFor("the binding", () -> "cuid-ICAM0101".equals(camera("ICAM0101").optString("cuid")) && list.getAdapter().getCount() == 0);
		assertEquals(2, camera("ICAM0101").getInt("groupId"));

		pager.setCurrentItem(0);
		runFor(3500);
		Spinner groups = (Spinner) main.findViewById(R.id.list_spinner1);
		ListView cameras = (ListView) main.findViewById(R.id.list_listView1);
		groups.setSelection(2);
		// The group now holds two cameras, and the new Porch may be in either row.
		waitFor("Porch under Office", () -> cameras.getAdapter().getCount() == 2
				&& ("Porch".equals(CameraListTest.row(cameras, 0)[1]) || "Porch".equals(CameraListTest.row(cameras, 1)[1])));
	}
}
