/*
 * Callback-based device and system requests. Each method's RequestCallback receives either an
 * error code and message or a response object. Getters, reboot, factory reset and the firmware
 * calls take only the callback. The audio, audio RMS and PIR alarm toggles also pass the wanted
 * enabled flag.
 */
package com.dordeza.ateam.icamerasdk4android.interfaces;

public interface DeviceAPIs {

	public void getDeviceHardwareStatus(RequestCallback callback);
	public void getDeviceHardwareInfo(RequestCallback callback);
	public void getDeviceHardwareFWInfo(RequestCallback callback);
	public void getDeviceHardwareCapabilities(RequestCallback callback);
	public void rebootDeviceSystem(RequestCallback callback);
	public void factoryResetDeviceSystem(RequestCallback callback);
	public void enableDeviceSystemInfo(RequestCallback callback);
	public void upgradeDeviceSystemFW(RequestCallback callback);
	public void downloadDeviceSystemFW(RequestCallback callback);
	public void getDeviceSystemSettings(RequestCallback callback);
	public void getDeviceSystemDatetime(RequestCallback callback);
	public void getDeviceSystemTimestamp(RequestCallback callback);
	public void getDeviceSystemNvram(RequestCallback callback);
	public void getAlarmEventAudioStatus(RequestCallback callback);
	public void enableAlarmEventAudio(boolean enabled, RequestCallback callback);
	public void enableAlarmEventAudioRMS(boolean enabled, RequestCallback callback);
	public void getAlarmEventPIRStatus(RequestCallback callback);
	public void enableAlarmEventPIR(boolean enabled, RequestCallback callback);	
}
