package com.dordeza.ateam.icamerasdk4android.interfaces;

/**
 * Info callbacks; only system info carries values: storage, network counters, CPU busy and RAM.
 */
public interface OnInfoListener {

	public void onAudioRmsInfo();
	public void onNetworkInfo();
	public void onSystemInfo(
		int storageCapacity, int storageRemains, int netRx, int netTx, double cpuBusy,
		int totalRam, int freeRam);
}
