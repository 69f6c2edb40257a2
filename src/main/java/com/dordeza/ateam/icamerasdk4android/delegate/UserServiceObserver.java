/*
 * Receives what ServiceDelegate routes away from cameras: connection state (0 normal, 1 improper
 * close), events, command replies and errors.
 */
package com.dordeza.ateam.icamerasdk4android.delegate;

import org.json.JSONObject;

public interface UserServiceObserver {
    public void onNetworkConnected(int state);
	public void onNetworkDisconnected(int state);
	public void onEvent(JSONObject message);
	public void onCommand(int tId, JSONObject payload);
	public void onError(JSONObject message);
}
