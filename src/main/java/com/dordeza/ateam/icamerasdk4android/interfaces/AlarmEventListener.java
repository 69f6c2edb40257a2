/*
 * Alarm callbacks for PIR and audio triggers, each naming the camera's cuid.
 */
package com.dordeza.ateam.icamerasdk4android.interfaces;

public interface AlarmEventListener {
	public void onPIR(String cuid);
	public void onAudio(String cuid);
}
