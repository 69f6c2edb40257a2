/*
 * A SurfaceView that drives a LibVLC player and plays entries of a string playlist by index.
 * setPlaylist stores the list and configures LibVLC, then registers VideoHandler with the global
 * EventHandler. The surface callbacks attach and detach the drawing surface. Player events reach
 * VideoHandler as messages, and it forwards them to the VideoStatusListener and applies
 * size-change messages through setSize. setSize fits the video inside the view size captured at
 * the first surfaceCreated. releasePlayer undoes createPlayer and clears the holder.
 */
package com.dordeza.ateam.icamera.utils;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import com.dordeza.ateam.icamerasdk4android.utils.Logger;

import java.lang.ref.WeakReference;

import org.videolan.libvlc.EventHandler;
import org.videolan.libvlc.IVideoPlayer;
import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.LibVlcUtil;

public class VLCVideoView extends SurfaceView implements SurfaceHolder.Callback,
		IVideoPlayer {
	private String TAG = "VLC-VIDEO-VIEW";
	/**
	 * Captured once in surfaceCreated and used as the bounds that setSize fits the video into.
	 */
	private int original_width;
	private int original_height;
	private boolean isOriginalDimenSaved = false;
	
	public interface VideoStatusListener {
		public void onPlayed();
		public void onPaused();
		public void onStopped();
		public void onFinished();
		public void onError();
	}
	
	private Handler mHandler;
	private LibVLC libvlc;
	private boolean isPlaying;
	private boolean isPrepared;

	private String[] playlist;

	/**
	 * -1 means nothing has been played since the last setPlaylist, and replayCurrentVideo then
	 * does nothing.
	 */
	private int recentPlayedIndex = -1;
	/**
	 * Used as the message what for size changes; LibVLC events are read from the message bundle's
	 * "event" entry instead.
	 */
	private static int videoSizeChanged = -1;
	private int width;
	private int height;

	private SurfaceHolder holder;

	private VideoHandler mVideoHandler;
	private VideoStatusListener videoStatusListener;

	public VLCVideoView(Context context) {
		super(context);
		init();
	}

	public VLCVideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public VLCVideoView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		// Configure the view
		holder = getHolder();
		holder.addCallback(this);

		// Handler will be used by libVlc events
		mVideoHandler = new VideoHandler(this);
		// Created on the constructing thread and used to post the error callback from
		// eventHardwareAccelerationError.
		mHandler = new Handler();
	}

	public void setPlaylist(String[] playlist) {
		this.playlist = playlist;
		// Nothing of the new list has been played yet.
		recentPlayedIndex = -1;
		// Each new playlist runs the whole LibVLC setup again and registers the handler again.
		createPlayer(null);
	}

	public String[] getPlaylist() {
		return playlist;
	}

	public void play(int index) {
		// An index past the end is ignored. For example, with a one-entry live playlist, play(1)
		// does nothing.
		if (libvlc != null && index < playlist.length) {
			if (libvlc.isPlaying())
				libvlc.stop();
			// Recorded so that replayCurrentVideo can restart this entry.
			recentPlayedIndex = index;
			libvlc.playMRL(playlist[index]);
			isPlaying = true;
		}
	}

	public void pause() {
		if (libvlc != null && libvlc.isPlaying()) {
			libvlc.pause();
		}
	}

	public void resume() {
		if (libvlc != null && !libvlc.isPlaying()) {
			libvlc.play();
		}
	}

	public void stop() {
		if (libvlc != null && libvlc.isPlaying()) {
			libvlc.stop();
		}
	}
	
	public void replayCurrentVideo() {
		if (libvlc != null && recentPlayedIndex != -1) {
			// Stops first so the entry restarts from its beginning instead of continuing.
			libvlc.stop();
			libvlc.playMRL(playlist[recentPlayedIndex]);
		}
	}

	public void setVideoStatusListener(VideoStatusListener listener) {
		videoStatusListener = listener;
	}

	// Create libVlc
	private void createPlayer(String media) {
		try {
			// releasePlayer drops the holder, so a player made again takes it back.
			holder = getHolder();
			// Create a new media player
			libvlc = LibVLC.getInstance();
			libvlc.setHardwareAcceleration(0);
			libvlc.setSubtitlesEncoding("");
			libvlc.setAout(2);
			libvlc.setTimeStretching(true);
			libvlc.setChroma("RV32");
			libvlc.setVerboseMode(true);
			if (LibVlcUtil.isGingerbreadOrLater()) {
				libvlc.setVout(2);
			} else {
				libvlc.setVout(0);
			}
			libvlc.setOnNativeCrashListener(onNativeCrashedListener);
			libvlc.init(getContext());
			// Routes player events to VideoHandler; releasePlayer removes it again.
			EventHandler.getInstance().addHandler(mVideoHandler);
			holder.setFormat(PixelFormat.RGBX_8888);
			holder.setKeepScreenOn(true);
		} catch (Exception e) {
			// A failure is only logged, and the player fields keep whatever state they reached.
			Log.d(TAG, "VLC ERROR - createPlayer: " + e.toString());
			e.printStackTrace();
		}
	}

	public void releasePlayer() {
		if (libvlc == null)
			return;
		// Removed before stopping, so the stop raises no further status callbacks.
		EventHandler.getInstance().removeHandler(mVideoHandler);
		try {
			libvlc.stop();
			libvlc.detachSurface();
			// While the holder is null, setSize returns at once; createPlayer fetches the holder
			// again.
			holder = null;
			libvlc.closeAout();
			libvlc.destroy();
			libvlc = null;
		} catch (Exception e) {
			Log.d(TAG, "VLC ERROR - releasePlayer: " + e.toString());
			e.printStackTrace();
		}
		this.width = 0;
		this.height = 0;

	}
	
	private LibVLC.OnNativeCrashListener onNativeCrashedListener = new LibVLC.OnNativeCrashListener() {

		@Override
		public void onNativeCrash() {
			Logger.dlog(TAG,
					"VLCVLCVLCVLCVLCVLC--------- NATIVE CRASH!! ----------VLCVLCVLCVLCVLCVLC");
		}
	};

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		Logger.dlog(TAG, "VLCVideoView ---> surfaceCreated " + this.getWidth() + " and " + this.getHeight());
		// Saved only once, so later layout changes made by setSize do not move the reference
		// bounds.
		if(!isOriginalDimenSaved) {
			original_width = getWidth();
			original_height = getHeight();
			isOriginalDimenSaved = true;
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder surfaceholder, int format,
			int width, int height) {
		if (libvlc != null) {
			try {
				
				// Attached on every change, including the first one after the surface is created.
				libvlc.attachSurface(surfaceholder.getSurface(), this);
			} catch (Exception e) {
				Log.d(TAG, "VLC ERROR - surfaceChanged: " + e.toString());
				e.printStackTrace();
			}
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// surfaceChanged attaches the next surface.
		if (libvlc != null)
			libvlc.detachSurface();
	}

	@Override
	public void setSurfaceLayout(int width, int height, int visible_width,
			int visible_height, int sar_num, int sar_den) {
		// Hands the size to VideoHandler, so setSize runs on the handler's thread and not in this
		// callback.
		Message msg = Message.obtain(mVideoHandler, videoSizeChanged, width,
				height);
		msg.sendToTarget();
	}

	@Override
	public int configureSurface(Surface surface, int width, int height, int hal) {
		Log.d(TAG, "configureSurface: width = " + width + ", height = "
				+ height);

		// Returns -1 on ICS or later or with no surface, 0 when a dimension is zero, and 1 after
		// applying the format and fixed size.
		if (LibVlcUtil.isICSOrLater() || surface == null) {
			return -1;
		}
		if (width * height == 0) {
			return 0;
		}

		if (hal != 0) {
			holder.setFormat(hal);
		}
		holder.setFixedSize(width, height);
		return 1;
	}

	@Override
	public void eventHardwareAccelerationError() {
		// The error listener runs later on mHandler's thread, while the player is released at
		// once.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (videoStatusListener != null)
					videoStatusListener.onError();
			}
		});
		releasePlayer();
		Logger.dlog(TAG, "VLC ERROR - eventHardwareAccelerationError.");
	}

	public static class VideoHandler extends Handler {
		private WeakReference<VLCVideoView> view;

		public VideoHandler(VLCVideoView videoView) {
			view = new WeakReference<VLCVideoView>(videoView);
		}

		@Override
		public void handleMessage(Message msg) {
			VLCVideoView player = view.get();
			if (player == null)
				return;
			// Size messages carry width in arg1 and height in arg2, for example 640 and 480.
			if (msg.what == videoSizeChanged) {
				player.setSize(msg.arg1, msg.arg2);
			}
			Bundle data = msg.getData();
			if (player.videoStatusListener != null) {
				switch (data.getInt("event")) {
				case EventHandler.MediaPlayerPlaying:
					player.videoStatusListener.onPlayed();
					break;
				case EventHandler.MediaPlayerStopped:
					player.videoStatusListener.onStopped();
					break;
				case EventHandler.MediaPlayerPaused:
					player.videoStatusListener.onPaused();
					break;
				case EventHandler.MediaPlayerEndReached:
					player.videoStatusListener.onFinished();
					break;
				case EventHandler.MediaPlayerEncounteredError:
					player.videoStatusListener.onError();
					break;
				}
			}
		}
	};

	private void setSize(int width, int height) {
		if (holder == null) {
			return;
		}

		this.width = width;
		this.height = height;
		// Zero or 1x1 sizes are stored but do not change the layout.
		if (width * height <= 1) {
			return;
		}
		float videoAspectRatio = width / (float)height;
		float screenAspectRatio = original_width / (float)original_height;
		
		Logger.dlog(TAG, "VLCVideoView ---> setSize: Set holder size to " + width + " and " + height);
		holder.setFixedSize(width, height);
		ViewGroup.LayoutParams lp = getLayoutParams();
		
		// Fit the video inside the original view bounds, keeping its aspect ratio
		if(screenAspectRatio < videoAspectRatio) {
			lp.width = original_width;
			lp.height = (int) (original_width / videoAspectRatio);
		} else {
			lp.width = (int) (original_height * videoAspectRatio);
			lp.height = original_height;
		}
		
		Logger.dlog(TAG, "VLCVideoView ---> setSize: Set surface size to " + lp.width + " and " + lp.height);
		
		setLayoutParams(lp);
		invalidate();
	}
}
