/*
 * Drives the admin page of a signed-in MainActivity to add, rename and delete camera groups
 * through their dialogs. Each change is checked both in the cloud's described state and in the
 * group list's row count. The test then checks that the camera list page picks up the changed
 * groups, and that a rotation rebuilds the admin page in the new activity.
 */
package com.dordeza.ateam.icamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class AdminTest extends CloudTestBase {

	/**
	 * Groups of the first account in the cloud's current state.
	 */
	private JSONArray groups() throws Exception {
		return cloud.describe().getJSONArray("accounts").getJSONObject(0).getJSONArray("groups");
	}

	/**
	 * Types into the first child of the latest dialog's view if text is given, then presses its
	 * positive button; null only confirms, as for a delete.
	 */
	private static void answer(String text) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		if (text != null) ((EditText) ((ViewGroup) shadowOf(dialog).getView()).getChildAt(0)).setText(text);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	@Test
	public void groupsAreAddedRenamedAndDeleted() throws Exception {
		MainActivity main = signIn();
		ViewPager pager = (ViewPager) main.findViewById(R.id.main_pager);
		pager.setCurrentItem(2);
		ListView list = (ListView) main.findViewById(R.id.admin_listView1);
		// The header row adds a group; each further row is a group.
		waitFor("the groups", () -> list.getAdapter() != null && list.getAdapter().getCount() == 4);

		// Row 0 is the header, so group i sits at row i + 1.
		list.getAdapter().getView(0, null, list).findViewById(R.id.header_grouplist_button1).performClick();
		answer("Garden");
		waitFor("the new group", () -> groups().length() == 4 && list.getAdapter().getCount() == 5);
		assertEquals("Garden", groups().getJSONObject(3).getString("groupName"));

		// Row 3 is groups index 2, the entry renamed to Studio below.
		View office = list.getAdapter().getView(3, null, list);
		office.findViewById(R.id.row_grouplist_imageView1).performClick();
		answer("Studio");
		waitFor("the renamed group", () -> groups().getJSONObject(2).getString("groupName").equals("Studio"));

		// Row 2 is groups index 1; deleting it moves its camera ICAM0001 to group 0.
		View home = list.getAdapter().getView(2, null, list);
		home.findViewById(R.id.row_grouplist_imageView2).performClick();
		answer(null);
		waitFor("Home to go", () -> groups().length() == 3 && list.getAdapter().getCount() == 4);
		assertEquals(0, camera("ICAM0001").getInt("groupId"));

		// Back on the camera list, the groups and the moved camera show.
		pager.setCurrentItem(0);
		runFor(500);
		Spinner spinner = (Spinner) main.findViewById(R.id.list_spinner1);
		ListView cameras = (ListView) main.findViewById(R.id.list_listView1);
		// Three groups: three at the start, one added and one deleted.
		assertEquals(3, spinner.getAdapter().getCount());
		assertEquals("Studio", spinner.getAdapter().getItem(1));
		waitFor("Default with Front door", () -> cameras.getAdapter().getCount() == 2);

		// Turned, the page is built again in the new activity, with the groups.
		main = rotate("land");
		((ViewPager) main.findViewById(R.id.main_pager)).setCurrentItem(2);
		ListView turned = (ListView) main.findViewById(R.id.admin_listView1);
		waitFor("the groups again", () -> turned.getAdapter() != null && turned.getAdapter().getCount() == 4);
		// Checks that the list belongs to the recreated activity and not the one from before
		// rotation.
		assertSame(main, turned.getContext());
	}
}
