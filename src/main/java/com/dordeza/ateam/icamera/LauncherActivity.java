/*
 * Shows a full-screen splash, then after a short delay opens either the main screen or sign-in and
 * closes itself. The choice depends on whether the background service reports that it is working.
 * If the splash is destroyed before the delay ends, the pending launch is dropped, so nothing
 * opens.
 */
package com.dordeza.ateam.icamera;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;
import android.view.WindowManager;

import com.dordeza.ateam.icamera.utils.PersistentService;
import com.dordeza.ateam.icamerasdk4android.utils.Logger;

public class LauncherActivity extends Activity {
	private String TAG = "LAUNCHER-ACTIVITY";
	
	private SharedPreferences preferences;
	private Handler handler = new Handler();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Together with the no-title feature, this makes the splash cover the whole screen,
		// including the status bar.
		this.getWindow().setFlags( 
			WindowManager.LayoutParams.FLAG_FULLSCREEN, 
			WindowManager.LayoutParams.FLAG_FULLSCREEN );
		setContentView(R.layout.activity_launcher);
		
		preferences = getSharedPreferences("preferences", MODE_PRIVATE);
		
		Logger.dlog(TAG, ">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>CPU ARCH: " + Build.CPU_ABI);
		
		// The launch runs on the main thread after 2500 ms; onDestroy removes it if the splash
		// closes first.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				LaunchAppCoreAndFinish();
			}
		}, 2500);
	}
	
	private void LaunchAppCoreAndFinish() {
		Intent intent = null;
		
		// A running service means the user can go straight to the main screen; otherwise the user
		// has to sign in first.
		if(PersistentService.isWorking == true) {
			//redirect to mgr ui
			intent = new Intent(this, MainActivity.class);
			startActivity(intent);
		} else {			
			//redirect to signin
			intent = new Intent(this, SigninActivity.class);
			startActivity(intent);
		}

		// Finishing removes the splash from the back stack, so pressing back never returns to it.
		finish();
	}
	
	@Override
	protected void onDestroy() {
		// A splash left before the delay ends opens nothing.
		handler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}
}
