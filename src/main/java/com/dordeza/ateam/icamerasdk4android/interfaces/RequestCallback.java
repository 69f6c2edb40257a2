package com.dordeza.ateam.icamerasdk4android.interfaces;

/**
 * A request ends in a failure code and message, or a response object.
 */
public interface RequestCallback {

	public void onRequestFailed(int errorCode, String errorMessage);
	public void onRequestSucceeded(Object responseMessage);
}
