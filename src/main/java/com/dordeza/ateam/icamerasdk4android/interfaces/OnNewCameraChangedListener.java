package com.dordeza.ateam.icamerasdk4android.interfaces;

public interface OnNewCameraChangedListener {

	public void onNewCameraJoined(String identifier);
	public void onNewCameraBinding(String identifier);	
	/**
	 * Only the binded callback also gives the CUID the camera is bound under.
	 */
	public void onNewCameraBinded(String identifier, String cuid);	
	public void onNewCameraLeft(String identifier);
}
