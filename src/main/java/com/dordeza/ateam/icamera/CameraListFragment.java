/*
 * Shows bound cameras as a list filtered by a group spinner, with each row a String array of CUID,
 * name, status and snapshot URL held by a CameraListAdapter. The list is built only once
 * PersistentService is working and initialized, either straight away in onCreateView or later when
 * the service-connected broadcast arrives. Building loads groups and cameras, fills the adapter
 * for the selected group, then starts asynchronous status, profile and snapshot requests whose
 * callbacks patch single cells through updateAdapterData. Service broadcasts add, remove or redraw
 * rows; a null adapter means the list needs rebuilding and turns cell updates into no-ops.
 */
package com.dordeza.ateam.icamera;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;

import com.dordeza.ateam.icamera.adapters.CameraListAdapter;
import com.dordeza.ateam.icamera.utils.PersistentService;
import com.dordeza.ateam.icamerasdk4android.BindedCamera;
import com.dordeza.ateam.icamerasdk4android.CameraManager;
import com.dordeza.ateam.icamerasdk4android.interfaces.RequestCallback;
import com.dordeza.ateam.icamerasdk4android.utils.Configuration;
import com.dordeza.ateam.icamerasdk4android.utils.Logger;

import java.util.ArrayList;
import java.util.List;

public class CameraListFragment extends Fragment {
	
	private String TAG = "CAMERA-LIST-FRAGMENT";
	
	private View rootView;
	private ListView lv;
	private Spinner spGroup;
	private ImageView emptyView;
	
	private CameraListAdapter adapter;
	private OnCameraSelectedListener onCameraSelectedListener;
	
	private List<CameraManager.CameraGroup> groups;
	private List<BindedCamera> bcams;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Logger.dlog(TAG, "(((((((((((((((((((((((((((((((CAMLISTFRAG - onCreate)))))))))))))))))))))))))))))))");
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(false);
		// Registered here and unregistered in onDestroy, so broadcasts reach this fragment for its
		// whole lifetime, not only while its view is shown.
		MainActivity.registerServiceBroadcastObserver(observerCamlist);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Logger.dlog(TAG, "(((((((((((((((((((((((((((((((CAMLISTFRAG - onCreateView)))))))))))))))))))))))))))))))");
		// Returning the cached view keeps the list, spinner and adapter from being rebuilt when
		// the view is requested again.
		if (rootView != null) {
			return rootView;
		}
		rootView = inflater.inflate(R.layout.fragment_camera_list, container, false);
		lv = (ListView) rootView.findViewById(R.id.list_listView1);
		spGroup = (Spinner) rootView.findViewById(R.id.list_spinner1);
		
		// When the service is not ready yet, construction waits for SIGNAL_SERVICE_CONNECTED in
		// observerCamlist.
		if (PersistentService.isWorking && PersistentService.us.isInitReady()) {
			ConstructCameraListFragment();
		}
		
		return rootView;
	}
	
	@Override
	public void onResume() {
		Logger.dlog(TAG, "(((((((((((((((((((((((((((((((CAMLISTFRAG - onResume)))))))))))))))))))))))))))))))");
		super.onResume();
	}
	
	/**
	 * Order matters: preloading sets groups and clears the adapter so UpdateListView rebuilds, and
	 * status loading comes last so its callbacks find rows to patch.
	 */
	private void ConstructCameraListFragment() {
		PreloadGroupAndCameraInfo();
		UpdateListView();
		LoadAllCameraStatusAndProfile();
	}
	
	private void PreloadGroupAndCameraInfo() {
		groups = PersistentService.cm.getAllCameraGroupInfo();
		bcams = PersistentService.cm.getAllBindedCameras();
		
		List<String> groupStrs = new ArrayList<String>();
		for (int i=0; i<groups.size(); i++) {
			groupStrs.add(groups.get(i).groupName);
		}
		
		// Spinner positions match indices in groups because groupStrs is filled in the same order,
		// which lets selectedGroupIndex index groups directly.
		ArrayAdapter<String> spAdapter =
				new ArrayAdapter<String>(
						getActivity(), 
						android.R.layout.simple_spinner_dropdown_item,
						android.R.id.text1,
						groupStrs);
		spGroup.setAdapter(spAdapter);
		spGroup.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int newlySelectedGroup, long id) {
				// selectedGroupIndex starts at 0, so the spinner's first selection of position 0
				// does not rebuild the list a second time.
				if (newlySelectedGroup != selectedGroupIndex) {
					Logger.dlog(TAG, "onCreateView: *********** Spinner item selected " + newlySelectedGroup);
					// Clearing the adapter is what makes UpdateListView rebuild for the new group.
					adapter = null;
					selectedGroupIndex = newlySelectedGroup;
					UpdateListView();
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		
		emptyView = (ImageView) rootView.findViewById(R.id.list_emptyView1);
		lv.setEmptyView(emptyView);
		
		// Forces the next UpdateListView to rebuild even if an adapter survives from an earlier
		// construction.
		adapter = null;
	}
	
	/**
	 * Does nothing while an adapter exists. For example, a group of three cameras with one
	 * unbinding and one online yields two rows and one snapshot request.
	 */
	private void UpdateListView() {
		if (adapter == null) {
			List<String[]> data = new ArrayList<String[]>();
			
			ArrayList<BindedCamera> groupBcams =
					PersistentService.cm.getBindedCamerasFromGroup(groups.get(selectedGroupIndex).groupId);
			for (int i=0; i<groupBcams.size(); i++) {
				Configuration.Camera config = groupBcams.get(i).getCameraConfiguraion();
				if (!config.isUnbinding) {
					// CUID, camera name, status, snapshot URL
					String[] ss = new String[]{
							config.cuid, config.name, config.isOnline? "online" : "offline", null
					};
					data.add(ss);
				}
			}
			
			// Takes the activity from the parent fragment, so this fragment must be nested inside
			// another fragment.
			adapter = new CameraListAdapter(getParentFragment().getActivity(), data);
			
			lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// Column 0 holds the CUID; unread events are reset before the redraw, and the
					// listener must be set before any click arrives.
					String cuid = adapter.getItem(position)[0];
					PersistentService.resetUnreadEvents(cuid);
					adapter.notifyDataSetChanged();
					onCameraSelectedListener.onCameraSelected(cuid);
				}
			});
			
			lv.setAdapter(adapter);
			
			// Snapshots are requested only after setAdapter, because LoadSnapshotFor returns early
			// unless the adapter has a row for the CUID.
			for (int i=0; i<groupBcams.size(); i++) {
				BindedCamera bcam = groupBcams.get(i);
				if (bcam.getCameraConfiguraion().isOnline) {
					LoadSnapshotFor(bcam);
				}
			}
		}
	}
	
	private void LoadAllCameraStatusAndProfile() {
		// Covers all bound cameras, not just the selected group; updates for cameras without a row
		// are dropped by updateAdapterData.
		for (final BindedCamera bcam : bcams) {
			LoadStatusAndProfileFor(bcam);
		}
	}
	
	private void LoadStatusAndProfileFor(final BindedCamera bcam) {
		final String cuid = bcam.getCameraConfiguraion().cuid;
		// The success callbacks read the refreshed configuration from bcam instead of the
		// response; an online status also triggers a snapshot request.
		bcam.getCameraStatus(new RequestCallback() {
			@Override
			public void onRequestSucceeded(Object response) {
				Configuration.Camera config = bcam.getCameraConfiguraion();
				updateAdapterData(cuid, 2, config.isOnline? "online" : "offline");
				if (config.isOnline) {
					LoadSnapshotFor(bcam);
				}
			}

			@Override
			public void onRequestFailed(int reasonCode, String reason) {
				Logger.dlog(TAG, "LoadCameraStatusAndProfile: getCameraStatus failed.");
			}
		});
		bcam.getCameraProfile(new RequestCallback() {
			@Override
			public void onRequestSucceeded(Object response) {
				Configuration.Camera config = bcam.getCameraConfiguraion();
				updateAdapterData(cuid, 1, config.name);
			}

			@Override
			public void onRequestFailed(int reasonCode, String reason) {
				Logger.dlog(TAG, "LoadCameraStatusAndProfile: getCameraProfile failed.");
			}
		});
		// Only a failure here is acted on, by logging; the success result is not used by this
		// list.
		bcam.getCameraFileServer(new RequestCallback() {
			@Override
			public void onRequestSucceeded(Object response) {
				return;
			}

			@Override
			public void onRequestFailed(int reasonCode, String reason) {
				Logger.dlog(TAG, "LoadCameraStatusAndProfile: getCameraFileServer failed: " + reason);
			}
		});
	}
	
	private void LoadSnapshotFor(final BindedCamera bcam) {
		final String cuid = bcam.getCameraConfiguraion().cuid;
		
		if (adapter == null || adapter.getItemByCUID(cuid) == null) {
			return;
		}
		bcam.getCameraSnapshotURL(new RequestCallback() {
			@Override
			public void onRequestSucceeded(Object response) {
				// The response is treated as the snapshot URL and stored in column 3.
				updateAdapterData(cuid, 3, (String) response);
			}

			@Override
			public void onRequestFailed(int reasonCode, String reason) {
				Logger.dlog(TAG, "LoadSnapshotFor " + cuid + " failed: " + reason);
			}
		});
	}
	
	/**
	 * index selects the column: 0 CUID, 1 name, 2 status, 3 snapshot URL. The row array is changed
	 * in place, so updateAdapterData(cuid, 2, "offline") rewrites that row's status cell and
	 * redraws; an unknown CUID is ignored.
	 */
	public void updateAdapterData(String cuid, int index, String newdata) {
		if (adapter == null) {
			return;
		}
		String[] temp = adapter.getItemByCUID(cuid);
		if (temp != null) {
			temp[index] = newdata;
			adapter.notifyDataSetChanged();
		}
	}
	
	public void toggleCameraOnOff(boolean isOnline, String cuid) {
		updateAdapterData(cuid, 2, isOnline? "online" : "offline");
	}
	
	/**
	 * Rebuilds the rows for the selected group from the current camera data.
	 */
	public void quickUpdateListView() {
		adapter = null;
		UpdateListView();
	}
	
	private MainActivity.ServiceBroadcastObserver observerCamlist = new MainActivity.ServiceBroadcastObserver() {
		
		@Override
		public void onReceived(int feed, Bundle params) {
			// Read for every feed, so it is null for feeds whose bundle has no "cuid".
			final String cuid = params.getString("cuid");
			
			switch (feed) {
			case PersistentService.SIGNAL_SERVICE_CONNECTED:
				ConstructCameraListFragment();
				break;
			case PersistentService.SIGNAL_CAM_UNBINDED:
				if (adapter != null) {
					adapter.deleteItemByIdentifier(cuid);
				}
				break;
			case PersistentService.SIGNAL_NEWCAM_BINDED:
				final BindedCamera bc = PersistentService.cm.getBindedCameraByCUID(cuid);
				if (adapter != null) {
					// The new row shows no name or snapshot and "offline" until the status and
					// profile requests, delayed by 3000 ms, fill it in.
					adapter.appendItem(new String[]{ cuid, null, "offline", null });
				}
				new Handler().postDelayed(new Runnable() {
					
					@Override
					public void run() {
						LoadStatusAndProfileFor(bc);
					}
				}, 3000);
				break;
			case PersistentService.SIGNAL_CAM_ONLINE:
				LoadStatusAndProfileFor(PersistentService.cm.getBindedCameraByCUID(cuid));
				break;
			case PersistentService.SIGNAL_CAM_OFFLINE:
				// Going offline also clears the snapshot URL cell.
				updateAdapterData(cuid, 2, "offline");
				updateAdapterData(cuid, 3, null);
				break;
			// PIR and audio events change no row data here; they only redraw the list.
			case PersistentService.SIGNAL_EVENT_PIR:
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				break;
			case PersistentService.SIGNAL_EVENT_AUDIO:
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				break;
			}
		}
	};
	
	// ************************************************************************
	// * Select group of cameras
	
	private int selectedGroupIndex;
	
	public interface OnCameraSelectedListener {
		public void onCameraSelected(String cuid);
	}
	
	public void setOnCameraSelectedListener(OnCameraSelectedListener listener) {
		this.onCameraSelectedListener = listener;
	}
	
	@Override
	public void onPause() {
		Logger.dlog(TAG, "(((((((((((((((((((((((((((((((CAMLISTFRAG - onPause)))))))))))))))))))))))))))))))");
		super.onPause();
	}
	
	@Override
	public void onStop() {
		Logger.dlog(TAG, "(((((((((((((((((((((((((((((((CAMLISTFRAG - onStop)))))))))))))))))))))))))))))))");
		super.onStop();
	}

	@Override
	public void onDestroy() {
		Logger.dlog(TAG, "(((((((((((((((((((((((((((((((CAMLISTFRAG - onDestroy)))))))))))))))))))))))))))))))");
		// Pairs with the registration in onCreate.
		MainActivity.unregisterServiceBroadcastObserver(observerCamlist);
		super.onDestroy();
	}
}
