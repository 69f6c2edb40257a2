package com.dordeza.ateam.icamerasdk4android.interfaces;

/**
 * Only the system info callback carries values; the audio RMS and network callbacks carry none.
 */
public interface OnInfoListener {

	public void onAudioRmsInfo();
	public void onNetworkInfo();
	public void onSystemInfo(
		int memTotal, int memFree, int numOfCPUCore, int freqOfCPU, double loadAverageOfCPU,
		int backlightCompensation, int brightness);
}
