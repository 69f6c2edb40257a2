/*
 * Checks where the splash screen leads once its delay has passed. With no session it opens
 * sign-in. After signIn has started a session through PersistentService, it opens MainActivity.
 */
package com.dordeza.ateam.icamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;

public class LauncherActivityTest extends CloudTestBase {

	/**
	 * Idles 2000 ms of looper time and expects nothing started yet, then 600 ms more and expects
	 * the next activity and the splash finishing. That puts the delay between 2000 and 2600 ms.
	 */
	private static String afterSplash() {
		LauncherActivity activity = Robolectric.buildActivity(LauncherActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
		assertNull(shadowOf(activity).getNextStartedActivity());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertTrue(activity.isFinishing());
		return next.getComponent().getClassName();
	}

	@Test
	public void splashOpensSigninAfterDelay() {
		assertEquals(SigninActivity.class.getName(), afterSplash());
	}

	@Test
	public void splashOpensMainWhileASessionRuns() throws Exception {
		signIn();
		assertEquals(MainActivity.class.getName(), afterSplash());
	}
}
