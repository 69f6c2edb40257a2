package com.dordeza.ateam.icamerasdk4android.interfaces;

public interface OnNewCameraChangedListener {

	public void onNewCameraJoined(String identifier);
	public void onNewCameraBinding(String identifier);	
	/**
	 * Only the binded callback also gives the camera's MAC address.
	 */
	public void onNewCameraBinded(String identifier, String mac);	
	public void onNewCameraLeft(String identifier);
}
