package org.videolan.libvlc;

import android.view.Surface;

/**
 * Stand-in for libVLC's (a renderer, not rebuilt) view callback interface.
 */
public interface IVideoPlayer {
	public void setSurfaceLayout(int width, int height, int visible_width, int visible_height, int sar_num, int sar_den);
	public int configureSurface(Surface surface, int width, int height, int hal);
	public void eventHardwareAccelerationError();
}
