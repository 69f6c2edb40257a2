/*
 * Sends requests to the proxy as JSON and routes incoming JSON messages to observers.
 * packAPIMessage takes a free tId, wraps uri, tId and param in a payload, records who asked and
 * sends the message. DispatchMessage parses each message by type. It matches command replies to
 * their record by tId and frees that record. Events, syncs, info and errors go to a camera
 * observer by cuid, or to the service observer.
 */
package com.dordeza.ateam.icamerasdk4android.delegate;

import com.dordeza.ateam.icamerasdk4android.utils.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class ServiceDelegate extends MessageDelegate {

	/**
	 * tIds run from 700 to 799, so at most 100 requests can be pending at once.
	 */
	private static int TID_MIN = 700;
	private static int TID_MAX = 800;
	
	private String TAG = "SDK-SERVICEDELEGATE";
	
	public ServiceDelegate(String accessToken) {
		super(accessToken);		
	}
	
    @Override
    public int packAPIMessage(boolean isCloudAPI, String identifier, String api, boolean isRO, JSONObject param) {
    	// A null method leaves the "method" key out of the message.
    	return packAPIMessage(isCloudAPI, identifier, api, isRO, param, null);
    }

    /**
     * Returns the tId of the sent request, or 0 when building or sending throws, which also drops
     * the stored record. cuid is sent only for non-cloud calls, yet any non-null identifier marks
     * the transaction as a camera request.
     */
    @Override
    public int packAPIMessage(boolean isCloudAPI, String identifier, String api, boolean isRO, JSONObject param, String method) {
    	int tId = 0;
    	
    	try {
    		JSONObject message = new JSONObject();
    		JSONObject payload = new JSONObject();
    		
    		tId = GenerateTID();
    		
    		payload.put("uri", api);
        	payload.put("tId", tId);
        	if (param != null) payload.put("param", param);

    		message.put("payload", payload);
			message.put("isRO", isRO);
			if (identifier != null && !isCloudAPI) message.put("cuid", identifier);
			if (method != null) message.put("method", method);
			
			// The record is stored before sending, so it already exists when the reply is
			// dispatched.
			transactions.put(tId, new Transaction(identifier != null, identifier));
			
			SendMessage(message);			
    	} catch (Exception e) {
    		Logger.dlog(TAG, "packAPIMessage: " + e.toString());
    		e.printStackTrace();
    		// tIds start at 700, so tId is still 0 only when GenerateTID threw and nothing was
    		// stored.
    		if (tId != 0) transactions.remove(tId);
    		tId = 0;
    	}
    	
    	return tId;
    }
	
	@Override
	protected int GenerateTID() {
		int tId;
		
		// Returns the lowest free tId: with 700 and 701 pending, 702 is chosen, and once a reply
		// frees 700 it is reused first.
		for(tId = TID_MIN;tId < TID_MAX; tId++) {
			if (transactions.get(tId) == null) return tId;
		}
		
		// Thrown when all 100 tIds are pending; packAPIMessage catches it and returns 0.
		throw new IllegalStateException("No free tId: " + TID_MIN + " to " + (TID_MAX - 1) + " are all pending.");
	}
	
	@Override
	protected void SendMessage(JSONObject message) throws JSONException {
		Logger.dlog(TAG, "SendMessage: " + message.toString(2));
		
		proxy.sendMessage(message.toString());
	}
	
	@Override
	protected void DispatchMessage(String msg) {
		String type, cuid = null;
		int tId = 0;

		try {
			JSONObject message = new JSONObject(msg);
			JSONObject payload = null;
			
			type = message.optString("type");
			// The payload is read through optString and parsed again, so it works as either a JSON
			// string or a nested object. A missing or empty payload leaves tId at 0, which matches
			// no record.
			if (message.has("payload") && !message.optString("payload").equals("")) {
				payload = new JSONObject(message.optString("payload"));				
				tId = payload.optInt("tId");
			}

			if (type.equals("command")) {   				
				Transaction t = transactions.get(tId);
				
				if (t == null) {
					Logger.dlog(TAG, "DispatchMessage: no TID " + tId + " found in transaction record?!");
				} else {
					if (t.isCameraRequest) {
						// A camera removed meanwhile has no observer left; its reply is dropped.
						if (camObservers.get(t.identifier) != null) camObservers.get(t.identifier).onCommand(tId, payload);
					} else {
						servObserver.onCommand(tId, payload);
					}
					
					transactions.remove(tId);
				}
			} else if (type.equals("event")) {
				if (message.has("cuid")) cuid = message.optString("cuid");
				String subtype = message.optString("subtype");
				
				// Events without a cuid, and the bind, unbinding and unbinded subtypes, go to the
				// service observer; all others go to that camera's observer.
				if (cuid == null || subtype.equals("bind") || subtype.equals("unbinding") || subtype.equals("unbinded")) {
					servObserver.onEvent(message);
				} else {
					camObservers.get(cuid).onEvent(message);
				}
			} else if (type.equals("sync")) {
				if (message.has("cuid")) cuid = message.optString("cuid");
				// Sync is forwarded only when there is both a cuid and a payload, and the observer
				// gets just the payload.
				if (cuid != null && payload != null) camObservers.get(cuid).onSync(payload);
			} else if (type.equals("info")) {
				if (message.has("cuid")) cuid = message.optString("cuid");
				if (cuid != null) camObservers.get(cuid).onInfo(message);
			} else if (type.equals("error")) {
				if (message.has("cuid")) cuid = message.optString("cuid");
				
				if (cuid != null) {
					camObservers.get(cuid).onError(message);
				} else {
					servObserver.onError(message);
				}
			}
		} catch (Exception e) {
			Logger.dlog(TAG, "DispatchMessage: " + e.toString());
			e.printStackTrace();
		}
	}
}
