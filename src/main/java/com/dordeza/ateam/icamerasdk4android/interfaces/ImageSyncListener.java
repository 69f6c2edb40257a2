package com.dordeza.ateam.icamerasdk4android.interfaces;

/**
 * Receives synced image settings in the same field order as VideoAPIs.setVideoSetting, plus
 * resolution updates.
 */
public interface ImageSyncListener {

	public void onSync(int brightness, int contrast, int hue, int saturation, int sharpness, int gamma, int backlight, String flip);
	public void onResolutionSync(int width, int height);
}
