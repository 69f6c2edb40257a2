package com.dordeza.ateam.icamerasdk4android.network;

/**
 * An abstract class to implement when intending to use a different protocol 
 * for the network communications. Basic functionalities of a network proxy 
 * such as connect, disconnect, and actual data transfer etc are listed here.
 *
 */
public abstract class NetworkProxy {
	private String TAG = "SDK-NETWORKPROXY";
	
	/** The listener related to this NetworkProxy object, if set */
	protected NetworkListener listener;
	
	/**
	 * Interface to connect the network driven by some protocols, for instance 
	 * a HTTP or WebSocket client. It establishes a network connection that 
	 * is reachable and ready to communicate. When done, it invokes the 
	 * onProxyReady() callback defined by the NetworkListener. 
	 * 
	 * @param mode              true for a plain direct connection, false 
	 * 	                       for a secure connection
	 *
	 * @return whether the connection attempt was started
	 */
	public abstract boolean connect(final boolean mode);
	
	/**
	 * Interface to send a message for the network client.
	 * 
	 * @param message           the message to be sent
	 */
	public abstract void sendMessage(final String message);
	
	/**
	 * Interface to disconnect the client from an established network 
	 * connection, when done, it invokes the onProxyDisconnected() callback.
	 */
	public abstract void disconnect();
	
	/**
	 * Sets the NetworkListener of the client.
	 * 
	 * @param listener                a network listener to set
	 */
	public void registerNetworkListener(final NetworkListener listener) {
		this.listener = listener;
	}
	
	/**
	 * Removes the NetworkListener from the client.
	 * 
	 */
	public void removeNetworkListener() {
		this.listener = null;
	}
}
