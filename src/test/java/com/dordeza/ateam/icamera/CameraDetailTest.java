/*
 * Exercises the camera detail screen of a signed-in MainActivity: live video over the direct and
 * relay paths, snapshots, offline handling, the event badge, rotation, the two-pane layout, video
 * settings and the events tab. played() reads the streams that were played from the "LibVLC" log,
 * and saved files are counted in the "icamera" folder of external storage. Camera changes are
 * checked in the cloud's described state, and changes pushed from the cloud are checked on screen.
 */
package com.dordeza.ateam.icamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.dordeza.ateam.icamera.adapters.EventGridAdapter;

import java.io.File;
import java.util.Calendar;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

public class CameraDetailTest extends CloudTestBase {

	/**
	 * getView with no convertView builds a fresh row, so the slider shows the adapter's current
	 * value.
	 */
	private static SeekBar slider(ListView settings, int row) {
		return (SeekBar) settings.getAdapter().getView(row, null, settings).findViewById(R.id.row_videosetting_seekBar1);
	}

	/**
	 * Counts non-empty files whose names start with prefix; a missing folder makes listFiles
	 * return null, which counts as 0.
	 */
	static int downloaded(File dir, String prefix) {
		File[] files = dir.listFiles((d, name) -> name.startsWith(prefix));
		int count = 0;
		for (int i = 0; files != null && i < files.length; i++) if (files[i].length() > 0) count++;
		return count;
	}

	@Test
	public void liveVideoSnapshotAndEventBadge() throws Exception {
		MainActivity main = signIn();
		Fragment detail = openDetail(main, 1, 0);
		assertTrue(detail instanceof CameraDetailFragment);
		// Front door answers on the LAN, so live video takes the direct path.
		waitFor("live video", () -> played().size() == 1);
		assertTrue(played().get(0).startsWith("rtsp://127.0.0.10/v2/video/avmuxstream?hv="));

		// The first tap on the live item stops live video, so nothing new plays in the next half
		// second; the second tap starts it again.
		clickMenu(main, R.id.menu_fragment_cameradetail_item1);
		runFor(500);
		assertEquals(1, played().size());
		clickMenu(main, R.id.menu_fragment_cameradetail_item1);
		waitFor("live video again", () -> played().size() == 2);

		clickMenu(main, R.id.menu_fragment_cameradetail_item2);
		File dir = new File(Environment.getExternalStorageDirectory(), "icamera");
		// Snapshot files are named with the camera's name after "icam_snapshot_".
		waitFor("the snapshot file", () -> downloaded(dir, "icam_snapshot_Front door_") == 1);

		// Offline, the live menu and the settings tab are disabled; online again, live video returns.
		cloud.setOnline("ICAM0001", false);
		TextView title = (TextView) detail.getView().findViewById(R.id.view_vlcplayerview_textView1);
		waitFor("the offline player", () -> title.getText().toString().equals("This iCamera is offline"));
		// The live menu item is disabled while the camera is offline.
		assertFalse(shadowOf(main).getOptionsMenu().findItem(R.id.menu_fragment_cameradetail_item1).isEnabled());
		cloud.setOnline("ICAM0001", true);
		// Back online, live video plays a third time and the player title returns to "LIVE".
		waitFor("live video once more", () -> played().size() == 3 && title.getText().toString().equals("LIVE"));

		cloud.raiseAlarm("ICAM0001", "pir");
		TabWidget tabs = ((TabHost) detail.getView().findViewById(R.id.detail_tabhost)).getTabWidget();
		// The badge is the second child of the indicator view of tab 1, the events tab.
		TextView badge = (TextView) ((android.view.ViewGroup) tabs.getChildTabViewAt(1)).getChildAt(1);
		waitFor("the event badge", () -> badge.getVisibility() == View.VISIBLE && badge.getText().toString().equals("1"));
	}

	@Test
	public void rotationKeepsTheOpenScreenAndEachCameraPlaysItsOwnVideo() throws Exception {
		MainActivity main = signIn();
		openDetail(main, 1, 0);
		waitFor("Front door's live video", () -> played().size() == 1);
		main.onBackPressed();
		// Back first leaves the detail, so the rotation recreates MainActivity on the list.
		main = rotate("land");

		// Garage answers only through the cloud, so its stream comes from the relay with a ticket.
		openDetail(main, 0, 0);
		String relay = "rtsp://" + cloud.cloudUri() + "/airport/v2/video/avc:cuid-ICAM0002?hv=";
		waitFor("Garage's live video", () -> played().size() == 2);
		// On failure the message shows the URL that was actually played; "&ts=" marks the ticket.
		assertTrue(played().get(1), played().get(1).startsWith(relay) && played().get(1).contains("&ts="));

		// The settings screen must survive rotating back to portrait, and Back then returns to
		// Garage's detail, not Front door's.
		clickMenu(main, R.id.menu_fragment_cameradetail_item3);
		runFor(200);
		main = rotate("port");
		assertTrue(shown(main) instanceof CameraSettingFragment);
		main.onBackPressed();
		runFor(200);
		assertEquals("cuid-ICAM0002", ((CameraDetailFragment) shown(main)).getCUIDOfInstance());
	}

	@Test
	@Config(qualifiers = "large-land")
	public void largeScreenShowsOneDetailBesideTheListAndClosesIt() throws Exception {
		MainActivity main = signIn();
		ViewGroup second = (ViewGroup) main.findViewById(R.id.camera_container2);
		openDetail(main, 1, 0);
		waitFor("Front door's live video", () -> played().size() == 1);
		// The action bar stays here in landscape, and its live item stops and restarts live video.
		clickMenu(main, R.id.menu_fragment_cameradetail_item1);
		clickMenu(main, R.id.menu_fragment_cameradetail_item1);
		waitFor("live video again", () -> played().size() == 2);

		openDetail(main, 0, 0);
		waitFor("Garage's live video", () -> played().size() == 3);
		// The second camera's detail is the only view in the second pane.
		assertEquals(1, second.getChildCount());

		// Garage is unbound while its settings are open: they close, and so does its detail.
		clickMenu(main, R.id.menu_fragment_cameradetail_item3);
		runFor(200);
		// Unbinding the camera while its settings are open closes the settings and then its
		// detail, which empties the pane.
		cloud.unbind("ICAM0002");
		waitFor("the second pane to empty", () -> second.getChildCount() == 0);
	}

	@Test
	public void videoSettingsReachTheCameraAndFollowIt() throws Exception {
		MainActivity main = signIn();
		Fragment detail = openDetail(main, 1, 0);
		ListView settings = (ListView) detail.getView().findViewById(R.id.detail_listView1);
		// Nine rows: the header at 0, the footer at 8, and the setting rows between them.
		waitFor("the sliders", () -> settings.getAdapter() != null && settings.getAdapter().getCount() == 9);
		View header = settings.getAdapter().getView(0, null, settings);
		View footer = settings.getAdapter().getView(8, null, settings);

		// Row 1 is brightness, 0..255, now 128.
		SeekBar brightness = slider(settings, 1);
		// Brightness maps straight to progress: the range 0..255 gives max 255, and progress 200
		// is sent as 200.
		assertEquals(255, brightness.getMax());
		assertEquals(128, brightness.getProgress());
		brightness.setProgress(200);
		shadowOf(brightness).getOnSeekBarChangeListener().onStopTrackingTouch(brightness);
		waitFor("the new brightness", () -> camera("ICAM0001").getJSONObject("image").getInt("brightness") == 200);
		// Row 3 is hue, -180..180, now 0: the slider starts at its minimum.
		SeekBar hue = slider(settings, 3);
		// Hue is offset by its minimum: the range -180..180 gives max 360, the value 0 shows as
		// progress 180, and progress 210 is sent as 210 - 180 = 30.
		assertEquals(360, hue.getMax());
		assertEquals(180, hue.getProgress());
		hue.setProgress(210);
		shadowOf(hue).getOnSeekBarChangeListener().onStopTrackingTouch(hue);
		waitFor("the new hue", () -> camera("ICAM0001").getJSONObject("image").getInt("hue") == 30);

		Spinner flip = (Spinner) footer.findViewById(R.id.footer_videosetting_spinner1);
		// Flip spinner position 2 is vertical.
		flip.setSelection(2);
		waitFor("the new flip", () -> camera("ICAM0001").getJSONObject("image").getJSONObject("flip").getString("mode").equals("vertical"));

		// The camera's defaults come back through its sync message.
		footer.findViewById(R.id.footer_videosetting_button1).performClick();
		waitFor("the slider to follow the camera", () -> slider(settings, 1).getProgress() == 128);
		// After the defaults sync, brightness is back at 128 and flip at position 0.
		assertEquals(0, flip.getSelectedItemPosition());

		Switch capture = (Switch) header.findViewById(R.id.header_videosetting_switch1);
		Switch ir = (Switch) header.findViewById(R.id.header_videosetting_switch2);
		CheckBox autoIr = (CheckBox) header.findViewById(R.id.header_videosetting_checkBox2);
		assertTrue(capture.isChecked());
		assertTrue(autoIr.isChecked());
		capture.performClick();
		waitFor("capture off", () -> !camera("ICAM0001").getBoolean("avcCapture"));
		ir.performClick();
		// Turning IR on by hand also sets its mode to manual, which unchecks the auto box.
		waitFor("IR on, by hand", () -> camera("ICAM0001").getBoolean("irEnabled") && camera("ICAM0001").getString("irMode").equals("manual"));
		waitFor("the box to show manual mode", () -> !autoIr.isChecked());
		autoIr.performClick();
		waitFor("IR on auto", () -> camera("ICAM0001").getString("irMode").equals("auto"));
		// Checking auto sets the mode back to auto and leaves IR on.
		assertTrue(ir.isChecked());
	}

	@Test
	public void eventsOfADayPlayAndDownload() throws Exception {
		MainActivity main = signIn();
		// Two alarms raised before the detail opens make today's two events.
		cloud.raiseAlarm("ICAM0001", "pir");
		cloud.raiseAlarm("ICAM0001", "audio");
		Fragment detail = openDetail(main, 1, 0);
		((TabHost) detail.getView().findViewById(R.id.detail_tabhost)).setCurrentTab(1);
		GridView grid = (GridView) detail.getView().findViewById(R.id.detail_headerGridView1);
		waitFor("today's events", () -> grid.getAdapter() != null && grid.getAdapter().getCount() == 2);

		// An event's clips sit under the cloud's files path, then the camera's CUID, then the
		// event's identifier (the first field of its grid entry), numbered from 0.
		String clips = "https://" + cloud.cloudUri() + "/files/cuid-ICAM0001/" + ((EventGridAdapter) grid.getAdapter()).getItem(0)[0];
		View row = grid.getAdapter().getView(0, null, grid);
		row.performClick();
		waitFor("the first clip", () -> played().get(played().size() - 1).equals(clips + "/0/video.mp4"));
		// The player's imageView4 moves on to the next clip of the same event.
		detail.getView().findViewById(R.id.view_vlcplayerview_imageView4).performClick();
		waitFor("the second clip", () -> played().get(played().size() - 1).equals(clips + "/1/video.mp4"));
		// One tap on the live item leaves the clips for live video.
		clickMenu(main, R.id.menu_fragment_cameradetail_item1);
		waitFor("live video", () -> played().get(played().size() - 1).startsWith("rtsp://"));

		// The row's download button saves every clip of the event, two here, as files starting
		// with "Event-".
		row.findViewById(R.id.row_eventlist_imageView3).performClick();
		File dir = new File(Environment.getExternalStorageDirectory(), "icamera");
		waitFor("both clips saved", () -> downloaded(dir, "Event-") == 2);

		// The date header opens a date picker; choosing yesterday, when no alarms were raised,
		// empties the grid.
		detail.getView().findViewById(R.id.detail_headerTextView1).performClick();
		AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
		Calendar yesterday = Calendar.getInstance();
		yesterday.add(Calendar.DAY_OF_MONTH, -1);
		((DatePicker) shadowOf(picker).getView()).updateDate(yesterday.get(Calendar.YEAR), yesterday.get(Calendar.MONTH), yesterday.get(Calendar.DAY_OF_MONTH));
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor("yesterday's events", () -> grid.getAdapter() != null && grid.getAdapter().getCount() == 0);
	}
}
