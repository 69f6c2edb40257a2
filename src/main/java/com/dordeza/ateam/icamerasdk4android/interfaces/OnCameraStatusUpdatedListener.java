package com.dordeza.ateam.icamerasdk4android.interfaces;

/**
 * Reports a camera, by identifier, going online, going offline or being unbound.
 */
public interface OnCameraStatusUpdatedListener {

	public void onCameraOnline(String identifier);
	public void onCameraOffline(String identifier);
	public void onCameraUnbinded(String identifier);
}
