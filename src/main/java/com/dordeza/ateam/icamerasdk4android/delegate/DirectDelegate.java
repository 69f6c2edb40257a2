/*
 * Fills in the delegate contract with empty bodies: both packAPIMessage overloads and GenerateTID
 * return 0, and sending or dispatching does nothing. Callers therefore get the same 0 that
 * ServiceDelegate returns when a request fails.
 */
package com.dordeza.ateam.icamerasdk4android.delegate;

import org.json.JSONObject;

public class DirectDelegate extends MessageDelegate {

	public DirectDelegate(String accessToken) {
		super(accessToken);
	}

    @Override
    public int packAPIMessage(boolean isCloudAPI, String identifier, String api, boolean isRO, JSONObject param) { return 0; }
    
    @Override
    public int packAPIMessage(boolean isCloudAPI, String identifier, String api, boolean isRO, JSONObject param, String method) { return 0; }
    
	@Override
	protected int GenerateTID() { return 0; }
	
	@Override
	protected void SendMessage(JSONObject message) {}
	@Override
	protected void DispatchMessage(String message) {}
}
