package com.dordeza.ateam.icamerasdk4android.interfaces;

import org.json.JSONObject;

/**
 * Failures carry the error code and description, while successes carry the whole response.
 */
public interface ResponseDelivery {
	public void onDelivered(JSONObject response);
	public void onFailed(int errorCode, String reason);
}
