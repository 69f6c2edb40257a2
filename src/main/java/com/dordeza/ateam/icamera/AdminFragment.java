/*
 * Shows the camera groups in a list with an add button in its header and edit and delete actions
 * on each row. Each action opens a dialog and, on OK, sends an asynchronous request to the user
 * service. The list is built either in onResume when the service is already ready, or when the
 * observer registered there gets the service-connected signal. The observer is unregistered in
 * onStop. After any successful change the list is rebuilt from the camera manager and the public
 * static isCameraFragmentInvalidated flag is set.
 */
package com.dordeza.ateam.icamera;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.dordeza.ateam.icamera.adapters.GroupListAdapter;
import com.dordeza.ateam.icamera.utils.PersistentService;
import com.dordeza.ateam.icamerasdk4android.CameraManager;
import com.dordeza.ateam.icamerasdk4android.interfaces.RequestCallback;
import com.dordeza.ateam.icamerasdk4android.utils.Logger;

import java.util.ArrayList;
import java.util.List;

public class AdminFragment extends Fragment {
	private GroupListAdapter adapter;
	private ListView lvGroups;
	/**
	 * One entry per group as {groupName, groupId as a decimal string}, rebuilt from scratch on
	 * every refresh.
	 */
	private List<String[]> dataset;
	private List<CameraManager.CameraGroup> groups;
	private String TAG = "ADMIN-FRAGMENT";
	/**
	 * Set to true after every successful add, rename or delete; nothing in this class sets it back
	 * to false.
	 */
	public static boolean isCameraFragmentInvalidated = false;
	
	private View rootView;

	/**
	 * Covers the case where the fragment resumes before the service is ready: the list is then
	 * built when the connected signal arrives.
	 */
	private MainActivity.ServiceBroadcastObserver observerAdmin = new MainActivity.ServiceBroadcastObserver() {
		@Override
		public void onReceived(int feed, Bundle params) {
			switch (feed) {
			case PersistentService.SIGNAL_SERVICE_CONNECTED:
				// The user service has finished initializing
				Logger.dlog(TAG, "UserService notifies ready!");
				InitializeGroupListView();
				break;
			default:
				break;
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The retained instance is kept across activity recreation; its view is not (see
		// onDestroyView).
		setRetainInstance(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The view is inflated again after onDestroyView; onResume then adds the header and
		// adapter to the new list.
		if (rootView != null) {
			return rootView;
		}
		rootView = inflater.inflate(R.layout.fragment_admin, container, false);
		// Only reached when a fresh view is inflated, so lvGroups always refers to the list in the
		// current view.
		lvGroups = (ListView) rootView.findViewById(R.id.admin_listView1);
		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Both the service object and its init flag are needed; if either is missing, the list
		// waits for the observer's signal.
		if (PersistentService.us != null && PersistentService.us.isInitReady()) {
			InitializeGroupListView();
		}
		// Paired with the unregister in onStop, so the observer is only active between resume and
		// stop.
		MainActivity.registerServiceBroadcastObserver(observerAdmin);
	}

	/**
	 * Reads all groups from the camera manager, turns each into a row and installs a new adapter
	 * each time. For example, groups ("Home", 3) and ("Office", 7) give the rows {"Home","3"} and
	 * {"Office","7"} below the header.
	 */
	private void InitializeGroupListView() {
		groups = PersistentService.cm.getAllCameraGroupInfo();

		// addHeaderView adds another header on every call, so it is only done while the current
		// ListView has none; a re-inflated list starts again at zero.
		if (lvGroups.getHeaderViewsCount() == 0) {
			View headerView = getActivity().getLayoutInflater().inflate(
					R.layout.header_grouplist, null);
			Button btAddGroup = (Button) headerView
					.findViewById(R.id.header_grouplist_button1);
			btAddGroup.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					PromptAddGroup();
				}
			});

			lvGroups.addHeaderView(headerView);
		}

		dataset = new ArrayList<String[]>();

		for (int i = 0; i < groups.size(); i++) {
			dataset.add(new String[] {
					groups.get(i).groupName,
					String.valueOf(groups.get(i).groupId) });
		}

		// A new adapter replaces the old one rather than updating it, so the rows always match the
		// latest data from the manager.
		adapter = new GroupListAdapter(getActivity(), dataset);
		// Row actions report the group's id (and its current name for edit) and are routed to the
		// matching dialog.
		adapter.setOnActionSelectListener(new GroupListAdapter.OnActionSelectListener() {
			@Override
			public void onEditSelected(long groupId, String groupName) {
				PromptEditGroup(groupId, groupName);
			}

			@Override
			public void onDeleteSelected(long groupId) {
				PromptDeleteGroup(groupId);
			}
		});
		lvGroups.setAdapter(adapter);
	}

	/**
	 * Builds a dialog holding a single text field. OK sends the text exactly as typed, including
	 * an empty string, and Cancel only dismisses.
	 */
	private void PromptAddGroup() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		LinearLayout layout = new LinearLayout(getActivity());
		final EditText etGroupName = new EditText(getActivity());

		etGroupName.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));

		etGroupName.setHint("(New group's name)");
		layout.setOrientation(LinearLayout.HORIZONTAL);
		layout.addView(etGroupName);
		builder.setView(layout);

		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The result arrives through the callback. On failure the reason is only logged,
				// and the user sees nothing.
				PersistentService.us.addGroup(etGroupName.getText().toString(), new RequestCallback() {
					@Override
					public void onRequestSucceeded(Object data) {
						InitializeGroupListView();
						isCameraFragmentInvalidated = true;
					}

					@Override
					public void onRequestFailed(int errorCode, String reason) {
						Logger.dlog(TAG, "PromptAddGroup: addGroup failed: " + reason);
					}
				});
			}
		});
		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.show();
	}

	/**
	 * Same dialog as for adding a group, but prefilled with the current name so it can be edited
	 * in place.
	 */
	private void PromptEditGroup(final long groupId, final String groupName) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		LinearLayout layout = new LinearLayout(getActivity());
		final EditText etGroupName = new EditText(getActivity());
		etGroupName.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));

		etGroupName.setText(groupName);
		layout.setOrientation(LinearLayout.HORIZONTAL);
		layout.addView(etGroupName);
		builder.setView(layout);

		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				PersistentService.us.renameGroup(groupId,
						etGroupName.getText().toString(), 
						new RequestCallback() {
							@Override
							public void onRequestSucceeded(Object data) {
								InitializeGroupListView();
								isCameraFragmentInvalidated = true;
							}

							@Override
							public void onRequestFailed(int errorCode, String reason) {
								Logger.dlog(TAG, "PromptEditGroup: renameGroup failed: " + reason);
							}
						});
			}
		});
		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.show();
	}

	/**
	 * The group name in the message is read from the camera manager when the dialog is built, not
	 * when OK is pressed.
	 */
	private void PromptDeleteGroup(final long groupId) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage("Are you sure you want to delete group "
				+ PersistentService.cm.getCameraGroupName(groupId)
				+ "? All your iCameras in this group will be moved to default group after this action.");
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				PersistentService.us.deleteGroup(groupId, 
						new RequestCallback() {
							@Override
							public void onRequestSucceeded(Object data) {
								InitializeGroupListView();
								isCameraFragmentInvalidated = true;
							}
							
							@Override
							public void onRequestFailed(int errorCode, String reason) {
								Logger.dlog(TAG, "PromptDeleteGroup: deleteGroup failed: " + reason);
							}
						});
			}
		});
		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.show();
	}

	@Override
	public void onStop() {
		// Unregistered before super so no signal reaches this fragment once it is stopped.
		MainActivity.unregisterServiceBroadcastObserver(observerAdmin);
		super.onStop();
	}

	@Override
	public void onDestroyView() {
		// A view kept past this point would hold the activity it was inflated in.
		rootView = null;
		super.onDestroyView();
	}
}
