package com.dordeza.ateam.icamerasdk4android.interfaces;

import org.json.JSONObject;

/**
 * Failures carry the tId of the request, while successes carry the whole response.
 */
public interface ResponseDelivery {
	public void onDelivered(JSONObject response);
	public void onFailed(int tId, String reason);
}
