package com.dordeza.ateam.icamerasdk4android.interfaces;

/**
 * Signals a network sync, passing no values with the call.
 */
public interface NetworkSyncListener {

	public void onSync();
}
