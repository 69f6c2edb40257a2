/*
 * Builds WebSocket-backed message delegates and tracks the live ones by access token, so they can
 * later be torn down one at a time or all at once. A null timestamp picks the service delegate and
 * a secure connection, while a non-null one picks the direct delegate and a plain connection. A
 * delegate is returned and stored only when its proxy reports that the connection attempt started;
 * otherwise the caller gets null.
 */
package com.dordeza.ateam.icamerasdk4android.network;

import com.dordeza.ateam.icamerasdk4android.delegate.DirectDelegate;
import com.dordeza.ateam.icamerasdk4android.delegate.MessageDelegate;
import com.dordeza.ateam.icamerasdk4android.delegate.ServiceDelegate;

import java.util.HashMap;
import java.util.Map;

public class NetworkManager {
	private static String TAG = "SDK-NETWORKMANAGER";
	
	/**
	 * Keyed by access token, so a later delegate created with the same token replaces the earlier
	 * map entry.
	 */
	private static Map<String, MessageDelegate> delegates = new HashMap<String, MessageDelegate>();
	
	public static MessageDelegate createWebSocketMessageDelegate(final String uauri, 
			                                            final String[] subprotocols,
			                                            final String accessToken,
			                                            final String ts) {
		// new a messageDelegate object first
		MessageDelegate messageDelegate;
		// The same ts test drives connect(ts != null) below, so the delegate type and the
		// connection mode always agree.
		if (ts == null)
			messageDelegate = new ServiceDelegate(accessToken);
		else
			messageDelegate = new DirectDelegate(accessToken);
		// build up the proxy and connect
		WebSocketProxy wsProxy = new WebSocketProxy(uauri, subprotocols, accessToken, ts);
		messageDelegate.setNetworkProxy(wsProxy);
		// put it in the map if the connection was started
		if (wsProxy.connect(ts != null))
			delegates.put(accessToken, messageDelegate);
		else
			messageDelegate = null;
		
		return messageDelegate;
	}
	
	/**
	 * A null token disconnects and forgets every tracked delegate; an unknown token is ignored.
	 */
	public static void finalizeMessageDelegate(final String token) {
		if (token == null) {
			for (MessageDelegate dlg : delegates.values()) {
				dlg.getNetworkProxy().disconnect();
			}
			delegates.clear();
		}
		else if (delegates.containsKey(token)) {
			delegates.get(token).getNetworkProxy().disconnect();
			delegates.remove(token);
		}
	}
}
