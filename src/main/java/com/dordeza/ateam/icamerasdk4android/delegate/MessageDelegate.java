/*
 * Holds the shared state for sending API requests through a network proxy and routing the replies.
 * It keeps camera observers keyed by identifier, one user-service observer, and pending
 * transactions keyed by tId. setNetworkProxy connects the proxy's connection and text callbacks to
 * the service observer and to DispatchMessage. Subclasses supply message packing, tId generation,
 * sending and dispatch.
 */
package com.dordeza.ateam.icamerasdk4android.delegate;

import android.util.SparseArray;

import com.dordeza.ateam.icamerasdk4android.network.NetworkListener;
import com.dordeza.ateam.icamerasdk4android.network.NetworkProxy;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class MessageDelegate {

	private String TAG = "SDK-MESSAGEDELEGATE";
	
	/**
	 * Records who made a pending request, so a command reply with the same tId goes back to that
	 * camera's observer or to the service observer.
	 */
	protected class Transaction {
		public boolean isCameraRequest;		
		public String identifier;
		
		public Transaction(boolean isCamReq, String id) {
			isCameraRequest = isCamReq;
			identifier = id;
		}
	}

	protected String accessToken;
	protected NetworkProxy proxy;
    protected Map<String,CameraObserver> camObservers = new HashMap<String,CameraObserver>();
    protected UserServiceObserver servObserver;
	/**
	 * Pending requests keyed by tId; in ServiceDelegate an entry lasts from packing until its
	 * command reply is dispatched.
	 */
	protected SparseArray<Transaction> transactions = new SparseArray<Transaction>();
	
	public MessageDelegate(String accessToken) {
		this.accessToken = accessToken;
	}
	
    public void registerUserServiceObserver(UserServiceObserver observer) {
    	servObserver = observer;
    }
    
    public void removeUserServiceObserver() {
    	servObserver = null;
    }
    
    /**
     * A null identifier is ignored, and registering the same identifier again replaces the earlier
     * observer.
     */
    public void registerCameraObserver(String identifier, CameraObserver observer) {
    	if (identifier != null) {
    		camObservers.put(identifier, observer);
    	}
    }
    
    public void removeCameraObserver(String identifier) {
    	if (identifier != null) {
    		camObservers.remove(identifier);
    	}
    }
    
    public void setNetworkProxy(NetworkProxy proxy) {
    	this.proxy = proxy;
    	
    	if (this.proxy != null) {
	    	// servObserver is called without a null check, so register a service observer before
	    	// the proxy reports ready or disconnects. The disconnect state is 0 for a proper close
	    	// and 1 otherwise.
	    	this.proxy.registerNetworkListener(new NetworkListener() {
				@Override
				public void onProxyReady() {
	    			servObserver.onNetworkConnected(0);
				}
				@Override
				public void onProxyDisconnected(boolean isProperlyClosed) {
	    			servObserver.onNetworkDisconnected(isProperlyClosed? 0 : 1);
				}
				@Override
				public void onMessage(String message) {
					DispatchMessage(message);
				}
				@Override
				public void onBinaryMessage(int type, int subtype, String message) {
					// binary messages are ignored
				}
	    	});
    	}
    }
    
    public NetworkProxy getNetworkProxy() {
    	return proxy;
    }
	
    /**
     * Implementations return the tId of the sent request; ServiceDelegate returns 0 on failure.
     */
    public abstract int packAPIMessage(boolean isCloudAPI, String identifier, String api, boolean isRO, JSONObject param);
    public abstract int packAPIMessage(boolean isCloudAPI, String identifier, String api, boolean isRO, JSONObject param, String method);
	protected abstract int GenerateTID();
	protected abstract void SendMessage(JSONObject message) throws JSONException;
	protected abstract void DispatchMessage(String message);
}
