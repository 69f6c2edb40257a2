/*
 * Shows and edits the settings of one bound camera as a preference screen nested inside a parent
 * CameraFragment. onCreate resolves the camera from its CUID and binds the preferences. onResume
 * fills the summaries, asks the camera for its resolution and alarm states, and attaches the
 * change listeners. Name, group and time zone are edited through dialogs that resend the whole
 * profile with one value changed, while resolution and alarm switches are sent as soon as they
 * change. Successful edits update the summary and tell the parent, and a broadcast observer closes
 * the screen when this camera is unbound.
 */
package com.dordeza.ateam.icamera;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.preference.SwitchPreference;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.dordeza.ateam.icamera.utils.PersistentService;
import com.dordeza.ateam.icamerasdk4android.BindedCamera;
import com.dordeza.ateam.icamerasdk4android.CameraManager;
import com.dordeza.ateam.icamerasdk4android.interfaces.AlarmEventSyncListener;
import com.dordeza.ateam.icamerasdk4android.interfaces.RequestCallback;
import com.dordeza.ateam.icamerasdk4android.utils.Configuration;
import com.dordeza.ateam.icamerasdk4android.utils.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONObject;

public class CameraSettingFragment extends PreferenceFragment {
	private String TAG = "CAMERA-SETTING-FRAGMENT";
	
	/** Preference contents */
	private Preference prefName;
	private Preference prefGroup;
	private Preference prefTimezone;
	private ListPreference prefResolutions;
	private SwitchPreference prefPIR;
	private SwitchPreference prefAudio;
	private Preference prefUpgrade;
	private Preference prefUnbind;
	/** ********* */
	
	/** Root Activity. */
	private Context rootContext;
	
	/** Preference mgr. */
	private PreferenceManager prefManager;
	
	/** Root view. */
	private View rootView;
	
	/** Dialog contents */
	private EditText etChangeName;
	/**
	 * Kept in fields because the OK handlers and their request callbacks read the current text or
	 * selection after the dialog has been shown.
	 */
	private Spinner spTimezone;
	private Spinner spGroup;
	/** ********* */
	
	/** In terms of cam & config. */
	private BindedCamera cam;
	/**
	 * Both are set from the CUID, in the constructor or after recreation in onCreate; every
	 * handler below reads the profile values it resends from config.
	 */
	private Configuration.Camera config;
	
	
	/** Used when the system recreates this fragment; the CUID then comes from its arguments. */
	public CameraSettingFragment() {
	}
	
	/** Constructor. */
	public CameraSettingFragment(String cuid) {
		cam = PersistentService.cm.getBindedCameraByCUID(cuid);
		config = cam.getCameraConfiguraion();
		// The CUID also goes into the arguments, so a fragment recreated through the empty
		// constructor can look the camera up again in onCreate.
		Bundle args = new Bundle();
		args.putString("cuid", cuid);
		setArguments(args);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// cam is still null here when the no-argument constructor was used, so the camera and its
		// configuration are resolved again from the saved CUID.
		if (cam == null) {
			cam = PersistentService.cm.getBindedCameraByCUID(getArguments().getString("cuid"));
			config = cam.getCameraConfiguraion();
		}
		
		setHasOptionsMenu(false);
		// The context is taken from the parent fragment's activity, so this fragment has to be
		// hosted as a child fragment; every dialog below is built on this context.
		rootContext = getParentFragment().getActivity();
		addPreferencesFromResource(R.xml.preference_camera_setting);
		prefName = findPreference("advsetting_name");
		prefGroup = findPreference("advsetting_group");
		prefTimezone = findPreference("advsetting_timezone");
		prefResolutions = (ListPreference)findPreference("advsetting_resolutions");
		prefPIR = (SwitchPreference)findPreference("advsetting_pir");
		prefAudio = (SwitchPreference)findPreference("advsetting_audio");
		prefUpgrade = findPreference("advsetting_upgrade");
		// Upgrade and unbind start out disabled.
		prefUpgrade.setEnabled(false);
		prefUnbind = findPreference("advsetting_unbind");
		prefUnbind.setEnabled(false);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Paired with the unregister in onStop, so the observer only receives feeds while the
		// screen is between resume and stop.
		MainActivity.registerServiceBroadcastObserver(observerCamsetting);
		
		getParentFragment().getActivity().getActionBar().setTitle(cam.getCameraConfiguraion().name);
		
		/** String contents */
		prefName.setSummary(config.name);
		prefGroup.setSummary(PersistentService.cm.getCameraGroupName(config.groupId));
		prefTimezone.setSummary(config.timezone);
		prefUpgrade.setSummary(config.newVersionAvailable ? "New firmware: " + config.filename : "No need to upgrade.");
		// The reply is a JSONObject whose width picks the label; a missing width (optInt gives 0)
		// or any other width leaves the summary unchanged.
		cam.getAVCResolution(new RequestCallback() {
			@Override
			public void onRequestSucceeded(Object data) {
				int width = ((JSONObject)data).optInt("width");
				if(width == 320) {
					prefResolutions.setSummary("QVGA (320x240)");
				} else if(width == 640){
					prefResolutions.setSummary("VGA (640x480)");
				} else if(width == 1280){
					prefResolutions.setSummary("HD (1280x720)");
				}
			}
			@Override
			public void onRequestFailed(int errorCode, String reason) {
				
			}
		});
		// optBoolean gives false when enabled is absent, so such a reply shows the switch as off.
		cam.getAlarmEventPIRStatus(new RequestCallback() {
			@Override
			public void onRequestSucceeded(Object data) {
				SwitchPreference sp = (SwitchPreference)findPreference("advsetting_pir");
				sp.setChecked(((JSONObject)data).optBoolean("enabled"));
			}
			@Override
			public void onRequestFailed(int errorCode, String reason) {

			}
		});
		cam.getAlarmEventAudioStatus(new RequestCallback() {
			@Override
			public void onRequestSucceeded(Object data) {
				SwitchPreference sp = (SwitchPreference)findPreference("advsetting_audio");
				sp.setChecked(((JSONObject)data).optBoolean("enabled"));
			}
			@Override
			public void onRequestFailed(int errorCode, String reason) {
			}
		});
		/** ********* */
		
		prefResolutions.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// The entry value is a height as a string, for example "480", which
				// CommitChangeResolution turns into a 640x480 request.
				CommitChangeResolution(Integer.parseInt((String)newValue));
				// Returning true stores the new value at once, before the camera has answered.
				return true;
			}
		});
		
		prefPIR.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					// Returning true lets the switch flip immediately; CommitAlarmEventToggle sets
					// it back if the request fails.
					CommitAlarmEventToggle(preference, (Boolean)newValue);
					return true;
				}
		});
		
		prefAudio.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				CommitAlarmEventToggle(preference, (Boolean)newValue);
				return true;
			}
		});
		
		// Keeps both switches in step with toggles reported by the camera itself. The listener is
		// cleared again in onDestroy.
		cam.setAlarmEventSyncListener(new AlarmEventSyncListener() {
			@Override
			public void onPIRToggled(boolean isEnabled) {
				SwitchPreference sp = (SwitchPreference)findPreference("advsetting_pir");
				sp.setChecked(isEnabled);
			}

			@Override
			public void onAudioToggled(boolean isEnabled) {
				SwitchPreference sp = (SwitchPreference)findPreference("advsetting_audio");
				sp.setChecked(isEnabled);
			}
		});
	}
	
	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
		// Only name, group, time zone and upgrade open dialogs. All other keys fall through to the
		// default handling after the switch.
		switch (preference.getKey()) {
			case "advsetting_name":
				PromptChangeName();
				break;
			case "advsetting_group":
				PromptChangeGroup();
				break;
			case "advsetting_timezone":
				PromptChangeTimezone();
				break;
			case "advsetting_resolution":
				break;
			case "advsetting_pir":
				break;
			case "advsetting_audio":
				break;
			case "advsetting_upgrade":
				PromptCameraUpgrade();
				break;
			case "advsetting_unbind":
				break;
			default:
				break;
		}
		
		return super.onPreferenceTreeClick(preferenceScreen, preference);
	}

	/**
	 * Each profile call passes name, time zone and group together, so this dialog sends the typed
	 * name along with the stored time zone and group.
	 */
	private void PromptChangeName() {
		AlertDialog.Builder dialogbuilder = new AlertDialog.Builder(rootContext);
		dialogbuilder.setTitle("Change iCamera's name");
		
		etChangeName = new EditText(rootContext);
		etChangeName.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    	etChangeName.setText(config.name);
    	etChangeName.setSingleLine(true);
    	dialogbuilder.setView(etChangeName);
    	
    	dialogbuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
        	@Override
        	public void onClick(DialogInterface dialog, int which)	{
    			cam.setCameraProfile(
    				etChangeName.getText().toString(),
    				config.timezone,
    				config.groupId,
    				new RequestCallback() {
						@Override
						public void onRequestSucceeded(Object data) {
							// On success the summary shows the new name and the parent refreshes
							// its list. getParentFragment must be a CameraFragment, or the cast
							// throws.
							Logger.dlog(TAG, "PromptChangeName success~");
							prefName.setSummary(etChangeName.getText().toString());
							((CameraFragment)getParentFragment()).quickRefreshCameraList();
						}

						@Override
						public void onRequestFailed(int errorCode, String reason) {
							Logger.dlog(TAG, "PromptChangeName: " + reason);
						}
    				}
    			);
    		}
    	});
    	
    	dialogbuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
    		public void onClick(DialogInterface dialog, int which)	{	
    			dialog.dismiss();
    		}
    	});
    	
    	dialogbuilder.show();
	}
	
	private void PromptChangeGroup() {
		AlertDialog.Builder dialogbuilder = new AlertDialog.Builder(rootContext);
		dialogbuilder.setTitle("Change iCamera's group");
		
		spGroup = new Spinner(rootContext);
		// Names are copied in list order, so one spinner position indexes both groups and
		// groupNames. Nothing is preselected, so the spinner starts at position 0.
		final List<CameraManager.CameraGroup> groups = PersistentService.cm.getAllCameraGroupInfo();
		final List<String> groupNames = new ArrayList<String>();
		for(int i = 0; i < groups.size(); i++) {
			groupNames.add(groups.get(i).groupName);
		}
		spGroup.setAdapter(new ArrayAdapter<String>(getActivity(),
			android.R.layout.simple_spinner_dropdown_item, groupNames));
    	dialogbuilder.setView(spGroup);
    	
    	dialogbuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
        	@Override
        	public void onClick(DialogInterface dialog, int which)	{
        		// Captured before the request so that the success path can take the camera out of
        		// the group it was in.
        		final long previousGroupId = config.groupId;
        		cam.setCameraProfile(config.name,
    				config.timezone,
    				groups.get(spGroup.getSelectedItemPosition()).groupId,
    				new RequestCallback() {
						@Override
						public void onRequestSucceeded(Object data) {
							Logger.dlog(TAG, "PromptChangeGroup success~");
							prefGroup.setSummary(groupNames.get(spGroup.getSelectedItemPosition()));
							// The rebuilt list reads the camera's group from the camera manager.
							PersistentService.cm.removeBindedCameraFromGroup(config.cuid, previousGroupId);
							PersistentService.cm.addBindedCameraIntoGroup(cam, config.groupId);
							((CameraFragment)getParentFragment()).invalidateCameraListContent();
						}
	
						@Override
						public void onRequestFailed(int errorCode, String reason) {
							Logger.dlog(TAG, "PromptChangeGroup: " + reason);
						}
					}
				);
    		}
    	});
    	
    	dialogbuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
    		public void onClick(DialogInterface dialog, int which)	{	
    			dialog.dismiss();
    		}
    	});
    	
    	dialogbuilder.show();
	}
	
	private void PromptChangeTimezone() {
		AlertDialog.Builder dialogbuilder = new AlertDialog.Builder(rootContext);
		dialogbuilder.setTitle("Change iCamera's time zone");
		
		spTimezone = new Spinner(rootContext);
    	// tzNames mirrors tzs index for index, so the selected position picks the ID straight out
    	// of tzs.
    	final String[] tzs = TimeZone.getAvailableIDs();
    	final List<String> tzNames = new ArrayList<String>();
    	for(int i = 0; i < tzs.length; i++) {
    		tzNames.add(tzs[i]);
    	}
    	spTimezone.setAdapter(new ArrayAdapter<String>(getActivity(),
    		android.R.layout.simple_spinner_dropdown_item, tzNames));
    	// The spinner starts on the phone's own zone, not on the zone stored for the camera.
    	spTimezone.setSelection(tzNames.indexOf(TimeZone.getDefault().getID()));
    	dialogbuilder.setView(spTimezone);
    	
    	dialogbuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
        	@Override
        	public void onClick(DialogInterface dialog, int which)	{
    			cam.setCameraProfile(config.name,
    				tzs[spTimezone.getSelectedItemPosition()],
    				config.groupId,
    				new RequestCallback() {
						@Override
						public void onRequestSucceeded(Object data) {
							Logger.dlog(TAG, "PromptChangeTimezone success~");
							prefTimezone.setSummary(tzs[spTimezone.getSelectedItemPosition()]);
							((CameraFragment)getParentFragment()).quickRefreshCameraList();
						}
	
						@Override
						public void onRequestFailed(int errorCode, String reason) {
							Logger.dlog(TAG, "PromptChangeTimezone: " + reason);
						}
					}
				);
    		}
    	});
    	
    	dialogbuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
    		public void onClick(DialogInterface dialog, int which)	{	
    			dialog.dismiss();
    		}
    	});
    	
    	dialogbuilder.show();
	}
	
	/**
	 * Maps the chosen height to a width: 240 to 320, 480 to 640 and 720 to 1280. Any other height
	 * keeps width at 0 and is sent that way.
	 */
	private void CommitChangeResolution(final int height) {
		int width=0;
		if(height==240) {
			width = 320;
		} else if(height==480){
			width = 640;
		} else if(height==720){
			width = 1280;
		}
		
		cam.setAVCResolution(width, height, new RequestCallback() {
			@Override
			public void onRequestSucceeded(Object data) {
				Logger.dlog(TAG, "CommitChangeResolution success!");
				// The raw entry value is set first. A known height then replaces it with a
				// readable label, for example 480 becomes VGA (640x480).
				prefResolutions.setSummary(prefResolutions.getValue());
				if(height == 240) {
					prefResolutions.setSummary("QVGA (320x240)");
				} else if(height == 480){
					prefResolutions.setSummary("VGA (640x480)");
				} else if(height == 720){
					prefResolutions.setSummary("HD (1280x720)");
				}
			}

			@Override
			public void onRequestFailed(int errorCode, String reason) {
				Logger.dlog(TAG, "CommitChangeResolution: " + reason);
			}
		});
	}
	
	/**
	 * The key decides the command: advsetting_pir goes to the PIR call and any other key goes to
	 * the audio call. On failure the switch is set back, because the change listener has already
	 * accepted the new state.
	 */
	private void CommitAlarmEventToggle(final Preference pref, final boolean isEnabled) {
		
		if(pref.getKey().equals("advsetting_pir")){
			cam.enableAlarmEventPIR(isEnabled, new RequestCallback() {
				@Override
				public void onRequestSucceeded(Object data) {
					Logger.dlog(TAG, "CommitAlarmEventToggle (PIR) success!");
				}
				@Override
				public void onRequestFailed(int errorCode, String reason) {
					Logger.dlog(TAG, "CommitAlarmEventToggle (PIR): " + reason);
					((SwitchPreference)pref).setChecked(!isEnabled);
				}
			});
		} else { // Alarm Event Audio
			cam.enableAlarmEventAudio(isEnabled, new RequestCallback() {
				@Override
				public void onRequestSucceeded(Object data) {
					Logger.dlog(TAG, "CommitAlarmEventToggle (Audio) success!");
				}
				@Override
				public void onRequestFailed(int errorCode, String reason) {
					Logger.dlog(TAG, "CommitAlarmEventToggle (Audio): " + reason);
					((SwitchPreference)pref).setChecked(!isEnabled);
				}
			});
		}
	}
	
	/**
	 * Warns before upgrading. Upgrade sends the CUID and the firmware file name from config;
	 * Cancel runs an empty handler and the dialog simply closes.
	 */
	private void PromptCameraUpgrade() {
		AlertDialog.Builder dialogbuilder = new AlertDialog.Builder(rootContext);
    	dialogbuilder.setTitle("Firmware Upgrade");
    	dialogbuilder.setMessage("In the mean time of upgrading, DO NOT power off or disconnect the Internet of your iCamera!");
    	
    	dialogbuilder.setPositiveButton("Upgrade", new DialogInterface.OnClickListener() {
        	@Override
        	public void onClick(DialogInterface dialog, int which)	{
        		PersistentService.us.upgradeCamera(config.cuid, config.filename, new RequestCallback() {								
					@Override
					public void onRequestSucceeded(Object data) {
        				Logger.dlog(TAG, "PromptCameraUpgrade success!");
    					((CameraFragment)getParentFragment()).quickRefreshCameraList();
					}

					@Override
					public void onRequestFailed(int errorCode, String reason) {
						Logger.dlog(TAG, "PromptCameraUpgrade: " + reason);
						Toast.makeText(rootContext.getApplicationContext(), "Unable to upgrade for now.", Toast.LENGTH_SHORT).show();
					}
				});
    		}
    	});
    	
    	dialogbuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
    		public void onClick(DialogInterface dialog, int which) {

    		}
    	});
    	
    	dialogbuilder.show();
	}
	
	private MainActivity.ServiceBroadcastObserver observerCamsetting = new MainActivity.ServiceBroadcastObserver() {	
		@Override
		public void onReceived(int feed, Bundle params) {
			// Feeds with no cuid, or with the cuid of another camera, are ignored.
			if(!params.containsKey("cuid") || !params.getString("cuid").equals(config.cuid)) return;
			
			switch (feed) {
				// When this camera is unbound, the parent closes this detail screen.
				case PersistentService.SIGNAL_CAM_UNBINDED:
					((CameraFragment)getParentFragment()).forceCloseCameraDetailFragment(params.getString("cuid"));
					break;
				default:
					break;
			}
		}
	};

	@Override
	public void onStop() {
		// Undoes the registration made in onResume.
		MainActivity.unregisterServiceBroadcastObserver(observerCamsetting);
		super.onStop();
	}
	
	@Override
	public void onDestroy() {
		// The camera's toggles no longer reach this fragment once it is gone.
		cam.setAlarmEventSyncListener(null);
		super.onDestroy();
	}
}
