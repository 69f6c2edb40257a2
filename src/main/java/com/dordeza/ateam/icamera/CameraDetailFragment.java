/*
 * Shows one bound camera, found by its cuid in PersistentService.cm, as a video player with two
 * tabs in portrait (video settings and alarm events) and the player alone in landscape.
 * onCreateView builds and caches a separate root view for each orientation. In portrait, onResume
 * registers a broadcast observer and, if the camera is online, loads the video settings and asks
 * the camera for its live URL; every camera request answers through a RequestCallback that updates
 * the widgets afterwards. The static currentPlayingList records what the player was given so the
 * landscape view can resume the same live stream or event clip pair. onStop stops the player and
 * unregisters the observer, and onDestroy finalizes the player.
 */
package com.dordeza.ateam.icamera;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.dordeza.ateam.icamera.adapters.EventGridAdapter;
import com.dordeza.ateam.icamera.adapters.VideoSettingAdapter;
import com.dordeza.ateam.icamera.utils.HeaderGridView;
import com.dordeza.ateam.icamera.utils.MediaDownloader;
import com.dordeza.ateam.icamera.utils.PersistentService;
import com.dordeza.ateam.icamera.utils.VLCPlayerView;
import com.dordeza.ateam.icamerasdk4android.BindedCamera;
import com.dordeza.ateam.icamerasdk4android.interfaces.ImageSyncListener;
import com.dordeza.ateam.icamerasdk4android.interfaces.RequestCallback;
import com.dordeza.ateam.icamerasdk4android.utils.Configuration;
import com.dordeza.ateam.icamerasdk4android.utils.Logger;
import com.readystatesoftware.viewbadger.BadgeView;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public class CameraDetailFragment extends Fragment implements TabHost.OnTabChangeListener {

	/**
	 * Tag passed to every Logger.dlog call in this class.
	 */
	private String TAG = "CAMERA-DETAIL-FRAGMENT";

	private String cuid;
	/**
	 * Configuration of cam, read through getCameraConfiguraion; isOnline, name, timezone, cuid and
	 * videoConfig are all read from here.
	 */
	private Configuration.Camera config;
	private BindedCamera cam;
	/**
	 * Portrait root, inflated at most once per instance and handed back unchanged when the view is
	 * recreated, so tabs, adapters and listeners survive.
	 */
	private View rootView;
	/**
	 * Landscape root, also inflated once; it only has the player looked up, never the tabs.
	 */
	private View rootViewLand;
	/**
	 * First Menu passed to onCreateOptionsMenu; it stays null until then, and ToggleLiveMenuOption
	 * and ToggleAccessibility skip their menu updates while it is null.
	 */
	private Menu menu;
	private ActionBar actionBar;

	private TabHost tabHost;
	private BadgeView bvEvent;
	private VLCPlayerView player;
	private ImageView emptyView;
	private int mode = 0;
	/**
	 * True once an event clip is chosen; while true, a pending live URL answer does not start the
	 * stream. Only the live menu item sets it back to false.
	 */
	private boolean isEventPlaybackMode = false;

	/**
	 * Refreshed at every onCreateView from the current resource configuration.
	 */
	private boolean isLandscape = false;

	/**
	 * Gets the cuid when the advanced-setting menu item is chosen.
	 */
	private OnAdvancedSettingOptionSelectListener onAdvSettingOptionSelectListener;

	/**
	 * Used when the system recreates this fragment; the cuid then comes from its arguments.
	 */
	public CameraDetailFragment() {
	}

	/**
	 * cuid must name a bound camera, since its configuration is read at once. What another camera
	 * played is not carried into this one.
	 */
	public CameraDetailFragment(String cuid, int mode) {
		this.cuid = cuid;
		this.mode = mode;
		// cam and config are resolved right away, unlike the no-argument path, which resolves them
		// in onCreate.
		this.cam = PersistentService.cm.getBindedCameraByCUID(cuid);
		this.config = cam.getCameraConfiguraion();
		currentPlayingList = null;
		// The cuid also goes into the arguments so that onCreate can find the camera again after
		// the system rebuilds the fragment.
		Bundle args = new Bundle();
		args.putString("cuid", cuid);
		setArguments(args);
	}

	/* ============================================ */
	/* Lifecycles */
	/* ============================================ */

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// cam is null only when the no-argument constructor was used; the cuid is then taken from
		// the arguments.
		if (cam == null) {
			cuid = getArguments().getString("cuid");
			cam = PersistentService.cm.getBindedCameraByCUID(cuid);
			config = cam.getCameraConfiguraion();
		}

		// Needed for onCreateOptionsMenu and onOptionsItemSelected to be called for this fragment.
		setHasOptionsMenu(true);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// Orientation decides which of the two cached root views is used.
		isLandscape = getResources().getConfiguration().orientation == android.content.res.Configuration.ORIENTATION_LANDSCAPE;

		// The action bar comes from the parent fragment's activity, since this fragment lives
		// inside a parent fragment.
		actionBar = getParentFragment().getActivity().getActionBar();

		if (isLandscape) {
			if (!CameraFragment.isLargeScreen) { // hide action bar only on small screens
				actionBar.hide();
			}
			
			// The landscape root and its playback are set up only once per instance; on later
			// calls the cached view is returned without touching the player.
			if (rootViewLand == null) {
				rootViewLand = inflater.inflate(R.layout.fragment_camera_detail, container, false);

				player = (VLCPlayerView) rootViewLand.findViewById(R.id.detail_vLCPlayerView1);
				
				// Offline cameras leave the landscape player idle.
				if (config.isOnline) {
					
					// A non-null list means something was playing in portrait: one entry is the
					// live stream and two entries are the event pair set by onVideoSelected. For
					// an event tap, urls become {url1, url2} with titles "<timestamp> (1)" and
					// "<timestamp> (2)", and playback restarts at clip 0.
					if (currentPlayingList != null) {
						if (currentPlayingList.length == 1) {
							player.setLiveVideoSource(currentPlayingList[0].url);
							player.playLive();
						} else {
							String[] urls = new String[] { currentPlayingList[0].url, currentPlayingList[1].url };
							String[] titles = new String[] { currentPlayingList[0].title, currentPlayingList[1].title };
							player.setEventVideoSourcesAndTitles(urls, titles);
							player.playEventVideo(0);
						}
						// Cleared so a later landscape inflate does not replay old sources.
						currentPlayingList = null;
					} else {
						// Passes isPortrait false, so the !(isPortrait && isLandscape) check in
						// the callback lets the landscape view play.
						PlayLiveVideo(false);
					}
					
				}
			}

			return rootViewLand;
		} else {

			// Portrait always shows the action bar again, undoing the hide done for small
			// landscape screens.
			actionBar.show();
			actionBar.setTitle(config.name);
			// Reset so the next switch to the events tab searches today's events again.
			isFirstTimeEventSearched = false;
			
			// The cached portrait view keeps its tabs, badge and list headers, so none of the
			// setup below is repeated.
			if (rootView != null) {
				return rootView;
			}			

			rootView = inflater.inflate(R.layout.fragment_camera_detail, container, false);

			player = (VLCPlayerView) rootView.findViewById(R.id.detail_vLCPlayerView1);

			tabHost = (TabHost) rootView.findViewById(R.id.detail_tabhost);
			lvVideo = (ListView) rootView.findViewById(R.id.detail_listView1);
			gvEvents = (HeaderGridView) rootView.findViewById(R.id.detail_headerGridView1);
			emptyView = (ImageView) rootView.findViewById(R.id.detail_imageView1);

			// setup() must run before addTab when the TabHost is not hosted by a TabActivity.
			tabHost.setup();

			// The tabs are stacked vertically; createIndicatorView gives each indicator height 0
			// and weight 1 so they share the height equally.
			tabHost.getTabWidget().setOrientation(LinearLayout.VERTICAL);

			// Tab order is relied on elsewhere: index 0 (video settings) is the one
			// ToggleAccessibility disables, and index 1 (events) is the one the observer checks
			// before badging.
			tabHost.addTab(tabHost.newTabSpec("tab_video")
					.setIndicator(createIndicatorView(tabHost, getResources().getDrawable(R.drawable.ic_setting)))
					.setContent(R.id.detail_tab1));
			tabHost.addTab(tabHost.newTabSpec("tab_events")
					.setIndicator(createIndicatorView(tabHost, getResources().getDrawable(R.drawable.ic_event)))
					.setContent(R.id.detail_tab2));

			tabHost.setOnTabChangedListener(this);

			// The badge targets child 1 of the tab widget, which is the events tab.
			bvEvent = new BadgeView(getParentFragment().getActivity(), tabHost.getTabWidget(), 1);

			return rootView;
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// Cleared so the live URL callbacks act again.
		isFragmentPaused = false;

		// A landscape instance registers no observer and loads no settings; it only plays.
		if (!isLandscape) {
			// register service broadcast for devices profile
			MainActivity.registerServiceBroadcastObserver(observerCamdetail);

			if (config.isOnline) {

				LoadingVideoSettingTab();

				// isPortrait true makes the callback skip playing if, by the time the URL arrives,
				// the view has been recreated in landscape, whose own path starts the stream.
				PlayLiveVideo(true);

			} else {
				// Offline: the settings tab is disabled, a live stream is stopped and shown as
				// offline, and the menu items are disabled.
				ToggleAccessibility(false);
			}
		}

	}

	/**
	 * Index of the flip mode last known to be on the camera. Setting it before any programmatic
	 * setSelection makes onItemSelected see no change, so that selection is not sent back to the
	 * camera.
	 */
	private int previousSelection = 0;
	private AdapterView.OnItemSelectedListener mOnItemSelectedListener = new AdapterView.OnItemSelectedListener() {

		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			// A Spinner also reports its initial selection; the comparison filters that out
			// together with syncs from the camera.
			if (position != previousSelection) {
				previousSelection = position;

				// The selected string is sent as the flip mode. Both results are ignored, and
				// previousSelection has already moved, so after a failure the spinner still shows
				// the new mode.
				cam.setVideoFlip((String) ((Spinner) parent).getSelectedItem(), new RequestCallback() {

					@Override
					public void onRequestSucceeded(Object result) {
					}

					@Override
					public void onRequestFailed(int statusCode, String reason) {

					}

				});
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {

		}
	};

	/**
	 * Requests the constraints first, then the current settings; SetupVideoSettingView reads both
	 * from config.videoConfig, so it runs only after both requests succeed, and if either one
	 * fails the list is not built.
	 */
	private void LoadingVideoSettingTab() {

		// try to restore the camera setting values
		cam.getVideoConstraints(new RequestCallback() {

			@Override
			public void onRequestSucceeded(Object result) {
				cam.getVideoSetting(new RequestCallback() {

					@Override
					public void onRequestSucceeded(Object result) {

						SetupVideoSettingView();

					}

					@Override
					public void onRequestFailed(int statusCode, String reason) {

					}
				});

			}

			@Override
			public void onRequestFailed(int statusCode, String reason) {

			}
		});

		// Registered right away, before the requests above return; each sync pushes the camera's
		// current image values into the sliders and the flip spinner.
		cam.setImageSyncListener(new ImageSyncListener() {

			@Override
			public void onSync(int brightness, int contrast, int hue, int saturation, int sharpness, int gamma,
					int backlightCompensation, String flip) {

				// Before the first SetupVideoSettingView the adapter is null and the sync is
				// dropped.
				if (videoSettingAdapter != null) {

					// These names must match the ones given to addSettingItem in
					// SetupVideoSettingView.
					videoSettingAdapter.adjustItemValue("Brightness", brightness);
					videoSettingAdapter.adjustItemValue("Contrast", contrast);
					videoSettingAdapter.adjustItemValue("Hue", hue);
					videoSettingAdapter.adjustItemValue("Saturation", saturation);
					videoSettingAdapter.adjustItemValue("Sharpness", sharpness);
					videoSettingAdapter.adjustItemValue("Gamma", gamma);
					videoSettingAdapter.adjustItemValue("Backlight Compensation", backlightCompensation);

					// The flip string becomes its index in flipModes; previousSelection is set
					// before setSelection so the spinner does not send the same mode back.
					previousSelection = config.videoConfig.constraints.flipModes.indexOf(flip);
					spFlip.setSelection(previousSelection);
				}

			}

			@Override
			public void onResolutionSync(int width, int height) {

			}
		});

	}

	@Override
	public void onTabChanged(String tag) {
		// Only the events tab needs work; switching back to the settings tab does nothing.
		if (tag.equals("tab_events")) {
			/* search and show events of the same day */
			SetupEventGridView();

			/* clear unread event count */
			unreadEventCount = 0;
			// toggle flips visibility, so it is called only while the badge is shown, which hides
			// it.
			if (bvEvent.isShown()) {
				bvEvent.toggle();
			}
		}
	}

	/* ============================================ */
	/* Video Setting Tab */
	/* ============================================ */

	private ListView lvVideo;
	/**
	 * Rebuilt on every SetupVideoSettingView call; the image sync listener writes into whichever
	 * instance is current.
	 */
	private VideoSettingAdapter videoSettingAdapter;
	private Spinner spFlip;
	private Button btDefault;
	private Switch swCap;
	private Switch swIr;
	private CheckBox cbAutoIr;

	/**
	 * Each slider change is forwarded to the matching setter on the camera; successes and failures
	 * are both ignored, so a rejected value stays on the slider.
	 */
	private VideoSettingAdapter.OnVideoSettingChangeListener mOnVideoSettingChangedListener = new VideoSettingAdapter.OnVideoSettingChangeListener() {

		@Override
		public void onBrightnessChanged(int value) {
			cam.setVideoBrightness(value, new RequestCallback() {

				@Override
				public void onRequestSucceeded(Object result) {

				}

				@Override
				public void onRequestFailed(int statusCode, String reason) {

				}
			});

		}

		@Override
		public void onContrastChanged(int value) {
			cam.setVideoContrast(value, new RequestCallback() {

				@Override
				public void onRequestSucceeded(Object result) {

				}

				@Override
				public void onRequestFailed(int statusCode, String reason) {

				}
			});

		}

		@Override
		public void onHueChanged(int value) {
			cam.setVideoHue(value, new RequestCallback() {

				@Override
				public void onRequestSucceeded(Object result) {

				}

				@Override
				public void onRequestFailed(int statusCode, String reason) {

				}
			});

		}

		@Override
		public void onSaturationChanged(int value) {
			cam.setVideoSaturation(value, new RequestCallback() {

				@Override
				public void onRequestSucceeded(Object result) {

				}

				@Override
				public void onRequestFailed(int statusCode, String reason) {

				}
			});

		}

		@Override
		public void onSharpnessChanged(int value) {
			cam.setVideoSharpness(value, new RequestCallback() {

				@Override
				public void onRequestSucceeded(Object result) {

				}

				@Override
				public void onRequestFailed(int statusCode, String reason) {

				}
			});

		}

		@Override
		public void onGammaChanged(int value) {
			cam.setVideoGamma(value, new RequestCallback() {

				@Override
				public void onRequestSucceeded(Object result) {

				}

				@Override
				public void onRequestFailed(int statusCode, String reason) {

				}
			});

		}

		@Override
		public void onBacklightCompensationChanged(int value) {
			cam.setVideoBacklightCompensation(value, new RequestCallback() {

				@Override
				public void onRequestSucceeded(Object result) {

				}

				@Override
				public void onRequestFailed(int statusCode, String reason) {

				}
			});

		}

	};

	/**
	 * Shared by three widgets, told apart by view id: switch1 toggles AVC capture, switch2 turns
	 * the IR LED on or off in manual mode, and anything else is the auto-IR checkbox. On success
	 * the widgets are set from the camera's JSON reply; setChecked with the value already shown
	 * does not call this listener again.
	 */
	private CompoundButton.OnCheckedChangeListener mOnCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

			if (buttonView.getId() == R.id.header_videosetting_switch1) {
				cam.enableAVCCapture(isChecked, new RequestCallback() {

					@Override
					public void onRequestSucceeded(Object result) {
						swCap.setChecked(((JSONObject) result).optBoolean("enabled"));
					}

					@Override
					public void onRequestFailed(int statusCode, String reason) {
						UndoTap(swCap, isChecked);
					}
				});
			} else {
				if (buttonView.getId() == R.id.header_videosetting_switch2) {
					cam.enableIRLED(isChecked, "manual", new RequestCallback() {

						@Override
						public void onRequestSucceeded(Object result) {
							swIr.setChecked(((JSONObject) result).optBoolean("enabled"));
							// The auto checkbox is checked for any mode other than "manual".
							cbAutoIr.setChecked(!((JSONObject) result).optString("mode").equals("manual"));
						}

						@Override
						public void onRequestFailed(int statusCode, String reason) {
							UndoTap(swIr, isChecked);
						}
					});
				} else {
					// The checkbox keeps the LED on/off state from swIr and only changes the mode:
					// checked sends "auto", unchecked sends "manual".
					cam.enableIRLED(swIr.isChecked(), (isChecked ? "auto" : "manual"),
							new RequestCallback() {

								@Override
								public void onRequestSucceeded(Object result) {
									swIr.setChecked(((JSONObject) result).optBoolean("enabled"));
									cbAutoIr.setChecked(!((JSONObject) result).optString("mode").equals("manual"));
								}

								@Override
								public void onRequestFailed(int statusCode, String reason) {
									UndoTap(cbAutoIr, isChecked);
								}
							});
				}
			}
		}
	};

	/**
	 * After a failed request the camera did not change, so the tap is undone without sending one.
	 */
	private void UndoTap(CompoundButton button, boolean isChecked) {
		// The listener is detached so that reverting the checked state sends no request, then the
		// same shared listener is put back.
		button.setOnCheckedChangeListener(null);
		button.setChecked(!isChecked);
		button.setOnCheckedChangeListener(mOnCheckedChangeListener);
	}

	// --------------

	private void SetupVideoSettingView() {

		/* View Creation */
		if (lvVideo.getHeaderViewsCount() == 0) {
			View header = getParentFragment().getActivity().getLayoutInflater().inflate(R.layout.header_videosetting,
					null);
			swCap = (Switch) header.findViewById(R.id.header_videosetting_switch1);
			swIr = (Switch) header.findViewById(R.id.header_videosetting_switch2);
			cbAutoIr = (CheckBox) header.findViewById(R.id.header_videosetting_checkBox2);

			// The listener is attached only after the status arrives, so setting the initial state
			// does not send a request; if the status request fails, the switch keeps no listener.
			cam.getAVCCaptureStatus(new RequestCallback() {

				@Override
				public void onRequestSucceeded(Object result) {
					swCap.setChecked(((JSONObject) result).optBoolean("enabled"));

					swCap.setOnCheckedChangeListener(mOnCheckedChangeListener);
				}

				@Override
				public void onRequestFailed(int statusCode, String reason) {

				}
			});
			cam.getIRLEDStatus(new RequestCallback() {

				@Override
				public void onRequestSucceeded(Object result) {
					swIr.setChecked(((JSONObject) result).optBoolean("enabled"));
					cbAutoIr.setChecked(!((JSONObject) result).optString("mode").equals("manual"));

					swIr.setOnCheckedChangeListener(mOnCheckedChangeListener);
					cbAutoIr.setOnCheckedChangeListener(mOnCheckedChangeListener);
				}

				@Override
				public void onRequestFailed(int statusCode, String reason) {

				}
			});
			// The header is added before setAdapter below.
			lvVideo.addHeaderView(header);
		}

		/* Listview setting */
		videoSettingAdapter = new VideoSettingAdapter(getParentFragment().getActivity());

		/* min and max values */
		videoSettingAdapter.addSettingItem("Brightness",
				config.videoConfig.constraints.brightness.min, config.videoConfig.constraints.brightness.max);
		videoSettingAdapter.addSettingItem("Contrast",
				config.videoConfig.constraints.contrast.min, config.videoConfig.constraints.contrast.max);
		videoSettingAdapter.addSettingItem("Hue",
				config.videoConfig.constraints.hue.min, config.videoConfig.constraints.hue.max);
		videoSettingAdapter.addSettingItem("Saturation",
				config.videoConfig.constraints.saturation.min, config.videoConfig.constraints.saturation.max);
		videoSettingAdapter.addSettingItem("Sharpness",
				config.videoConfig.constraints.sharpness.min, config.videoConfig.constraints.sharpness.max);
		videoSettingAdapter.addSettingItem("Gamma",
				config.videoConfig.constraints.gamma.min, config.videoConfig.constraints.gamma.max);
		videoSettingAdapter.addSettingItem(
				"Backlight Compensation",
				config.videoConfig.constraints.backlightCompensation.min,
				config.videoConfig.constraints.backlightCompensation.max);

		/* values */
		videoSettingAdapter.adjustItemValue("Brightness",
				config.videoConfig.common.brightness);
		videoSettingAdapter.adjustItemValue("Contrast",
				config.videoConfig.common.contrast);
		videoSettingAdapter.adjustItemValue("Hue",
				config.videoConfig.common.hue);
		videoSettingAdapter.adjustItemValue("Saturation",
				config.videoConfig.common.saturation);
		videoSettingAdapter.adjustItemValue("Sharpness",
				config.videoConfig.common.sharpness);
		videoSettingAdapter.adjustItemValue("Gamma",
				config.videoConfig.common.gamma);
		videoSettingAdapter.adjustItemValue(
				"Backlight Compensation",
				config.videoConfig.common.backlightCompensation);

		/* listen to changes */
		videoSettingAdapter.setOnVideoSettingChangeListener(mOnVideoSettingChangedListener);

		/* display */
		lvVideo.setAdapter(videoSettingAdapter);

		// Like the header, the footer with the flip spinner and the default button is built only
		// once.
		if (lvVideo.getFooterViewsCount() == 0) {

			View footer = getParentFragment().getActivity().getLayoutInflater().inflate(R.layout.footer_videosetting,
					null);
			spFlip = (Spinner) footer.findViewById(R.id.footer_videosetting_spinner1);
			btDefault = (Button) footer.findViewById(R.id.footer_videosetting_button1);

			spFlip.setAdapter(new ArrayAdapter<String>(getParentFragment().getActivity(),
					android.R.layout.simple_spinner_dropdown_item, config.videoConfig.constraints.flipModes));
			// previousSelection is set before the listener is attached, so the initial selection
			// is not sent to the camera.
			previousSelection = config.videoConfig.constraints.flipModes.indexOf(config.videoConfig.common.flip);
			spFlip.setSelection(previousSelection);

			spFlip.setOnItemSelectedListener(mOnItemSelectedListener);

			btDefault.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The result is only logged; the sliders are not refreshed by this call.
					cam.setVideoSettingToDefault(new RequestCallback() {

						@Override
						public void onRequestSucceeded(Object result) {
							Logger.dlog(TAG, "setVideoSettingToDefault success!");
						}

						@Override
						public void onRequestFailed(int statusCode, String reason) {
							Logger.dlog(TAG, "setVideoSettingToDefault failed. Reason: " + reason);
						}
					});

				}
			});

			lvVideo.addFooterView(footer);
		}
	}

	/* ============================================ */
	/* Event Tab */
	/* ============================================ */

	private HeaderGridView gvEvents;
	private EventGridAdapter eventGridAdapter;
	private TextView tvDate;
	private ProgressBar pbEventSearch;
	private DatePicker dpDate;
	private Calendar selectedDate;
	/**
	 * Counts PIR and audio broadcasts that arrive while the events tab is not current; reset when
	 * the tab is opened.
	 */
	private int unreadEventCount = 0;

	private void SetupEventGridView() {
		// Looked up from the portrait root each time the events tab is opened.
		tvDate = (TextView) rootView.findViewById(R.id.detail_headerTextView1);
		pbEventSearch = (ProgressBar) rootView.findViewById(R.id.detail_headerProgressBar1);
		pbEventSearch.setVisibility(View.GONE);

		DateFormat df = DateFormat.getDateInstance();
		// Shows the current instant minus the camera zone's raw offset, which leaves out daylight
		// saving. For example, a raw offset of +3,600,000 ms moves the formatted instant back one
		// hour.
		tvDate.setText(df.format(new Date(
				Calendar.getInstance().getTimeInMillis() - TimeZone.getTimeZone(config.timezone).getRawOffset())));
		tvDate.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				PromptEventDateSelection();
			}
		});

		gvEvents.setEmptyView(emptyView);

		// Runs once per portrait view; later visits to the tab keep the grid as it is.
		if (!isFirstTimeEventSearched) {
			ShowGridViewEventsByDate(0);
			isFirstTimeEventSearched = true;
		}

	}

	/**
	 * daysBefore 0 means today. It is passed negated together with the current time plus the
	 * camera zone's raw offset.
	 */
	private void ShowGridViewEventsByDate(int daysBefore) {
		pbEventSearch.setVisibility(View.VISIBLE);
		emptyView.setImageResource(R.drawable.emptyview_events_searching);

		// Clearing the adapter lets the empty view show the searching image while the request
		// runs.
		gvEvents.setAdapter(null);
		cam.getCameraEvents(-1 * daysBefore,
				(Calendar.getInstance().getTimeInMillis()
						+ TimeZone.getTimeZone(config.timezone).getRawOffset()),
				new RequestCallback() {

					@Override
					public void onRequestSucceeded(Object result) {
						pbEventSearch.setVisibility(View.GONE);

						JSONArray events = ((JSONObject) result).optJSONArray("events");
						List<String[]> eventData = new ArrayList<String[]>();
						try {
							// If the reply has no "events" array, optJSONArray returns null,
							// length() throws, and the catch below shows the no-event image.
							if (events.length() == 0) {
								MakeToast("No events found on this day!");
								emptyView.setImageResource(R.drawable.emptyview_events_noevent);
							} else {
								for (int i = 0; i < events.length(); i++) {
									JSONObject event = events.getJSONObject(i);
									String eid = event.optString("eventId");

									// Only the first two URLs are used.
									String[] urls = cam.getAlarmEventVideoURLs(eid);

									// Row layout by position: event id, type, timezone, snapshot
									// URL, video URL 1, video URL 2.
									eventData.add(new String[] { eid, event.optString("type"),
											cam.getCameraConfiguraion().timezone,
											cam.getAlarmEventSnapshotURL(event.optString("eventId")), urls[0],
											urls[1] });

								}
							}

							// Built for an empty list too, so the grid falls back to the empty
							// view with the no-event image.
							eventGridAdapter = new EventGridAdapter(getParentFragment().getActivity(), eventData);
							eventGridAdapter.setOnEventVideoSelectListener(mOnEventVideoSelectListener);
							gvEvents.setAdapter(eventGridAdapter);
						} catch (Exception e) {
							Logger.dlog(TAG, "ShowGridViewEventsByDate: " + e.toString());
							emptyView.setImageResource(R.drawable.emptyview_events_noevent);
							e.printStackTrace();
						}
					}

					@Override
					public void onRequestFailed(int statusCode, String reason) {
						pbEventSearch.setVisibility(View.GONE);
						emptyView.setImageResource(R.drawable.emptyview_events_noevent);
						Logger.dlog(TAG, "ShowGridViewEventsByDate: request events failed: " + reason);
					}
				});
	}

	private void PromptEventDateSelection() {

		AlertDialog.Builder dialog = new AlertDialog.Builder(getParentFragment().getActivity());
		dialog.setTitle(getParentFragment().getResources().getString(R.string.dialog_eventdatepick_text_title));

		View dialogview = getParentFragment().getActivity().getLayoutInflater()
				.inflate(R.layout.dialog_eventdatepick, null);

		dpDate = (DatePicker) dialogview.findViewById(R.id.dialog_eventdatepick_datePicker1);

		// The picker allows the last 30 days up to now, both limits shifted by the camera zone's
		// raw offset.
		Calendar minCal = Calendar.getInstance();
		dpDate.setMaxDate(minCal.getTimeInMillis() + TimeZone.getTimeZone(config.timezone).getRawOffset());

		// Calendar is lenient by default, so going below day 1 rolls into the previous year; day
		// 10 minus 30 lands 20 days before the new year.
		minCal.set(Calendar.DAY_OF_YEAR, minCal.get(Calendar.DAY_OF_YEAR) - 30);
		dpDate.setMinDate(minCal.getTimeInMillis() + TimeZone.getTimeZone(config.timezone).getRawOffset());
		dialog.setView(dialogview);
		dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {

				// Starting from now keeps the time of day, so only the date fields differ from
				// now.
				selectedDate = Calendar.getInstance();
				selectedDate.set(Calendar.DAY_OF_MONTH, dpDate.getDayOfMonth());
				selectedDate.set(Calendar.MONTH, dpDate.getMonth());
				selectedDate.set(Calendar.YEAR, dpDate.getYear());

				long now = Calendar.getInstance().getTimeInMillis()
						+ TimeZone.getTimeZone(config.timezone).getRawOffset();
				long selected = selectedDate.getTimeInMillis()
						+ TimeZone.getTimeZone(config.timezone).getRawOffset();

				// The offsets are added to both sides and cancel. Picking three days back gives
				// 259,200,000 / 86,400,000 = 3. Rounding takes up a daylight-saving hour between them.
				int dayDiff = (int) Math.round((now - selected) / (24 * 3600000.0));

				ShowGridViewEventsByDate(dayDiff);

				// Formatted the same way as the label in SetupEventGridView: the selected instant
				// minus the raw offset.
				tvDate.setText(DateFormat.getDateInstance().format(new Date(selectedDate.getTimeInMillis()
						- TimeZone.getTimeZone(config.timezone).getRawOffset())));
			}
		});

		dialog.show();

	}

	/* ============================================ */
	/* Live Video */
	/* ============================================ */

	private boolean isPlayingLive = false;

	/**
	 * isPortrait tells the callback that the request came from the portrait view; if the view is
	 * landscape by the time the URL arrives, nothing is played.
	 */
	private void PlayLiveVideo(final boolean isPortrait) {
		// Whatever is playing stops before the request, so an old stream does not continue while
		// the URL is fetched.
		player.stopImmediately();

		// The highlighted event is cleared because event playback is being replaced.
		if (eventGridAdapter != null) {
			eventGridAdapter.resetSelection();
		}

		// play live video
		cam.getAVCLiveURL(new RequestCallback() {

			@Override
			public void onRequestSucceeded(Object result) {
				// The answer comes later; it is dropped if the fragment has paused or an event
				// clip was chosen in the meantime.
				if (!isFragmentPaused && !isEventPlaybackMode) {
					Logger.dlog(TAG, "////////////////-------------------TRY TO PLAY " + result);
					if (!(isPortrait && isLandscape)) {
						// Recorded as a one-entry list so the landscape view replays the same live
						// URL.
						currentPlayingList = new VideoType[] { new VideoType((String) result, "LIVE") };
						player.setLiveVideoSource((String) result);
						player.playLive();
						isPlayingLive = true;

						ToggleLiveMenuOption(true);
					}
				}
			}

			@Override
			public void onRequestFailed(int statusCode, String reason) {
				// On failure the live item goes back to unchecked with the live icon.
				if (!isFragmentPaused) {
					Logger.dlog(TAG, "////////////////-------------------FAILED TO PLAY AVC LIVE!!!");
					MakeToast("Failed to play live video: " + reason);
					ToggleLiveMenuOption(false);
				}
			}
		});
	}

	/* ============================================ */
	/* Options Menu */
	/* ============================================ */

	@Override
	public void onCreateOptionsMenu(Menu m, MenuInflater inflater) {
		inflater.inflate(R.menu.menu_fragment_cameradetail, m);

		super.onCreateOptionsMenu(m, inflater);
		
		// Only the first menu is kept for later updates.
		if (menu == null) {
			menu = m;
		}
		
		MenuItem mi1 = m.findItem(R.id.menu_fragment_cameradetail_item1);
		MenuItem mi2 = m.findItem(R.id.menu_fragment_cameradetail_item2);
		MenuItem mi3 = m.findItem(R.id.menu_fragment_cameradetail_item3);

		/* enable and disable menu button according to connectivity status */
		if (!config.isOnline) {
			mi1.setEnabled(false);
			mi2.setEnabled(false);
			mi3.setEnabled(false);
		}

		/* show the correct status of play live */
		if (!isPlayingLive) {
			m.findItem(R.id.menu_fragment_cameradetail_item1).setIcon(R.drawable.ic_live).setChecked(false);
		}

	}

	public boolean onOptionsItemSelected(MenuItem item) {
		// While offline, every tap is ignored but still reported as handled.
		if (config.isOnline) {
			switch (item.getItemId()) {
			case R.id.menu_fragment_cameradetail_item1:
				// live video
				if (item.isChecked()) {
					item.setIcon(R.drawable.ic_live);
					item.setChecked(false);
					player.stopImmediately();
				} else {
					item.setIcon(R.drawable.ic_pause_live);
					item.setChecked(true);
					// Leaving event playback mode lets PlayLiveVideo's callback start the stream
					// again. Passes !isLandscape, as the menu also shows in landscape on large screens.
					isEventPlaybackMode = false;
					PlayLiveVideo(!isLandscape);
				}
				break;
			case R.id.menu_fragment_cameradetail_item2:

				// The snapshot URL is downloaded through ShowDownloadDialog. The file is named
				// icam_snapshot_<name>_<now + raw offset>.jpg; for name "door", 1000 ms and an
				// offset of 3,600,000 that gives icam_snapshot_door_3601000.jpg.
				MakeToast("Taking snapshot...");
				// take snapshot
				cam.getCameraSnapshotURL(new RequestCallback() {

					@Override
					public void onRequestSucceeded(Object result) {
						String url = (String) result;
						ShowDownloadDialog(new String[] { url }, new String[] { "icam_snapshot_"
								+ cam.getCameraConfiguraion().name + "_"
								+ (Calendar.getInstance().getTimeInMillis()
										+ TimeZone.getTimeZone(cam.getCameraConfiguraion().timezone).getRawOffset())
								+ ".jpg" });
					}

					@Override
					public void onRequestFailed(int statusCode, String reason) {
						MakeToast("Cannot get snapshot right now...");
					}

				});
				break;

			case R.id.menu_fragment_cameradetail_item3:
				// start advanced camera setting
				onAdvSettingOptionSelectListener.onCameraSettingSelected(config.cuid);
				break;
			default:
				break;
			}
		}
		// Always reports the item as handled.
		return true;
	}

	/**
	 * Does nothing until a menu has been created.
	 */
	private void ToggleLiveMenuOption(boolean isLivePlaying) {
		Menu m = GetMenuObject();
		if (m != null) {
			m.findItem(R.id.menu_fragment_cameradetail_item1)
					.setIcon(isLivePlaying ? R.drawable.ic_pause_live : R.drawable.ic_live).setChecked(isLivePlaying);
		}
	}

	/* ============================================ */
	/* Downloading Task */
	/* ============================================ */

	private ProgressDialog pdDownload;
	private MediaDownloader downloader;

	/**
	 * The no-argument Handler binds to the Looper of the thread that builds the fragment;
	 * MediaDownloader's messages are handled there and update pdDownload.
	 */
	private Handler mediaDownloaderHandler = new Handler() {
		public void handleMessage(Message msg) {

			switch (msg.what) {
			// arg1 is the total size in kB; PROGRESS then sends arg1 as done and arg2 as total.
			case MediaDownloader.MEDIA_DOWNLOAD_START:

				pdDownload.setMessage("Downloading... 0/" + msg.arg1 + "kB");
				break;

			case MediaDownloader.MEDIA_DOWNLOAD_PROGRESS:

				pdDownload.setMessage("Downloading... " + msg.arg1 + "/" + msg.arg2 + "kB");
				break;

			// Only ALL_DONE and ERROR dismiss the dialog; after a cancel, the Cancel button has
			// already dismissed it.
			case MediaDownloader.MEDIA_DOWNLOAD_ALL_DONE:

				MakeToast("Downloaded media saved in /sdcard/icamera directory.");

				if (pdDownload != null) {
					pdDownload.dismiss();
				}
				break;

			case MediaDownloader.MEDIA_DOWNLOAD_CANCELLED:

				MakeToast("Download cancelled!");
				break;

			case MediaDownloader.MEDIA_DOWNLOAD_COMPLETED:

				// msg.obj is the file name under the icamera directory, scanned once per finished
				// file.
				ScanNewMedia((String) msg.obj);
				break;

			case MediaDownloader.MEDIA_DOWNLOAD_ERROR:

				MakeToast((String) msg.obj);

				if (pdDownload != null) {
					pdDownload.dismiss();
				}
				break;
			}
		};
	};

	/**
	 * Each call makes a new downloader and dialog and overwrites the fields. The dialog can't be
	 * closed with Back, only with its Cancel button.
	 */
	private void ShowDownloadDialog(String[] links, String[] filenames) {
		downloader = new MediaDownloader(mediaDownloaderHandler, links, filenames);

		pdDownload = new ProgressDialog(getParentFragment().getActivity());
		pdDownload.setMessage("Downloading...");
		pdDownload.setCancelable(false);
		pdDownload.setIndeterminate(false);
		pdDownload.setButton(DialogInterface.BUTTON_POSITIVE, "Cancel Download",
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (downloader != null && !downloader.isInterrupted()) {
							downloader.interrupt();
						}
						dialog.dismiss();
					}
				});
		pdDownload.show();

		// Started after the dialog is shown, so the first messages find pdDownload set.
		downloader.start();

	}

	/**
	 * The name is joined to external storage + "/icamera/", e.g. Event-x-1.mp4 becomes
	 * <storage>/icamera/Event-x-1.mp4; the scan lets media apps see the file.
	 */
	private void ScanNewMedia(String path) {
		MediaScannerConnection.scanFile(getActivity(), new String[] {
				Environment.getExternalStorageDirectory().toString() + "/icamera/" + path }, null,
				new MediaScannerConnection.OnScanCompletedListener() {

					@Override
					public void onScanCompleted(String path, Uri uri) {
						Logger.dlog(TAG, "~~~~~~~~~~~~~~~ScanNewMedia: Scanned " + path + " URI: " + uri);
					}
				});
	}

	/* ============================================ */
	/* Others */
	/* ============================================ */

	public void setOnAdvancedSettingOptionSelectListener(OnAdvancedSettingOptionSelectListener l) {
		onAdvSettingOptionSelectListener = l;
	}

	/**
	 * Returns config.cuid, not the cuid field.
	 */
	public String getCUIDOfInstance() {
		return this.config.cuid;
	}

	/**
	 * Called on resume when offline and on online/offline broadcasts. Online reloads the settings
	 * and asks for the live stream; offline stops only a live stream, leaving an event clip
	 * playing.
	 */
	private void ToggleAccessibility(boolean isOnline) {
		if (tabHost != null) {
			// Child 0 is the video settings tab; tabHost is null in a landscape-only instance.
			tabHost.getTabWidget().getChildAt(0).setEnabled(isOnline); // tab 0
		}

		if (isOnline) {

			LoadingVideoSettingTab();
			PlayLiveVideo(!isLandscape);

		} else {

			if (player != null && player.isLiveVideoMode()) {
				player.stopImmediately();
				player.showAsOffline();
			}
		}

		Menu m = GetMenuObject();

		if (m != null) {
			MenuItem mi1 = m.findItem(R.id.menu_fragment_cameradetail_item1);
			MenuItem mi2 = m.findItem(R.id.menu_fragment_cameradetail_item2);
			MenuItem mi3 = m.findItem(R.id.menu_fragment_cameradetail_item3);

			if (mi1 != null)
				mi1.setEnabled(isOnline);
			if (mi2 != null)
				mi2.setEnabled(isOnline);
			if (mi3 != null)
				mi3.setEnabled(isOnline);
		}
	}

	private Menu GetMenuObject() {
		return this.menu;
	}

	private boolean isFragmentPaused = false;

	@Override
	public void onPause() {
		// Set before super; the live URL callbacks check it.
		isFragmentPaused = true;
		super.onPause();
	}

	@Override
	public void onStop() {

		// The stream stops and broadcasts are unregistered on every stop, and the action bar title
		// goes back to the app name.
		if (player != null) {
			player.stopImmediately();
		}
		MainActivity.unregisterServiceBroadcastObserver(observerCamdetail);
		actionBar.setTitle(getResources().getString(R.string.app_name));

		super.onStop();
	}

	@Override
	public void onDestroy() {

		if (player != null) {
			// Releases the player for good; this instance does not play again after this.
			player.finalizePlayer();
		}

		super.onDestroy();
	}

	/* ============================================ */
	/* Secondary Classes */
	/* ============================================ */

	public interface OnAdvancedSettingOptionSelectListener {
		public void onCameraSettingSelected(String cuid);
	}

	/**
	 * Choosing an event records the pair in currentPlayingList for the landscape view, stops the
	 * player, clears the live menu state and sets event mode so a pending live answer cannot take
	 * over, then plays clip 0.
	 */
	private EventGridAdapter.OnEventVideoSelectListener mOnEventVideoSelectListener = new EventGridAdapter.OnEventVideoSelectListener() {

		@Override
		public void onVideoSelected(int position, View v, String timestampText, String eventId, String url1,
				String url2) {
			Logger.dlog(TAG, "mOnEventVideoSelectListener: " + eventId);

			currentPlayingList = new VideoType[] { new VideoType(url1, timestampText + " (1)"),
					new VideoType(url2, timestampText + " (2)") };

			player.stopImmediately();

			ToggleLiveMenuOption(false);
			isEventPlaybackMode = true;

			player.setEventVideoSourcesAndTitles(new String[] { url1, url2 },
					new String[] { timestampText + " (1)", timestampText + " (2)" });
			player.playEventVideo(0);
		}

		@Override
		public void onRequestDownload(String timestampText, String url1, String url2) {

			// Saves the two clips as Event-<timestamp>-1.mp4 and Event-<timestamp>-2.mp4.
			ShowDownloadDialog(new String[] { url1, url2},
					new String[] { "Event-" + timestampText + "-1.mp4", "Event-" + timestampText + "-2.mp4" });
		}

	};

	/**
	 * Static, so it is shared by all instances and survives recreation of the fragment; the cuid
	 * constructor clears it.
	 */
	private static VideoType[] currentPlayingList;

	/**
	 * A playback source: the URL and the title given to the player.
	 */
	private static class VideoType {
		public String url, title;

		public VideoType(String url, String title) {
			this.url = url;
			this.title = title;
		}

	}

	/* ============================================ */
	/* Service Broadcast in Device Profile */
	/* ============================================ */

	private boolean isFirstTimeEventSearched = false;

	private MainActivity.ServiceBroadcastObserver observerCamdetail = new MainActivity.ServiceBroadcastObserver() {

		@Override
		public void onReceived(int feed, Bundle data) {
			// Broadcasts for other cameras are ignored.
			if (data.containsKey("cuid") && data.getString("cuid").equals(config.cuid)) {
				switch (feed) {

				case PersistentService.SIGNAL_CAM_ONLINE:
					ToggleAccessibility(true);
					break;

				case PersistentService.SIGNAL_CAM_OFFLINE:
					ToggleAccessibility(false);
					break;

				case PersistentService.SIGNAL_CAM_UNBINDED:

					// if deleted, close the detail
					((CameraFragment) getParentFragment()).forceCloseCameraDetailFragment(data.getString("cuid"));
					break;

				case PersistentService.SIGNAL_EVENT_PIR:
				case PersistentService.SIGNAL_EVENT_AUDIO:
					// bvEvent is created together with tabHost in portrait, so it is null in a
					// landscape-only instance and no badge is set.
					if (bvEvent != null) {
						if (tabHost.getCurrentTab() != 1) {
							// Pre-increment, so the first event shows "1".
							bvEvent.setText(String.valueOf(++unreadEventCount));
							bvEvent.show();
						}
					}
					break;
				}
			}
		}
	};

	private View createIndicatorView(TabHost tabHost, Drawable icon) {
		final LayoutInflater inflater = getParentFragment().getActivity().getLayoutInflater();
		// The tab widget is passed only so the right LayoutParams type is created; addTab attaches
		// the view later.
		final View tabIndicator = inflater.inflate(R.layout.view_tabtag, tabHost.getTabWidget(), // tab widget is the parent
				false); // do not attach to the parent

		final LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) tabIndicator.getLayoutParams();
		lp.width = LinearLayout.LayoutParams.MATCH_PARENT;
		// Height 0 with weight 1 makes the indicators split the vertical tab widget evenly.
		lp.height = 0;
		lp.weight = 1.0f;
		tabIndicator.setLayoutParams(lp);

		final ImageView iconView = (ImageView) tabIndicator.findViewById(R.id.view_tabtag_icon);
		iconView.setImageDrawable(icon);
		return tabIndicator;
	}

	private void MakeToast(String s) {
		try {
			// Any exception, such as the fragment having no parent or activity by the time a
			// callback arrives, is swallowed and no toast is shown.
			Toast.makeText(getParentFragment().getActivity(), s, Toast.LENGTH_SHORT).show();
		} catch (Exception e) {
		}
	}

}
