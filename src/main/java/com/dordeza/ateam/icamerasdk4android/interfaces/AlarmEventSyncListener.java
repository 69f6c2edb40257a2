/*
 * Reports the new on or off state of the audio and PIR alarm settings.
 */
package com.dordeza.ateam.icamerasdk4android.interfaces;

public interface AlarmEventSyncListener {
	public void onAudioToggled(boolean enabled);
	public void onPIRToggled(boolean enabled);
}
