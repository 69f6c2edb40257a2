/*
 * Wraps a Java-WebSocket client so that NetworkListener callbacks run on the thread that built the
 * proxy, by posting each event through an Android Handler. The constructor builds the URI, the
 * subprotocol header and the client, connect() then starts it, and disconnect() closes it.
 * Fragmented text frames are joined and delivered as one message. The isForcedClosed flag is
 * shared by disconnect(), onOpen and onClose, so the listener learns whether a close was requested
 * locally.
 */
package com.dordeza.ateam.icamerasdk4android.network;

import android.os.Handler;

import com.dordeza.ateam.icamerasdk4android.utils.CustomSSLSocketFactory;
import com.dordeza.ateam.icamerasdk4android.utils.Logger;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.SSLSocketFactory;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft_17;
import org.java_websocket.exceptions.InvalidDataException;
import org.java_websocket.framing.Framedata;
import org.java_websocket.handshake.ServerHandshake;
import org.java_websocket.util.Charsetfunctions;

public class WebSocketProxy extends NetworkProxy {
	private String TAG = "SDK-WEBSOCKETPROXY";

	private WebSocketClient wsClient;
	private CustomSSLSocketFactory sf;
	private int WS_TIMEOUT = 5000;
	
	/**
	 * Bound to the constructing thread's Looper, so that thread must have one; every listener call
	 * below is posted here, never made on the socket thread.
	 */
	private Handler handler = new Handler();
	
	/**
	 * Once set it is never cleared, so a proxy is not meant to be reconnected after disconnect().
	 */
	private boolean isForcedClosed = false;

	/**
	 * Initializes a new WebSocket object
	 *
	 * @param uauri			the WebSocket URI to be declared
	 */
	public WebSocketProxy(final String uauri, final String[] subprotocols, 
			final String accessToken, final String ts) {
		
		try {
			URI wsuri;
			if (ts == null)
				wsuri = new URI("wss://" + uauri + "?access_token=" + accessToken);
			else
				wsuri = new URI("ws://" + uauri + "?access_token=" + accessToken + "&ts=" + ts);
			// the access token is left out of the log
			Logger.dlog(TAG, "wsuri is: " + wsuri.getScheme() + "://" + uauri);
			Map<String, String> wsHeader = new HashMap<String, String>();
			// Joins all subprotocols into a single header value, e.g. {"a","b"} becomes "a, b"; an
			// empty array leaves the header out.
			for (int i = 0; i < subprotocols.length; i++)
				wsHeader.put("Sec-WebSocket-Protocol", i == 0 ? subprotocols[i] : wsHeader.get("Sec-WebSocket-Protocol") + ", " + subprotocols[i]);
			
			wsClient = new WebSocketClient(wsuri, new Draft_17(), wsHeader, WS_TIMEOUT) {
				// Holds the fragments of the current message until a FIN frame arrives; it is
				// shared across calls, so only one fragmented message can be in progress.
				StringBuilder strBuilder = new StringBuilder();
				
				@Override
				public void onOpen(ServerHandshake handshakedata) {
					Logger.ilog(TAG, "onOpen");
					handler.post(new Runnable() {
						@Override
						public void run() {
							// A disconnect asked for while connecting closes the connection now.
							if (isForcedClosed) {
								wsClient.close();
								return;
							}
							// The listener must be registered before the connection opens; nothing
							// here checks for null.
							listener.onProxyReady();
						}
					});
				}
				
				@Override
				public void onMessage(final String message) {
					Logger.ilog(TAG, "onMessage (String): " + message);
					handler.post(new Runnable() {
						@Override
						public void run() {
							listener.onMessage(message);
						}
					});
				}
				
				@Override
				public void onClose(int code, String reason, boolean remote) {
					Logger.ilog(TAG, "onClose code " + code + " with reason: " + reason);
					handler.post(new Runnable() {
						@Override
						public void run() {
							listener.onProxyDisconnected(isForcedClosed);
						}
					});
				}
				
				@Override
				public void onError(final Exception ex) {
					Logger.ilog(TAG, "onError: " + ex.toString());
				}
				
				@Override
				public void onFragment(final Framedata frame) {
					super.onFragment(frame);
					String msg;
					try {
						msg = Charsetfunctions.stringUtf8(frame.getPayloadData());
					} catch (InvalidDataException e) {
						Logger.dlog(TAG, "onFragment: Cannot parse frame data to string! " + e.toString());
						// A fragment that is not valid UTF-8 is dropped without being appended,
						// and whatever was already buffered is kept.
						return;
					}
					Logger.ilog(TAG, "onFragment " + (frame.isFin() ? "(FIN): " : ": ") + msg);
					
					// process the fragmented messages
					strBuilder.append(msg);
					// send the completed message in whole even if it was fragmented
					if (frame.isFin()) {
						final String message = strBuilder.toString();
						handler.post(new Runnable() {
							@Override
							public void run() {
								listener.onMessage(message);
							}
						});
						// reset the buffer for the next message
						strBuilder.delete(0, strBuilder.length());
					} 
				}
			};
		} catch (Exception e) {
			// Any failure here, including a null subprotocols array, leaves wsClient null, so
			// connect() later returns false.
			Logger.dlog(TAG, "WebSocketProxy: " + e.toString());
			e.printStackTrace();
		}
	}

	@Override
	public boolean connect(final boolean mode) {
		if (wsClient != null && !wsClient.isOpen()) {
			if (!mode) {// secure WebSocket connection requested
				try {
					wsClient.setSocket(SSLSocketFactory.getDefault().createSocket());
				} catch (Exception e) {
					Logger.dlog(TAG, "connect: " + e.toString());
					e.printStackTrace();
					return false;
				}
			}
			// The library connects on its own thread, so true means only that the attempt started;
			// readiness comes later through onProxyReady.
			wsClient.connect();
			return true;
		}
		// Reached when construction failed or the client is already open.
		return false;
	}

	@Override
	public void sendMessage(final String message) {
		if (wsClient != null && wsClient.isOpen()) {
			wsClient.send(message);
			Logger.dlog(TAG, "sendMessage: message sent - " + message);
		} else
			Logger.dlog(TAG, "sendMessage: message did not send due to wsClient problem.");
	}
	
	@Override
	public void disconnect() {
		if (wsClient != null && wsClient.isOpen()) {
			Logger.dlog(TAG, "disconnect request acknowledged...");
			// Set before close() so that onClose, which reads it on the handler thread, reports
			// the disconnect as forced.
			isForcedClosed = true;
			wsClient.close();
		} else {
			Logger.dlog(TAG, "disconnect: wsClient is either closed or null.");
			// A connection still opening is closed once it opens.
			isForcedClosed = true;
		}
	}
}
