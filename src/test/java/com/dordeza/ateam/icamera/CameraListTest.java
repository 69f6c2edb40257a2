/*
 * Checks that camera list rows follow the cloud: group selection, snapshot paths, online state,
 * unread alarm counts that clear when a row is opened, and unbinding. Entries are read raw from
 * CameraListAdapter, and labels from freshly built row views.
 */
package com.dordeza.ateam.icamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.dordeza.ateam.icamera.adapters.CameraListAdapter;
import com.dordeza.ateam.icamera.utils.PersistentService;

import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Test;

public class CameraListTest extends CloudTestBase {

	static String[] row(ListView list, int position) {
		return ((CameraListAdapter) list.getAdapter()).getItem(position);
	}

	/**
	 * A fresh row view recomputes the label, including the unread count.
	 */
	static String rowText(ListView list, int position) {
		return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.row_cameralist_textView1)).getText().toString();
	}

	@Test
	public void rowsFollowGroupStatusAlarmsAndUnbinding() throws Exception {
		MainActivity main = signIn();
		Spinner groups = (Spinner) main.findViewById(R.id.list_spinner1);
		ListView list = (ListView) main.findViewById(R.id.list_listView1);
		// Spinner position 2 is Office; the first group lists Garage first.
		assertEquals("Office", groups.getAdapter().getItem(2));
		assertEquals("Garage", row(list, 0)[1]);
		// Garage is not on the app's LAN: its snapshot comes through the airport relay.
		waitFor("Garage's snapshot", () -> row(list, 0)[3] != null);
		assertTrue(row(list, 0)[3].contains("/airport/v2/video/snapshot?cuid=cuid-ICAM0002"));

		groups.setSelection(1);
		waitFor("the Home group", () -> "Front door".equals(row(list, 0)[1]));
		waitFor("Front door's snapshot", () -> row(list, 0)[3] != null);
		// The snapshot URL is fetched for real and must return a JPEG.
		HttpURLConnection snapshot = (HttpURLConnection) new URL(row(list, 0)[3]).openConnection();
		assertEquals(200, snapshot.getResponseCode());
		assertEquals("image/jpeg", snapshot.getContentType());

		cloud.setOnline("ICAM0001", false);
		// Going offline clears the snapshot URL as well as changing the status.
		waitFor("the row to go offline", () -> "offline".equals(row(list, 0)[2]) && row(list, 0)[3] == null);
		cloud.setOnline("ICAM0001", true);
		waitFor("the row to come online", () -> "online".equals(row(list, 0)[2]));

		assertTrue(cloud.raiseAlarm("ICAM0001", "pir"));
		assertTrue(cloud.raiseAlarm("ICAM0001", "audio"));
		waitFor("the unread count", () -> rowText(list, 0).equals("Front door (2)"));
		// Opening the row clears the camera's unread count, so the label loses its suffix.
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		assertEquals(0, PersistentService.getUnreadEventCount("cuid-ICAM0001"));
		assertEquals("Front door", rowText(list, 0));

		cloud.unbind("ICAM0001");
		waitFor("the row to leave", () -> list.getAdapter().getCount() == 0);
	}
}
