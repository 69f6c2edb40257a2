/*
 * Starts CloudStandIn and points MainActivity at it. Launches LauncherActivity from the package's
 * own launch intent and idles the looper until the splash starts its next screen. Then builds that
 * screen and prints its view tree to standard output before stopping the cloud.
 */
package com.dordeza.ateam.icamera;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cloudstandin.CloudStandIn;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The README's start command: starts the cloud stand-in on this machine, launches the app as
 * Android does (its launcher intent opens LauncherActivity) under Robolectric, follows the splash
 * to the screen it opens, and prints that screen's views.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		CloudStandIn cloud = CloudStandIn.start("stubs/cloudstandin/cloud.json");
		MainActivity.cloudUri = cloud.cloudUri();
		System.out.println("Cloud stand-in at " + cloud.cloudUri());

		Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.dordeza.ateam.icamera");
		LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class, launch).setup().get();
		// 2500 ms covers the splash delay, which LauncherActivityTest finds between 2000 and 2600
		// ms.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
		Intent next = shadowOf(launcher).getNextStartedActivity();
		System.out.println("The splash opened " + next.getComponent().getShortClassName());

		// In a fresh run with no session, the splash leads to sign-in, so that screen is built
		// from its intent.
		SigninActivity signin = Robolectric.buildActivity(SigninActivity.class, next).setup().get();
		print(signin.getWindow().findViewById(android.R.id.content), "");
		cloud.stop();
	}

	private static void print(View view, String indent) {
		// Each view's label is its content description in brackets. A TextView instead shows its
		// text in quotes, its hint in parentheses if the text is empty, or nothing.
		String text = view.getContentDescription() != null ? " [" + view.getContentDescription() + "]" : "";
		if (view instanceof TextView) {
			TextView tv = (TextView) view;
			text = tv.getText().length() > 0 ? " \"" + tv.getText() + "\"" : tv.getHint() != null ? " (" + tv.getHint() + ")" : "";
		}
		System.out.println(indent + view.getClass().getSimpleName() + text);
		// Recurses into each child of a ViewGroup, indenting two more spaces per level.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
			print(((ViewGroup) view).getChildAt(i), indent + "  ");
	}
}
