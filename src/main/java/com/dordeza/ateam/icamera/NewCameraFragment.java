/*
 * Lists cameras that have joined but are not yet bound, and binds one when the user taps it. Each
 * row is a four-string array: serial number, serial number again, "offline", and a snapshot string
 * filled in later. The whole list is fetched through the service's user service on resume once it
 * reports ready, and again on SIGNAL_SERVICE_CONNECTED. Join and leave broadcasts add or remove
 * single rows in between. A successful bind sets a static flag that MainActivity checks to reload
 * the camera list page.
 */
package com.dordeza.ateam.icamera;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Toast;

import com.dordeza.ateam.icamera.adapters.CameraListAdapter;
import com.dordeza.ateam.icamera.utils.PersistentService;
import com.dordeza.ateam.icamerasdk4android.CameraManager;
import com.dordeza.ateam.icamerasdk4android.NewCamera;
import com.dordeza.ateam.icamerasdk4android.interfaces.RequestCallback;
import com.dordeza.ateam.icamerasdk4android.utils.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

public class NewCameraFragment extends Fragment{

	private String TAG = "NEWCAMERA-FRAGMENT";
	private View rootView;
	private ListView lv;
	private ImageView emptyView;
	private CameraListAdapter adapter;
	/**
	 * Set on a successful bind. MainActivity clears it and reloads the camera list when page 0 is
	 * selected.
	 */
	public static boolean isCameraFragmentInvalidated = false;
	
	/**
	 * Kept as a field because the bind callbacks dismiss it later.
	 */
	private ProgressDialog pdBinding;
	/**
	 * Replaced each time the binding dialog is built and read by its Bind button.
	 */
	private EditText etCamName;
	private Spinner spGroup, spTimezone;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		// the view is inflated once and reused afterwards
		if (this.rootView == null) {

			// attachToRoot is false because the pager attaches the returned view itself.
			this.rootView = inflater.inflate(R.layout.fragment_newcamera, container,false);
			
			lv = (ListView) this.rootView.findViewById(R.id.newcamera_listView1);
			emptyView = (ImageView) this.rootView.findViewById(R.id.newcamera_emptyView1);
			lv.setEmptyView(emptyView);

		}
		
		return this.rootView;
	}
	
	@Override
	public void onResume() {
		
		super.onResume();
		
		// Skips the fetch until the user service exists and is ready; the SIGNAL_SERVICE_CONNECTED
		// observer fetches it later instead.
		if (PersistentService.us != null && PersistentService.us.isInitReady())
			UpdateNewCameraListView();
		
		// Paired with the unregister in onStop, so the observer gets broadcasts only from resume
		// to stop.
		MainActivity.registerServiceBroadcastObserver(this.observerNewcam);
	}
	
	private void UpdateNewCameraListView() {

		// The success callback ignores its data and reads the new cameras from
		// PersistentService.cm.
		PersistentService.us.getNewCameras(new RequestCallback() {

			@Override
			public void onRequestSucceeded(Object data) {

				ArrayList<NewCamera> ncams = PersistentService.cm.getAllNewCameras();

				List<String[]> adapterData = new ArrayList<String[]>();

				for (int i = 0; i < ncams.size(); i++) {

					NewCamera ncam = ncams.get(i);
					// For serial "X" the row is {"X","X","offline",null}. A click reads slot 1,
					// and the snapshot callback fills slot 3.
					String[] ss = new String[4];
					ss[0] = ncam.getCameraConfiguraion().serialno;
					ss[1] = ncam.getCameraConfiguraion().serialno;
					ss[2] = "offline";
					
					adapterData.add(ss);
					
					// One snapshot request per camera. Its callback finds the row by serial number
					// in the adapter created below.
					LoadSnapshotForNewCamera(ncam);
				}

				// Each fetch builds a fresh adapter, replacing all earlier rows.
				adapter = new CameraListAdapter(NewCameraFragment.this.getActivity(), adapterData);
				adapter.setCameraListType(true);
				lv.setAdapter(adapter);
				lv.setOnItemClickListener(onItemClickListener);
			}

			@Override
			public void onRequestFailed(int errorCode, String reason) {

				Logger.dlog(TAG, "onResume: Failed to request new cameras!!");
			}
		});
	}
	
	private void LoadSnapshotForNewCamera(final NewCamera ncam) {

		ncam.getNewCameraSnapshot(new RequestCallback() {

			@Override
			public void onRequestSucceeded(Object data) {

				Logger.dlog(TAG, "LoadSnapshotForNewCamera " + ncam.getCameraConfiguraion().serialno + " success!");

				// Finds the row by serial number, stores the returned string in its snapshot slot,
				// and redraws the list.
				String[] temp = adapter.getItemByCUID(ncam.getCameraConfiguraion().serialno);
				temp[3] = (String) data;
				adapter.notifyDataSetChanged();

			}

			@Override
			public void onRequestFailed(int errorCode, String reason) {

				Logger.dlog(TAG, "LoadSnapshotForNewCamera " + ncam.getCameraConfiguraion().serialno + " failed: " + reason);
			}
		});
	}
	
	private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

			if (adapter != null)
			{
				// Slot 1 of the tapped row holds the serial number to bind.
				final String serialno = adapter.getItem(position)[1];
				PromptForNewCameraBinding(serialno);
			}
		}
	};
	
   /**
    * Asks for a name, a group and a time zone, then sends the bind request for the serial number.
    */
   private void PromptForNewCameraBinding(final String serialno){
        
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getResources().getString(R.string.dialog_binding_text_title));
        
        LayoutInflater inflater = getActivity().getLayoutInflater();
        final View view = inflater.inflate(R.layout.dialog_binding, null);
        
        etCamName = (EditText)view.findViewById(R.id.dialog_binding_editText1);
        spGroup = (Spinner)view.findViewById(R.id.dialog_binding_spinner1);
        spTimezone = (Spinner)view.findViewById(R.id.dialog_binding_spinner2);
        
        // Names are added in group order, so the spinner position indexes groups directly.
        final List<CameraManager.CameraGroup> groups = PersistentService.cm.getAllCameraGroupInfo();
        final List<String> groupNames = new ArrayList<String>();
        for(int i=0; i<groups.size(); i++){
            groupNames.add(groups.get(i).groupName);
        }
        
        spGroup.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_dropdown_item, groupNames));
        
        List<String> tzStrs = new ArrayList<String>();
        String[] tzIds = TimeZone.getAvailableIDs();
        for(int i=0; i<tzIds.length; i++)
            tzStrs.add(tzIds[i]);
        
        spTimezone.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_dropdown_item, tzStrs));
        // Preselects the device's own time zone id.
        spTimezone.setSelection(tzStrs.indexOf(TimeZone.getDefault().getID()));
        
        builder.setView(view);
        builder.setPositiveButton("Bind", new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int which) {
            	// Non-cancelable until the bind callback dismisses it.
            	pdBinding = new ProgressDialog(getActivity());
            	pdBinding.setCancelable(false);
            	pdBinding.setMessage(getResources().getString(R.string.inapp_loading_binding));
            	pdBinding.show();
            	
                // With no groups listed, the camera goes to the default group 0.
                PersistentService.us.bindNewCamera(serialno, etCamName.getText().toString(), groups.isEmpty() ? 0 : groups.get(spGroup.getSelectedItemPosition()).groupId, 
                        (String)spTimezone.getSelectedItem(), new RequestCallback() {
                    
                    @Override
                    public void onRequestSucceeded(Object data) {
                    	// Raises the flag for MainActivity; after success the dialog stays up
                    	// three more seconds before it is dismissed.
                    	isCameraFragmentInvalidated = true;
                    	new Handler().postDelayed(new Runnable() {
							
							@Override
							public void run() {
								pdBinding.dismiss();
							}
						}, 3000L);
                    }
                    
                    @Override
                    public void onRequestFailed(int errorCode, String reason) {
                        Logger.dlog(TAG, "PromptForNewCameraBinding: failed to bind: "+reason);
                        MakeToast("Unfortunately, cannot bind the iCamera!");
                        pdBinding.dismiss();
                    }
                });
            }
        });
        
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        
        builder.show();
    }
	
	private MainActivity.ServiceBroadcastObserver observerNewcam = new MainActivity.ServiceBroadcastObserver() {

		@Override
		public void onReceived(int feed, Bundle params) {

			switch (feed) {
				// Appends a row shaped like the fetched rows and starts loading its snapshot. The
				// join is ignored until a first fetch has created the adapter.
				case PersistentService.SIGNAL_NEWCAM_JOINED:
					if(adapter != null)
					{
						adapter.appendItem(new String[]{params.getString("serialno"), params.getString("serialno"), "offline", null});

						LoadSnapshotForNewCamera(PersistentService.cm.getNewCameraBySerialNo(params.getString("serialno")));
					}
					break;
				// Removes the row whose identifier is the departed serial number.
				case PersistentService.SIGNAL_NEWCAM_LEFT:
					if(adapter != null)
					{
						adapter.deleteItemByIdentifier(params.getString("serialno"));
					}
					break;
				// A reconnection refetches the whole list.
				case PersistentService.SIGNAL_SERVICE_CONNECTED:
					UpdateNewCameraListView();
					break;
				default:
					break;
			}
		}
	};
	
	@Override
	public void onStop() {

		// Unregistering here stops broadcasts from updating the list while the fragment is
		// stopped.
		MainActivity.unregisterServiceBroadcastObserver(this.observerNewcam);

		super.onStop();
	}

	
	/**
	 * Any exception from showing the toast is swallowed, so a failed-bind report cannot throw out
	 * of the callback.
	 */
	private void MakeToast(String msg) {
		try {
			Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
		} catch (Exception e) {

		}
	}
}
