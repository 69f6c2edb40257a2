/*
 * Wraps a VLCVideoView with a title, a loading spinner and a control bar, and switches it between
 * one live stream and a list of event clips. The caller stores sources with setLiveVideoSource and
 * setEventVideoSourcesAndTitles, then calls playLive or playEventVideo; each loads a playlist into
 * the video view, resets the on-screen display for the mode and starts playback. Status callbacks
 * from the video view update the isStarted and isPaused flags, the spinner and the play button
 * icon, and the button click listener reads those flags to choose replay, pause or resume. Tapping
 * the video toggles the title, and the control bar only outside live mode.
 */
package com.dordeza.ateam.icamera.utils;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dordeza.ateam.icamera.R;
import com.dordeza.ateam.icamerasdk4android.utils.Logger;

public class VLCPlayerView extends RelativeLayout {
	
	private String TAG = "VLC-PLAYER-VIEW";
	private VLCVideoView videoView;
	
	private ProgressBar loading;
	
	/**
	 * Only the status callbacks write these two flags. The play button uses them: not started
	 * replays, started and not paused pauses, started and paused resumes.
	 */
	private boolean isStarted = false;
	private boolean isPaused = false;
	/**
	 * False in live mode, so toggling the display back on keeps the control bar hidden.
	 */
	private boolean isControlsEnabled = true;
	private boolean isLiveMode = false;
	private boolean isOSDShown = true;
	
	private String liveSrc;
	/**
	 * Index-aligned with eventVideoTitles. Index 1 is read without a length check, and a null
	 * there means there is no second clip.
	 */
	private String[] eventVideoSrcs;
	private String[] eventVideoTitles;
	
	private LinearLayout llControls;
	private ImageView btPlay;
	private ImageView btStop;
	private ImageView btV1;
	private ImageView btV2;
	private TextView  tvTitle;
	
	public VLCPlayerView(Context context) {
		super(context);
		init(context);
	}

	public VLCPlayerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public VLCPlayerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}
	
	/**
	 * Binds the children of the inflated layout and wires the listeners. It starts in live mode,
	 * so the control bar stays hidden until event playback begins.
	 */
	private void init(Context context) {
		View.inflate(context, R.layout.view_vlcplayerview, this);
		
		llControls = (LinearLayout) findViewById(R.id.view_vlcplayerview_linearLayout1);
		tvTitle = (TextView) findViewById(R.id.view_vlcplayerview_textView1);
		btPlay = (ImageView) findViewById(R.id.view_vlcplayerview_imageView1);
		btStop = (ImageView) findViewById(R.id.view_vlcplayerview_imageView2);
		btV1   = (ImageView) findViewById(R.id.view_vlcplayerview_imageView3);
		btV2   = (ImageView) findViewById(R.id.view_vlcplayerview_imageView4);
		
		loading = (ProgressBar) findViewById(R.id.view_vlcplayerview_progressBar1);
		// Stays visible until onPlayed or onError hides it.
		loading.setVisibility(View.VISIBLE);
		
		tvTitle.setTextColor(Color.WHITE);
		btPlay.setOnClickListener(mOnClickListener);
		btStop.setOnClickListener(mOnClickListener);
		btV1.setOnClickListener(mOnClickListener);
		btV2.setOnClickListener(mOnClickListener);
		videoView = (VLCVideoView) findViewById(R.id.view_vlcplayerview_vLCVideoView1);
		
		videoView.setVideoStatusListener(new VLCVideoView.VideoStatusListener() {
			
			@Override
			public void onPlayed() {
				isStarted = true;
				isPaused = false;
				loading.setVisibility(View.GONE);
				// Buttons are disabled by ResetControllerButtons when playback starts. Only a
				// playing event or an error turns them back on, so they stay inert while media loads.
				ToggleControllerButtonsAccessibility(true);
				btPlay.setImageResource(R.drawable.controller_pause);
			}
			
			@Override
			public void onPaused() {
				isStarted = true;
				isPaused = true;
				btPlay.setImageResource(R.drawable.controller_play);
			}
			
			@Override
			public void onFinished() {
				isStarted = false;
				isPaused = false;
				btPlay.setImageResource(R.drawable.controller_play);
			}
			
			@Override
			public void onStopped() {
				isStarted = false;
				isPaused = false;
				btPlay.setImageResource(R.drawable.controller_play);
			}
			
			@Override
			public void onError() {
				isPaused = isStarted = false;
				
				Logger.dlog(TAG, "VLC ERROR");
				
				// The message depends on the mode. Clearing both flags and enabling the buttons lets
				// the play button restart via replayCurrentVideo instead of resume.
				SetTitleText(isLiveMode ? "Live not available" : "Player reports error");
				ToggleControllerButtonsAccessibility(true);
				if (loading != null) {
					loading.setVisibility(View.GONE);
				}
			}
		});
		
		videoView.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ToggleOnScreenDisplayVisibility(!isOSDShown);
			}
		});
		
		// Set before the reset, so the display starts with the "LIVE" title and no controls.
		isLiveMode = true;
		ResetOnScreenDisplay();
	}
	
	public void setLiveVideoSource(String src) {
		// Only stores the source; playLive starts it, and until then the spinner keeps showing.
		loading.setVisibility(VISIBLE);
		liveSrc = src;
	}
	
	public void setEventVideoSourcesAndTitles(String[] srcs, String[] titles) {
		eventVideoSrcs = srcs;
		eventVideoTitles = titles;
		// VLCVideoView.setPlaylist also runs the player setup again and clears its last played
		// index.
		videoView.setPlaylist(eventVideoSrcs);
	}
	
	public void playLive() {
		// With no live source nothing happens, and the spinner shown by setLiveVideoSource stays
		// up.
		if (liveSrc != null) {
			isLiveMode = true;
			// A new one-element array on each call, so the reference check in playEventVideo
			// always finds it differs from eventVideoSrcs.
			videoView.setPlaylist(new String[] {liveSrc});
			ResetOnScreenDisplay();
			videoView.play(0);
		}
	}
	
	public void playEventVideo(int idx) {
		// Does nothing until some playlist has been set.
		if (videoView.getPlaylist() != null) {
			// Live playback leaves only the live source in the playlist, so the clips go back first.
			if (videoView.getPlaylist() != eventVideoSrcs) videoView.setPlaylist(eventVideoSrcs);
			isLiveMode = false;
			// Index 0 highlights button 1; any other index highlights button 2 and shows it at
			// full opacity.
			if (idx == 0) {
				btV1.setImageResource(R.drawable.controller_video1_pressed);
				btV2.setImageResource(R.drawable.controller_video2);
				
				if (eventVideoSrcs[1] == null) {
					// The second button is dimmed when there is no second video, and shown in full
					// otherwise.
					btV2.setAlpha(0.5f);
				} else {
					btV2.setAlpha(1.0f);
				}
			}
			else {
				btV1.setImageResource(R.drawable.controller_video1);
				btV2.setAlpha(1.0f);
				btV2.setImageResource(R.drawable.controller_video2_pressed);
			}
			
			// Runs after isLiveMode is cleared, so it shows the control bar and disables the
			// buttons until onPlayed.
			ResetOnScreenDisplay();
			videoView.play(idx);
			// Replaces the "Event Playback" text set by the reset with the clip's own title.
			SetTitleText(eventVideoTitles[idx]);
		}
	}
	
	private void ResetOnScreenDisplay() {
		
		tvTitle.setVisibility(View.VISIBLE);
		
		if (isLiveMode) {
			SetTitleText("LIVE");
			llControls.setVisibility(View.GONE);
			isControlsEnabled = false;
		}
		else {
			SetTitleText("Event Playback");
			llControls.setVisibility(View.VISIBLE);
			isControlsEnabled = true;
			ResetControllerButtons();
		}
		
		isOSDShown = true;
	}
	
	private void SetTitleText(String text) {
		tvTitle.setText(text);
	}
	
	/**
	 * With controls disabled, as in live mode, toShow true shows only the title and the bar stays
	 * gone.
	 */
	private void ToggleOnScreenDisplayVisibility(boolean toShow) {
		tvTitle.setVisibility(toShow ? View.VISIBLE : View.GONE);
		llControls.setVisibility(toShow && isControlsEnabled ? View.VISIBLE : View.GONE);
		isOSDShown = toShow;
	}
	
	/**
	 * Sets the pause icon ahead of playback. onPaused, onStopped and onFinished switch it back to
	 * the play icon.
	 */
	private void ResetControllerButtons() {
		ToggleControllerButtonsAccessibility(false);
		btPlay.setImageResource(R.drawable.controller_pause);
	}
	
	private void ToggleControllerButtonsAccessibility(boolean toEnable) {
		btPlay.setEnabled(toEnable);
		btStop.setEnabled(toEnable);
		btV1.setEnabled(toEnable);
		btV2.setEnabled(toEnable);
	}
	
	/**
	 * The mode and isControlsEnabled stay as they were, so a later tap on the video can bring the
	 * control bar back outside live mode.
	 */
	public void showAsOffline() {
		SetTitleText("This iCamera is offline");
		loading.setVisibility(GONE);
		llControls.setVisibility(GONE);
	}
	
	public boolean isLiveVideoMode() {
		return isLiveMode;
	}
	
	/**
	 * Stops only if the player reports that it is playing, and keeps the player for later use.
	 */
	public void stopImmediately() {
		if (videoView != null) {
			videoView.stop();
		}
	}
	
	/**
	 * Releases the native player. Setting a playlist again creates it anew.
	 */
	public void finalizePlayer() {
		if (videoView != null) {
			videoView.releasePlayer();
		}
	}
	
	private View.OnClickListener mOnClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View view) {
			
			switch (view.getId()) {
			case R.id.view_vlcplayerview_imageView1:// PLAY / PAUSE
				// After a stop, end or error, isStarted is false, so the button restarts the last
				// played entry from the beginning.
				if (!isStarted) {
					loading.setVisibility(View.VISIBLE);
					videoView.replayCurrentVideo();
				}
				else {
					if (!isPaused) {
						videoView.pause();
					}
					else {
						videoView.resume();
					}
				}
				break;
			case R.id.view_vlcplayerview_imageView2:// STOP
				videoView.stop();
				break;
			case R.id.view_vlcplayerview_imageView3:// EVENT VIDEO 1
				
				// playEventVideo sets the same title again after the reset.
				SetTitleText(eventVideoTitles[0]);
				playEventVideo(0);
				break;
			case R.id.view_vlcplayerview_imageView4:// EVENT VIDEO 2
				// The second clip button does nothing when there is no second source.
				if (eventVideoSrcs[1] != null) {
					SetTitleText(eventVideoTitles[1]);
					playEventVideo(1);
				}
				
				break;
			}
		}
	};
}
