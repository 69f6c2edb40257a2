/*
 * Callback-based camera video controls in three groups: image tuning, AVC stream settings and MJPG
 * stream settings. Each call passes its values plus a RequestCallback, which receives a failure
 * code and message or a response object.
 */
package com.dordeza.ateam.icamerasdk4android.interfaces;

public interface VideoAPIs {

	public void getVideoConstraints(RequestCallback callback);
	public void getVideoSetting(RequestCallback callback);
	/**
	 * Sets all eight image values in one call, in the same order ImageSyncListener.onSync reports
	 * them; flip is a string and the rest are ints.
	 */
	public void setVideoSetting(int brightness, int contrast, int hue, int saturation, int sharpness, int gamma, int backlight, String flip, RequestCallback callback);
	public void setVideoSettingToDefault(RequestCallback callback);
	public void getAVCStreams(RequestCallback callback);
	/**
	 * Each image value also has its own getter and setter; the setters take one int, except flip,
	 * which takes a string.
	 */
	public void getVideoBrightness(RequestCallback callback);
	public void setVideoBrightness(int value, RequestCallback callback);		
	public void getVideoContrast(RequestCallback callback);
	public void setVideoContrast(int value, RequestCallback callback);	
	public void getVideoSharpness(RequestCallback callback);
	public void setVideoSharpness(int value, RequestCallback callback);	
	public void getVideoSaturation(RequestCallback callback);
	public void setVideoSaturation(int value, RequestCallback callback);	
	public void getVideoHue(RequestCallback callback);
	public void setVideoHue(int value, RequestCallback callback);	
	public void getVideoGamma(RequestCallback callback);
	public void setVideoGamma(int value, RequestCallback callback);
	public void getVideoBacklightCompensation(RequestCallback callback);
	public void setVideoBacklightCompensation(int value, RequestCallback callback);	
	public void getVideoFlip(RequestCallback callback);
	public void setVideoFlip(String value, RequestCallback callback);	
	
	/**
	 * The AVC calls read limits, capture status, resolution, frame rate and bitrate, and switch
	 * capture and streaming on or off separately.
	 */
	public void getAVCConstraints(RequestCallback callback);			
	public void getAVCCaptureStatus(RequestCallback callback);
	public void getAVCResolution(RequestCallback callback);
	public void setAVCResolution(int width, int height, RequestCallback callback);	
	public void getAVCFps(RequestCallback callback);
	public void setAVCFps(int fps, RequestCallback callback);	
	public void getAVCBitrate(RequestCallback callback);
	public void setAVCBitrate(int bitrate, RequestCallback callback);
	public void enableAVCCapture(boolean enabled, RequestCallback callback);	
	public void enableAVCStream(boolean enabled, RequestCallback callback);
	
	/**
	 * MJPG has resolution, frame rate and capture and stream toggles, but no constraints, bitrate
	 * or status getters here.
	 */
	public void getMJPGResolution(RequestCallback callback);
	public void setMJPGResolution(int width, int height, RequestCallback callback);	
	public void getMJPGFps(RequestCallback callback);
	public void setMJPGFps(int fps, RequestCallback callback);
	public void enableMJPGCapture(boolean enabled, RequestCallback callback);	
	public void enableMJPGStream(boolean enabled, RequestCallback callback);
}
