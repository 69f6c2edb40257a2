package com.dordeza.ateam.icamerasdk4android.network;

/**
 * A listener for the NetworkProxy class. As opposed to implement these 
 * callback methods in the concrete class of the NetworkProxy, this interface 
 * lets a receiver be registered with a proxy.
 *
 */
public interface NetworkListener {
	/**
	 * A callback method for a proxy that must be called when the network  
	 * connection is ready.
	 */
	public void onProxyReady();
	
	/**
	 * A callback method for a proxy that must be called when the network 
	 * connection is disconnected, either forced or not.
	 * 
	 * @param isForcedDisconnected 	            a boolean flag indicates the 
	 * 	                                        disconnection was requested 
	 * 	                                        by the proxy itself.
	 */
	public void onProxyDisconnected(final boolean isForcedDisconnected);
	
	/**
	 * A callback method for a network connection that must be called as soon 
	 * as data is available on the network connection. 
	 * 
	 * @param msg (String)   the received message
	 */
	public void onMessage(final String msg);
	
	/**
	 * A callback method for a network connection that must be called as soon 
	 * as binary data is available on the network connection. 
	 * 
	 * @param type (int) the type of the binary data.
	 * @param negID (int) the request ID the data corresponds to.
	 * @param remoteID (String) the identification of the remote client.
	 */
	public void onBinaryMessage(final int type, final int negID, final String remoteID);
}
