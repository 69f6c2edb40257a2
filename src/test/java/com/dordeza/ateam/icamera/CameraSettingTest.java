/*
 * Opens Front door's settings from a signed-in MainActivity and changes its name, time zone,
 * resolution, alarm switches and group through preference dialogs. Each change is checked in the
 * camera's state on the cloud and, where one is shown, in the preference summary. The group change
 * closes the settings, and the rebuilt camera list must then show the renamed camera under its new
 * group.
 */
package com.dordeza.ateam.icamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import java.util.Arrays;
import java.util.TimeZone;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class CameraSettingTest extends CloudTestBase {

	private PreferenceFragment settings;

	/**
	 * Runs the preference's own click as if it were tapped on the settings screen, which opens its
	 * dialog or flips its switch.
	 */
	private Preference click(String key) {
		Preference pref = settings.findPreference(key);
		pref.performClick(settings.getPreferenceScreen());
		return pref;
	}

	private static void ok() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	@Test
	public void profileResolutionAndAlarmsReachTheCamera() throws Exception {
		MainActivity main = signIn();
		openDetail(main, 1, 0);
		clickMenu(main, R.id.menu_fragment_cameradetail_item3);
		runFor(200);
		settings = (PreferenceFragment) shown(main);
		// Upgrade and unbind start disabled for this camera.
		assertFalse(settings.findPreference("advsetting_upgrade").isEnabled());
		assertFalse(settings.findPreference("advsetting_unbind").isEnabled());
		// The PIR switch is filled in from the camera after the screen opens, so the test waits
		// for it before toggling.
		waitFor("the PIR state", () -> ((android.preference.SwitchPreference) settings.findPreference("advsetting_pir")).isChecked());

		Preference name = click("advsetting_name");
		((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText("Porch");
		ok();
		waitFor("the new name", () -> camera("ICAM0001").getString("nickname").equals("Porch") && "Porch".equals(name.getSummary()));

		Preference zone = click("advsetting_timezone");
		Spinner zones = (Spinner) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
		// The spinner's positions follow TimeZone.getAvailableIDs(), so the index of "Asia/Tokyo"
		// in that array selects it.
		zones.setSelection(Arrays.asList(TimeZone.getAvailableIDs()).indexOf("Asia/Tokyo"));
		ok();
		waitFor("the new time zone", () -> camera("ICAM0001").getString("timeZone").equals("Asia/Tokyo") && "Asia/Tokyo".equals(zone.getSummary()));

		Preference resolution = click("advsetting_resolutions");
		AlertDialog resolutions = ShadowAlertDialog.getLatestAlertDialog();
		// Item 2 of the resolution list is HD, 1280x720.
		shadowOf(resolutions).clickOnItem(2);
		// The list posts its dismissal to its window, which Robolectric never attaches.
		resolutions.dismiss();
		waitFor("HD", () -> camera("ICAM0001").getInt("height") == 720 && "HD (1280x720)".equals(resolution.getSummary()));

		click("advsetting_pir");
		waitFor("PIR off", () -> !camera("ICAM0001").getBoolean("pirAlarm"));
		click("advsetting_audio");
		waitFor("audio off", () -> !camera("ICAM0001").getBoolean("audioAlarm"));

		// A new group closes the settings and rebuilds the list, where the camera shows under it.
		click("advsetting_group");
		((Spinner) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setSelection(2);
		ok();
		waitFor("the new group", () -> camera("ICAM0001").getInt("groupId") == 2 && shown(main) instanceof CameraListFragment);
		Spinner groups = (Spinner) main.findViewById(R.id.list_spinner1);
		ListView rebuilt = (ListView) main.findViewById(R.id.list_listView1);
		groups.setSelection(2);
		// Office now holds two cameras, one of them Porch, in either order.
		waitFor("Office", () -> rebuilt.getAdapter().getCount() == 2);
		assertTrue("Porch".equals(CameraListTest.row(rebuilt, 0)[1]) || "Porch".equals(CameraListTest.row(rebuilt, 1)[1]));
		groups.setSelection(1);
		// Home, which held only Front door, is now empty.
		waitFor("Home", () -> rebuilt.getAdapter().getCount() == 0);
	}
}
