package com.dordeza.ateam.icamerasdk4android.interfaces;

/**
 * Service lifecycle callbacks; errors name the server, and disconnects tell whether the close was
 * proper.
 */
public interface OnServiceUpdatedListener {
		
	public void onServiceReady();
    public void onServiceConnected();
	public void onServiceError(String server);
	public void onServiceDisconnected(boolean isProperlyClosed);
	public void onServiceMessage();
}
