/*
 * Hosts the camera screens as child fragments: a camera list, a detail view for one camera and a
 * settings view. On a small screen all three share container1, and detail and settings are pushed
 * on the back stack over the list. On a large screen, detected by the presence of container2 and
 * locked to landscape, the list stays in container1 and the other views go into container2. The
 * fragment listens for selections from the list and detail fragments, and its public methods
 * rebuild the list, open or close a detail view and handle Back. A static focus CUID and mode, if
 * set before the list is created, open that camera's detail once.
 */
package com.dordeza.ateam.icamera;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.dordeza.ateam.icamera.utils.PersistentService;
import com.dordeza.ateam.icamerasdk4android.BindedCamera;
import com.dordeza.ateam.icamerasdk4android.utils.Logger;

public class CameraFragment extends Fragment
		implements CameraListFragment.OnCameraSelectedListener, 
		CameraDetailFragment.OnAdvancedSettingOptionSelectListener {
	private View rootView;
	private FragmentManager childFragManager;
	private CameraListFragment listFragment;
	private CameraDetailFragment detailFragment;
	private CameraSettingFragment settingFragment;
	/**
	 * Read together with focusCameraCUID when the list is created; used only if that CUID is
	 * non-null.
	 */
	public static int focusMode;
	public static String focusCameraCUID;
	
	private String TAG = "CAMERA-FRAGMENT";
	/**
	 * Static and set on each fresh inflation, so it reflects the layout most recently inflated.
	 */
	public static boolean isLargeScreen = false;

	/**
	 * A null argument makes forceCloseCameraDetailFragment close whatever detail or settings view
	 * is open.
	 */
	private MainActivity.ServiceBroadcastObserver observerCamFrag = new MainActivity.ServiceBroadcastObserver() {
		@Override
		public void onReceived(int feed, Bundle params) {
			switch (feed) {
			case PersistentService.SIGNAL_SERVICE_CONNECTED:
				forceCloseCameraDetailFragment(null);
				break;
			default:
				break;
			}
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRetainInstance(true);
		childFragManager = getChildFragmentManager();
		
		// Registered in onCreate and removed in onDestroy, so the observer stays active while a
		// retained instance has no view.
		MainActivity.registerServiceBroadcastObserver(observerCamFrag);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// After the activity is recreated, this retained instance has a new child manager whose
		// restored children need this fragment as their listener again.
		childFragManager = getChildFragmentManager();
		if (rootView != null) {
			Fragment list = childFragManager.findFragmentByTag("list");
			Fragment detail = childFragManager.findFragmentByTag("detail");
			if (list != null) {
				listFragment = (CameraListFragment) list;
				listFragment.setOnCameraSelectedListener(this);
			}
			if (detail != null) {
				detailFragment = (CameraDetailFragment) detail;
				detailFragment.setOnAdvancedSettingOptionSelectListener(this);
			}
			return this.rootView;
		}
		rootView = inflater.inflate(R.layout.fragment_camera, container, false);
		// Only the large-screen layout has the second container
		isLargeScreen = rootView.findViewById(R.id.camera_container2) != null; 
		if (isLargeScreen) {
			getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
		InitializeCameraListFragment();
		return this.rootView;
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	/**
	 * Adds a new list under the tag "list" and runs the transaction at once. After that, a pending
	 * focus camera can replace it straight away.
	 */
	private void InitializeCameraListFragment() {
		listFragment = new CameraListFragment();
		listFragment.setOnCameraSelectedListener(this);
		childFragManager.beginTransaction()
				.add(R.id.camera_container1, listFragment, "list")
				.commit();
		childFragManager.executePendingTransactions();
		
		if (focusCameraCUID != null) {
			InitializeCameraDetailFragment(focusCameraCUID, focusMode);
			// Cleared after use so the focus request opens its detail view only once.
			focusCameraCUID = null;
		}
	}
	
	/**
	 * Opens nothing and shows a toast if the camera is unknown to the manager or is being unbound.
	 * Otherwise it passes mode to the new detail fragment.
	 */
	private void InitializeCameraDetailFragment(String cuid, int mode) {
		BindedCamera bcam = PersistentService.cm.getBindedCameraByCUID(cuid);
		if (bcam == null ||
				bcam.getCameraConfiguraion().isUnbinding) {
			Toast.makeText(getActivity(), "Cloud reports this iCamera is unavailable!", Toast.LENGTH_LONG).show();
		}
		else {
			detailFragment = new CameraDetailFragment(cuid, mode);
			detailFragment.setOnAdvancedSettingOptionSelectListener(this);
			// On small screens the detail replaces the list and is stacked so Back returns to it;
			// on large screens it replaces the previous one in the second container with no stack
			// entry.
			if (!isLargeScreen) {
				childFragManager.beginTransaction()
						.replace(R.id.camera_container1, detailFragment, "detail")
						.addToBackStack(null)
						.commitAllowingStateLoss();
			} else {
				childFragManager.beginTransaction()
						.replace(R.id.camera_container2, detailFragment, "detail")
						.commitAllowingStateLoss();
			}
		}
	}
	
	/**
	 * Settings are stacked in both layouts and carry no tag, so Back returns to whatever the
	 * container showed before.
	 */
	private void InitializeCameraSettingFragment(String cuid) {
		settingFragment = new CameraSettingFragment(cuid);
		if (!isLargeScreen) {
			childFragManager.beginTransaction()
					.replace(R.id.camera_container1, settingFragment)
					.addToBackStack(null)
					.commit();
		} else {
			childFragManager.beginTransaction()
					.replace(R.id.camera_container2, settingFragment)
					.addToBackStack(null)
					.commit();
		}
	}
	
	@Override
	public void onCameraSelected(String cuid) {
		// Selecting a camera from the list always opens its detail in mode 0.
		InitializeCameraDetailFragment(cuid, 0);
	}
	
	@Override
	public void onCameraSettingSelected(String cuid) {
		InitializeCameraSettingFragment(cuid);
	}
	
	/**
	 * Does nothing until a list exists. It first unwinds every stacked detail or settings view,
	 * then swaps in a new list fragment.
	 */
	public void invalidateCameraListContent() {
		Logger.dlog(TAG, "invalidateCameraListContent: attempt to re-create CameraListFragment!");
		if (listFragment != null) {
			// Each synchronous pop lowers the count by one, so the loop ends with an empty stack.
			while (childFragManager.getBackStackEntryCount() > 0) {
				childFragManager.popBackStackImmediate();
			}
			childFragManager.beginTransaction()
					.remove(listFragment)
					.commit();			
			InitializeCameraListFragment();
		}
	}
	
	/**
	 * Clears any stacked views first so the new detail opens over the plain list, not over an
	 * earlier detail or settings view.
	 */
	public void bringUpCameraDetailFragment(String cuid, int mode) {
		if (listFragment != null) {
			while (childFragManager.getBackStackEntryCount() > 0) {
				childFragManager.popBackStackImmediate();
			}
			
			InitializeCameraDetailFragment(cuid, mode);
		}
	}
	
	public void forceCloseCameraDetailFragment(String cuid) {
		// A null cuid closes whatever is open; otherwise only the matching detail view
		if (cuid != null) {
			// For a specific cuid, close only when something is open and the open detail shows
			// that camera. On large screens the detail itself is not stacked.
			if (!isLargeScreen && childFragManager.getBackStackEntryCount() == 0) return;
			if (detailFragment == null 
					|| !detailFragment.getCUIDOfInstance().equals(cuid)) return;
		}
		// Pops detail and settings entries alike, down to the list.
		while (childFragManager.getBackStackEntryCount() > 0) {
			childFragManager.popBackStackImmediate();
		}
		// On a large screen the detail is not on the stack, so popping leaves it in container2 and
		// it must be removed explicitly.
		if (isLargeScreen && detailFragment != null) {
			childFragManager.beginTransaction().remove(detailFragment).commitAllowingStateLoss();
		}
	}
	
	public void quickRefreshCameraList() {
		if (listFragment != null) {
			listFragment.quickUpdateListView();
		}
	}
	
	/**
	 * Returns true only if it popped an entry. For example, after list, then detail, then settings
	 * on a small screen, the first two presses pop settings and detail, and the third returns
	 * false so the caller handles Back.
	 */
	public boolean onBackPressed() {
		boolean result = false;
		if (childFragManager.getBackStackEntryCount() > 0) {
			childFragManager.popBackStackImmediate();
			result = true;
		}
		return result;
	}
	
	@Override
	public void onDestroy() {
		// Matches the registration in onCreate.
		MainActivity.unregisterServiceBroadcastObserver(observerCamFrag);
		super.onDestroy();
	}
}
