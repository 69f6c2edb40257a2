package org.videolan.libvlc;

import android.content.Context;
import android.util.Log;
import android.view.Surface;

/**
 * Stand-in for libVLC (a renderer, not rebuilt). It decodes nothing: it keeps the media and the
 * play state, logs each media it is asked to play, and reports playing, paused, stopped and
 * error events through EventHandler as the real player does.
 */
public class LibVLC {
	private static final String TAG = "LibVLC";
	private static LibVLC instance;

	private String mrl;
	private boolean playing;

	public interface OnNativeCrashListener {
		public void onNativeCrash();
	}

	public static synchronized LibVLC getInstance() {
		if (instance == null) instance = new LibVLC();
		return instance;
	}

	public void setHardwareAcceleration(int mode) {}
	public void setSubtitlesEncoding(String encoding) {}
	public void setAout(int aout) {}
	public void setTimeStretching(boolean enabled) {}
	public void setChroma(String chroma) {}
	public void setVerboseMode(boolean verbose) {}
	public void setVout(int vout) {}
	public void setOnNativeCrashListener(OnNativeCrashListener listener) {}
	public void init(Context context) {}
	public void attachSurface(Surface surface, IVideoPlayer player) {}
	public void detachSurface() {}
	public void closeAout() {}

	public void playMRL(String mrl) {
		this.mrl = mrl;
		Log.i(TAG, "playMRL " + mrl);
		if (mrl == null || mrl.isEmpty()) {
			playing = false;
			EventHandler.getInstance().callback(EventHandler.MediaPlayerEncounteredError);
		} else {
			play();
		}
	}

	public boolean isPlaying() {
		return playing;
	}

	public void play() {
		if (mrl != null && !mrl.isEmpty()) {
			playing = true;
			EventHandler.getInstance().callback(EventHandler.MediaPlayerPlaying);
		}
	}

	public void pause() {
		playing = false;
		EventHandler.getInstance().callback(EventHandler.MediaPlayerPaused);
	}

	public void stop() {
		playing = false;
		EventHandler.getInstance().callback(EventHandler.MediaPlayerStopped);
	}

	public void destroy() {
		playing = false;
		mrl = null;
	}
}
