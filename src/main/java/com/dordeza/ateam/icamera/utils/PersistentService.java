/*
 * Runs an Android service that signs in through the SDK's UserService with credentials from the
 * start intent and turns its callbacks into local broadcasts on intentAction, each with an int
 * "feed" signal and, where relevant, a "serialno" or "cuid" extra. When the session connects, it
 * hooks alarm and online/offline listeners onto every bound camera, plus a listener for new
 * cameras that gives each later-bound camera the same hooks. Alarm events raise a per-camera
 * unread counter that other classes read and reset through static methods. Alarm and status events
 * also post notifications gated by user preferences. The UserService, CameraManager, counters and
 * isWorking flag are static, so the rest of the app shares them.
 */
package com.dordeza.ateam.icamera.utils;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.dordeza.ateam.icamera.MainActivity;
import com.dordeza.ateam.icamera.R;
import com.dordeza.ateam.icamerasdk4android.BindedCamera;
import com.dordeza.ateam.icamerasdk4android.CameraManager;
import com.dordeza.ateam.icamerasdk4android.UserService;
import com.dordeza.ateam.icamerasdk4android.interfaces.AlarmEventListener;
import com.dordeza.ateam.icamerasdk4android.interfaces.OnCameraStatusUpdatedListener;
import com.dordeza.ateam.icamerasdk4android.interfaces.OnNewCameraChangedListener;
import com.dordeza.ateam.icamerasdk4android.interfaces.OnServiceUpdatedListener;
import com.dordeza.ateam.icamerasdk4android.utils.Configuration;
import com.dordeza.ateam.icamerasdk4android.utils.Logger;

import java.util.HashMap;
import java.util.Map;

/**
 * 
 *         Persistent service to serve as iCamera SDK Service. <br>
 *         Service events are sent as local broadcasts with the "feed" extra.
 * 
 *         <br>
 *         Use the followings as Intent Data when starting Service
 *         <li>username
 *         <li>email
 *         <li>password
 *         <li>access_token
 *         <li>subprotocol
 *         <li>host
 *         <li>path
 * 
 */
public class PersistentService extends Service{

	private String TAG = "PERSISTENT-SERVICE";
	
	public static final int SIGNAL_SERVICE_DISCONNECTED = -1;
	public static final int SIGNAL_SERVICE_DISCONNECTED_ABNORMALLY = -2;
	public static final int SIGNAL_SERVICE_READY = 0;
	public static final int SIGNAL_SERVICE_CONNECTED = 1;
	public static final int SIGNAL_NEWCAM_JOINED = 11;
	public static final int SIGNAL_NEWCAM_LEFT = 12;
	public static final int SIGNAL_NEWCAM_BINDING = 13;
	public static final int SIGNAL_NEWCAM_BINDED = 14;
	public static final int SIGNAL_CAM_ONLINE = 21;
	public static final int SIGNAL_CAM_OFFLINE = 22;
	public static final int SIGNAL_CAM_UNBINDING = 23;
	public static final int SIGNAL_CAM_UNBINDED = 24;
	public static final int SIGNAL_EVENT_PIR = 41;
	public static final int SIGNAL_EVENT_AUDIO = 42;
	
	/**
	 * Replaced on each start command and read by other classes; null until the service first
	 * starts.
	 */
	public static UserService us;
	public static CameraManager cm;
	/**
	 * True from onServiceConnected until a disconnect callback or onDestroy.
	 */
	public static boolean isWorking = false;
	/**
	 * Maps a camera's cuid to its count of PIR and audio events; null until the first connection,
	 * and cleared rather than nulled on disconnect.
	 */
	private static Map<String, Integer> unreadEvents;
	private SharedPreferences preferences;
	private Bitmap notiIcon;
	
	/**
	 * Receivers must register for this action with the LocalBroadcastManager to get the feed
	 * signals.
	 */
	public static String intentAction = "com.dordeza.ateam.icameraviewerhyper.ape";
	private LocalBroadcastManager lbManager;
	
	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means the service can only be started, not bound.
		return null;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);
		
		// initialize common variables
		preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		lbManager = LocalBroadcastManager.getInstance(getApplicationContext());
		
		// extract intent bundle data
		Bundle bundle = intent.getExtras();
		// Bundle.getString gives null for a missing key, so absent extras reach the SDK as null
		// fields; the single subprotocol is wrapped in a one-element array.
		Configuration.User user = new Configuration.User();
		user.username = bundle.getString("username");
		user.email = bundle.getString("email");
		user.password = bundle.getString("password");
		user.cloud.accessToken = bundle.getString("access_token");
		user.cloud.subprotocols = new String[]{bundle.getString("subprotocol")};
		user.cloud.host = bundle.getString("host");
		user.cloud.userAgentUri = bundle.getString("path");
		
		// initialize UserService & CameraManager
		cm = new CameraManager();
		// Each start command builds a fresh CameraManager and UserService and replaces the static
		// references to them.
		us = new UserService(cm, user);
		us.setOnServiceUpdatedListener(new OnServiceUpdatedListener() {
			@Override
			public void onServiceReady() {
				
				// callback when service is ready to be used
				
				Intent toMainActivity = new Intent(intentAction);
				toMainActivity.putExtra("feed", SIGNAL_SERVICE_READY);
				lbManager.sendBroadcast(toMainActivity);
			}
			
			@Override
			public void onServiceMessage() {}
			
			@Override
			public void onServiceError(String message) {}
			
			@Override
			public void onServiceDisconnected(boolean isIntendedToStop) {
				
				// callback when service is disconnected
				
				isWorking = false;
				// A disconnect can arrive before any connection, while the map is still null.
				if (unreadEvents != null)
					unreadEvents.clear();
				Intent toMainActivity = new Intent(intentAction);
				toMainActivity.putExtra("feed", isIntendedToStop? SIGNAL_SERVICE_DISCONNECTED : SIGNAL_SERVICE_DISCONNECTED_ABNORMALLY);
				// lbManager is nulled in onDestroy, so a disconnect reported after destruction
				// skips the broadcast.
				if (lbManager != null)
					lbManager.sendBroadcast(toMainActivity);
			}
			
			@Override
			public void onServiceConnected() {
				
				// callback when service is connected
				
				isWorking = true;
				// Must exist before the loop below, since AddUnreadEventsTrackFor writes into it;
				// a reconnect starts every count again from zero.
				unreadEvents = new HashMap<String, Integer>();
				
				Intent toMainActivity = new Intent(intentAction);
				toMainActivity.putExtra("feed", SIGNAL_SERVICE_CONNECTED);
				lbManager.sendBroadcast(toMainActivity);
				
				// Only cameras already bound at connect time are set up here; cameras bound later
				// get the same three setups in onNewCameraBinded.
				for (BindedCamera bcam : cm.getAllBindedCameras()) {
					AddUnreadEventsTrackFor(bcam);
					SetupAlarmEventListenerCallbackFor(bcam);
					SetupCameraOnOffListenersFor(bcam);
				}
				
				SetupNewCameraListenerCallback();
			}
		});
		us.init();
		
		// START_REDELIVER_INTENT makes Android redeliver the last start intent if the process is
		// killed, so the credentials in its extras are there again on restart.
		return START_REDELIVER_INTENT;
	}
	
	private void SetupNewCameraListenerCallback() {
		// Join, leave and binding only broadcast the serial number; only a completed binding adds
		// tracking and listeners.
		us.setOnNewCameraChangedListener(new OnNewCameraChangedListener() {
			@Override
			public void onNewCameraLeft(String serialNumber) {
				
				// callback when new camera left of specified serial no
				
				Intent toMainActivity = new Intent(intentAction);
				toMainActivity.putExtra("feed", SIGNAL_NEWCAM_LEFT);
				toMainActivity.putExtra("serialno", serialNumber);
				lbManager.sendBroadcast(toMainActivity);
			}
			
			@Override
			public void onNewCameraJoined(String serialNumber) {
				
				// callback when new camera joined to user
				
				Intent toMainActivity = new Intent(intentAction);
				toMainActivity.putExtra("feed", SIGNAL_NEWCAM_JOINED);
				toMainActivity.putExtra("serialno", serialNumber);
				lbManager.sendBroadcast(toMainActivity);
			}
			
			@Override
			public void onNewCameraBinding(String serialNumber) {
				
				// callback when new camera is binding
				
				Intent toMainActivity = new Intent(intentAction);
				toMainActivity.putExtra("feed", SIGNAL_NEWCAM_BINDING);
				toMainActivity.putExtra("serialno", serialNumber);
				lbManager.sendBroadcast(toMainActivity);
			}
			
			@Override
			public void onNewCameraBinded(String serialNumber, String cuid) {
				
				// callback when new camera is binded
				Intent toMainActivity = new Intent(intentAction);
				toMainActivity.putExtra("feed", SIGNAL_NEWCAM_BINDED);
				toMainActivity.putExtra("serialno", serialNumber);
				toMainActivity.putExtra("cuid", cuid);
				lbManager.sendBroadcast(toMainActivity);
				
				// The camera is looked up by the cuid just received, so cm must already hold it
				// here.
				BindedCamera bcam = cm.getBindedCameraByCUID(cuid);
				AddUnreadEventsTrackFor(bcam);
				SetupAlarmEventListenerCallbackFor(bcam);
				SetupCameraOnOffListenersFor(bcam);
			}
		});
	}
	
	private void SetupCameraOnOffListenersFor(BindedCamera bcam) {
		// Every status change broadcasts the cuid; online and offline also post a notification,
		// while unbinding does not.
		bcam.setOnCameraStatusUpdatedListener(new OnCameraStatusUpdatedListener() {
			@Override
			public void onCameraUnbinded(String cuid) {

				// callback when specified binded camera unbinded to user
				
				Intent toMainActivity = new Intent(intentAction);
				toMainActivity.putExtra("feed", SIGNAL_CAM_UNBINDED);
				toMainActivity.putExtra("cuid", cuid);
				lbManager.sendBroadcast(toMainActivity);
			}
			
			@Override
			public void onCameraOnline(String cuid) {
				
				// callback when specified binded camera goes online
				
				Intent toMainActivity = new Intent(intentAction);
				toMainActivity.putExtra("feed", SIGNAL_CAM_ONLINE);
				toMainActivity.putExtra("cuid", cuid);
				lbManager.sendBroadcast(toMainActivity);
				
				CreateNotification(cuid, "online");
			}
			
			@Override
			public void onCameraOffline(String cuid) {
				
				// callback when specified binded camera goes offline
				
				Intent toMainActivity = new Intent(intentAction);
				toMainActivity.putExtra("feed", SIGNAL_CAM_OFFLINE);
				toMainActivity.putExtra("cuid", cuid);
				lbManager.sendBroadcast(toMainActivity);
				
				CreateNotification(cuid, "offline");
			}
		});
	}
	
	private void SetupAlarmEventListenerCallbackFor(BindedCamera bcam) {
		bcam.setAlarmEventListener(new AlarmEventListener() {
			
			@Override
			public void onPIR(String cuid) {
				
				// callback when PIR event of specified binded camera detected
				
				Intent toMainActivity = new Intent(intentAction);
				toMainActivity.putExtra("feed", SIGNAL_EVENT_PIR);
				toMainActivity.putExtra("cuid", cuid);
				lbManager.sendBroadcast(toMainActivity);
				
				// Only cuids registered by AddUnreadEventsTrackFor are counted, so a count of 2
				// becomes 3, while an unknown cuid is ignored rather than added.
				if (unreadEvents != null && unreadEvents.containsKey(cuid))
					unreadEvents.put(cuid, unreadEvents.get(cuid) + 1);
				
				CreateNotification(cuid, "PIR");
			}
			
			@Override
			public void onAudio(String cuid) {
				
				// callback when audio event of specified binded camera detected
				
				Intent toMainActivity = new Intent(intentAction);
				toMainActivity.putExtra("feed", SIGNAL_EVENT_AUDIO);
				toMainActivity.putExtra("cuid", cuid);
				lbManager.sendBroadcast(toMainActivity);
				
				if(unreadEvents != null && unreadEvents.containsKey(cuid))
					unreadEvents.put(cuid, unreadEvents.get(cuid) + 1);
				
				CreateNotification(cuid, "Audio");
			}
		});
	}
	
	private void AddUnreadEventsTrackFor(BindedCamera bcam) {
		// Starts the camera's count at 0, overwriting any earlier count for the same cuid.
		unreadEvents.put(bcam.getCameraConfiguraion().cuid, 0);
	}
	
	/**
	 * Needs a prior connection, since the map is created only in onServiceConnected; resetting an
	 * untracked cuid adds it with 0, and its alarm events are counted from then on.
	 */
	public static void resetUnreadEvents(String cuid) {
		unreadEvents.put(cuid, 0);
	}
	
	/**
	 * Gives 0 for any cuid that is not tracked, which after a disconnect clears the map means
	 * every cuid; like resetUnreadEvents, it needs the map to exist.
	 */
	public static int getUnreadEventCount(String cuid) {
		int count = 0;
		if (unreadEvents.containsKey(cuid))
			count = unreadEvents.get(cuid);
		
		return count;
	}
	
	private void CreateNotification(String cuid, String status) {
		
		// Both switches default to true, so a missing preference leaves notifications on; PIR and
		// Audio follow the alarm switch, online and offline the camera switch.
		if ((status.equals("PIR") || status.equals("Audio")) && !preferences.getBoolean("gensetting_alarmnotification", true)) return;
		if ((status.equals("online") || status.equals("offline")) && !preferences.getBoolean("gensetting_cameranotification", true)) return;
		
		// The large icon is decoded once and reused for later notifications.
		if (notiIcon == null)
			notiIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher);
		
		// Android reads this as wait 100 ms, then vibrate 100 ms.
		long[] vibrPattern = {100, 100};
		
		BindedCamera bcam = cm.getBindedCameraByCUID(cuid);
		String nickname = bcam.getCameraConfiguraion().name;
		
		Intent notiIntent = new Intent(this, MainActivity.class);
		notiIntent.putExtra("from_notification", cuid);
		notiIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// use the cuid hash as request code, like the notification id, so each camera's notification
		// keeps its own intent
		int notiRequestCode = cuid.hashCode();
		PendingIntent pNotiIntent = PendingIntent.getActivity(this, notiRequestCode, notiIntent, 0);
		
		NotificationManager notiManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		NotificationCompat.Builder notiBuilder = new NotificationCompat.Builder(this);
		
		// Alarm events get a title naming the event and camera, e.g. "PIR at Door", while status
		// changes take the else branch, e.g. "iCamera Door is offline."
		if (status.equals("PIR") || status.equals("Audio")) {
			notiBuilder
				.setTicker("iCamera event notification")
				.setContentTitle(status + " at " + nickname) 
				.setContentText("Tap this to open up the viewer app.") 
				.setSmallIcon(android.R.drawable.ic_dialog_alert)
				.setAutoCancel(true)
				.setLargeIcon(notiIcon)
				.setContentIntent(pNotiIntent);
		}
		else {
			notiBuilder
				.setTicker("iCamera " + nickname + " is " + status + ".")
				.setContentTitle("iCamera " + nickname + " is " + status + ".") 
				.setContentText("Tap this to open up the viewer app.") 
				.setSmallIcon(android.R.drawable.ic_dialog_alert)
				.setAutoCancel(true)
				.setLargeIcon(notiIcon)
				.setContentIntent(pNotiIntent);
		}
		
		// Sound and vibration are added only while this switch, on by default, stays on.
		if (preferences.getBoolean("gensetting_soundandvibration", true)) {
			notiBuilder.setVibrate(vibrPattern);
			notiBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
		}
		
		// With the cuid hash as the id, a newer notification for the same camera replaces the
		// older one instead of stacking.
		notiManager.notify(cuid.hashCode(), notiBuilder.build());
	}
	
	@Override
	public void onDestroy() {
		Logger.dlog(TAG, "PERSISTENTSERVICE ONDESTROY - finalize UserService");
		isWorking = false;
		lbManager = null;
		// Finalizes also before init completed, so the session doesn't outlive this service.
		if (us != null)
			us.finalize();
		super.onDestroy();
	}
}
