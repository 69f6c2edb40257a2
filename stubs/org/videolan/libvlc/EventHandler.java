package org.videolan.libvlc;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for libVLC's (a renderer, not rebuilt) event hub: each player event goes to every
 * registered handler as a message whose data holds the event code under "event".
 */
public class EventHandler {
	public static final int MediaPlayerPlaying = 0x104;
	public static final int MediaPlayerPaused = 0x105;
	public static final int MediaPlayerStopped = 0x106;
	public static final int MediaPlayerEndReached = 0x109;
	public static final int MediaPlayerEncounteredError = 0x10a;

	private static final EventHandler instance = new EventHandler();
	private final List<Handler> handlers = new ArrayList<Handler>();

	public static EventHandler getInstance() {
		return instance;
	}

	public synchronized void addHandler(Handler handler) {
		if (!handlers.contains(handler)) handlers.add(handler);
	}

	public synchronized void removeHandler(Handler handler) {
		handlers.remove(handler);
	}

	synchronized void callback(int event) {
		for (Handler handler : handlers) {
			Message msg = Message.obtain(handler);
			Bundle data = new Bundle();
			data.putInt("event", event);
			msg.setData(data);
			msg.sendToTarget();
		}
	}
}
