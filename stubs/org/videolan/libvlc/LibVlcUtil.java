package org.videolan.libvlc;

import android.os.Build;

/**
 * Stand-in for libVLC's (a renderer, not rebuilt) platform checks.
 */
public class LibVlcUtil {
	public static boolean isGingerbreadOrLater() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD;
	}

	public static boolean isICSOrLater() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
	}
}
