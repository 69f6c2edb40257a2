/*
 * Per-camera callbacks: ServiceDelegate chooses the observer by cuid, or by the stored identifier
 * for command replies.
 */
package com.dordeza.ateam.icamerasdk4android.delegate;

import org.json.JSONObject;

public interface CameraObserver {
	public void onCommand(int tId, JSONObject payload);
	public void onEvent(JSONObject message);
	public void onSync(JSONObject payload);
	public void onInfo(JSONObject message);
	public void onError(JSONObject message);
}
