/*
 * Hosts the signed-in screen: a three-page ViewPager kept in step with action bar tabs, and the
 * link between a background PersistentService and the fragments on those pages. On first launch it
 * passes its start extras to the service. Local broadcasts from the service arrive at
 * ServiceReceiver, which drives the connecting dialog and the reconnect prompt and then hands
 * every feed to observers in a static list that fragments join and leave. A notification tap
 * chooses a camera to focus: through CameraFragment's static fields in onCreate, or through
 * onNewIntent, which onResume then acts on. Leaving through ExitApplication marks the activity as
 * exiting, so onDestroy also stops the service.
 */
package com.dordeza.ateam.icamera;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v13.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.dordeza.ateam.icamera.utils.PersistentService;
import com.dordeza.ateam.icamerasdk4android.utils.AccountService;
import com.dordeza.ateam.icamerasdk4android.utils.Logger;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends FragmentActivity implements ActionBar.TabListener {

	//**********************************************************************
	// Private Variables
	//**********************************************************************
	private String TAG = "MAIN-ACTIVITY";
	/**
	 * Intent used to start the service. onDestroy reuses it to stop the service, or builds an
	 * equal one if this instance never started it.
	 */
	private Intent psIntent;
	/**
	 * Extras this activity was launched with. They initialize the service, and they are the
	 * fallback source of access_token at sign-out.
	 */
	private Bundle initBundle;
	/**
	 * pdConnecting is non-cancelable and is shown on SIGNAL_SERVICE_READY. pdRefresh covers the
	 * three-second wait after a restart.
	 */
	private ProgressDialog pdConnecting, pdRefresh;
	/**
	 * ExitApplication appends "/auth" to this host to form the sign-out endpoint.
	 */
	public static String cloudUri = "cloud.camservice.example";
	/**
	 * Set only by ExitApplication. onDestroy stops the service only when this is true, so a
	 * destroy for any other reason leaves the service running.
	 */
	private boolean isExiting = false;
	
	private ViewPager viewPager;
	private CustomFragmentAdapter fragmentAdapter;
	private FragmentManager fragManager;
	private ActionBar actionBar;
	
	/**
	 * Timer posted five seconds after service-ready to re-enable the cancel button. The connected
	 * signal and onDestroy remove it, so both parts are kept.
	 */
	private Handler connectingTimer;
	private Runnable connectingTimerRunnable;
	
	/**
	 * Filled by the adapter's getItem or restored from saved state. It stays null until the pager
	 * has created page 0.
	 */
	private CameraFragment cameraFragment;
	private NewCameraFragment newcameraFragment;
	private AdminFragment adminFragment;
	
	private ServiceReceiver receiver;
	private LocalBroadcastManager lbManager;
	
	//broadcast observers; these observers are to be notified as userservice broadcasts are received
	private static List<ServiceBroadcastObserver> serviceObservers;
	
	/**
	 * Set in onNewIntent, then consumed and cleared in onResume, so the camera detail opens once
	 * when the activity is visible.
	 */
	private boolean isNewIntent = false;
	private String cuidFromNotification;
	
	//**********************************************************************
	// OnCreate
	//**********************************************************************
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_main);
		
		this.initBundle = this.getIntent().getExtras();
		this.isExiting = false;
		
		this.receiver = new ServiceReceiver();
		this.lbManager = LocalBroadcastManager.getInstance(getApplicationContext());
		// Registered before the service is started below, so the service's first signals reach
		// this activity.
		this.lbManager.registerReceiver(this.receiver, new IntentFilter(PersistentService.intentAction));
		
		this.pdConnecting = new ProgressDialog(this);
		this.pdConnecting.setIndeterminate(true);
		this.pdConnecting.setCancelable(false);
		this.pdConnecting.setMessage(getString(R.string.inapp_loading_camlist));
		// Cancel leaves the app without signing out. The button is disabled when the dialog
		// appears and is enabled only after the five-second timer fires.
		this.pdConnecting.setButton(ProgressDialog.BUTTON_NEGATIVE, getString(R.string.inapp_signin_cancel), new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {
				ExitApplication(false);
			}
		});

		InstantiateViewPager(savedInstanceState);
		
		// Service not running: a notification launch is stale and finishes, no extras means the
		// service cannot be initialized and finishes, and otherwise the service is started with
		// the extras. Service already running: only a notification focus is recorded.
		if(PersistentService.isWorking == false){
			
			if(initBundle != null && initBundle.containsKey("from_notification")){
				Logger.dlog(TAG, "onCreate ------------------- from notification but MainActivity has exited, quit -----------------------------");
				finish();
			}else if(initBundle == null){
				Toast.makeText(this, "Error: no initialization data!", Toast.LENGTH_LONG).show();
				finish();
			}else{				
				//-----------------------------------------------------------------------------------------------
		        //Launch Persistent service
		        //-----------------------------------------------------------------------------------------------
				psIntent = new Intent(this, PersistentService.class);
				//for initialization of the UserService that PersistentService will startup
				psIntent.putExtras(initBundle);
				
				startService(psIntent);
				Logger.dlog(TAG, "onCreate ------------------- starting PersistentService and UserService-------------------------");
			}
			
		}else{
			Logger.dlog(TAG, "onCreate ------------------- resuming ----------------------------------------------------------");
			if(initBundle != null && initBundle.containsKey("from_notification")){
				Logger.dlog(TAG, "onCreate ------------------- from notification -------------------------------------------------");

				// Hands the notification's camera id to CameraFragment through static fields, with
				// mode 0, the same mode onResume uses for notification taps.
				CameraFragment.focusCameraCUID = initBundle.getString("from_notification");
				CameraFragment.focusMode = 0;
			}
		}
	}
	
	@Override
	protected void onNewIntent(Intent intent) {

		super.onNewIntent(intent);
		
		Logger.dlog(TAG, "onNewIntent ----------------------------------------------------------------------------------------");
		
		// Only recorded here. Android calls onResume after onNewIntent when the activity comes
		// back to the front, and the action happens there.
		if(intent.getExtras().containsKey("from_notification")){
			this.isNewIntent = true;
			this.cuidFromNotification = intent.getExtras().getString("from_notification");
		}
	}
	
	private void InstantiateViewPager(Bundle savedInstanceState){
		this.actionBar = getActionBar();
		this.fragManager = getFragmentManager();
		
		fragmentAdapter = new CustomFragmentAdapter(fragManager);
		viewPager = (ViewPager) findViewById(R.id.main_pager);
		
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		viewPager.setAdapter(fragmentAdapter);
		// Makes the tab selection follow swipes, while onTabSelected does the reverse. On return
		// to page 0 after a bind or an admin change, both flags are cleared and the camera list is
		// reloaded once.
		viewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				actionBar.setSelectedNavigationItem(position);
				
				if(position == 0 && (NewCameraFragment.isCameraFragmentInvalidated || AdminFragment.isCameraFragmentInvalidated))
				{
					Logger.dlog(TAG, "******* Attempt to invalidate CameraFragment!");
					
					NewCameraFragment.isCameraFragmentInvalidated = false;
					AdminFragment.isCameraFragmentInvalidated = false;
					
					if(cameraFragment != null){
						cameraFragment.invalidateCameraListContent();
					}
				}
			}
		});
		
		// One tab per adapter page, titled by getPageTitle.
		for (int i = 0; i < fragmentAdapter.getCount(); i++) {
			actionBar.addTab(actionBar.newTab().setText(fragmentAdapter.getPageTitle(i))
					.setTabListener(this));
		}

		// After recreation the FragmentManager restores the fragments and FragmentPagerAdapter
		// reuses them without calling getItem. The camera fragment reference is therefore
		// recovered from the key written in onSaveInstanceState.
		if(savedInstanceState != null){
			if(fragManager.getFragment(savedInstanceState, "saved_camera_fragment") != null){
				this.cameraFragment = (CameraFragment)fragManager.getFragment(savedInstanceState, "saved_camera_fragment");
			}
		}
	}
	
	//**********************************************************************
	// OnResume
	//**********************************************************************
	@Override
	protected void onResume() {
		
		super.onResume();
		
		if(this.isNewIntent){
			BringUpCameraDetail(this.cuidFromNotification, 0);
			this.isNewIntent = false;
			this.cuidFromNotification = null;
		}
	}
	
	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
		viewPager.setCurrentItem(tab.getPosition());
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {

	}

	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {

	}
	
	/**
	 * Does nothing until the camera fragment exists, so a focus request made before page 0 is
	 * created is dropped.
	 */
	private void BringUpCameraDetail(String cuid, int camDetailMode){
		if(this.fragmentAdapter != null)
		{
			if(this.cameraFragment != null)
			{
				this.cameraFragment.bringUpCameraDetailFragment(cuid, camDetailMode);
			}
		}
	}
	
	/**
	 * Reconnect takes the same path as the refresh menu item; Leave app exits without signing out.
	 */
	private void PromptForReconnect(){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		
		builder.setTitle("App Disconnected Abnormally");
		builder.setMessage("The network connection seems to be broken. Would you like to try to reconnect?");
		
		builder.setPositiveButton("Reconnect", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				RestartPersistentService();
			}
		});
		builder.setNegativeButton("Leave app", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				ExitApplication(false);
			}
		});
		
		builder.show();
	}
	
	/**
	 * Created lazily and static, so the list is independent of any one activity instance.
	 * NewCameraFragment adds itself in onResume and removes itself in onStop.
	 */
	public static void registerServiceBroadcastObserver(ServiceBroadcastObserver sbo){
		if(MainActivity.serviceObservers == null){
			MainActivity.serviceObservers = new ArrayList<ServiceBroadcastObserver>();
		}
		
		MainActivity.serviceObservers.add(sbo);
	}
	
	/**
	 * Observers are called in registration order with the same feed and extras the receiver got.
	 */
	private void ForwardBroadcastToObservers(int feed, Bundle b){
		if(MainActivity.serviceObservers != null){
			for(int i=0; i<MainActivity.serviceObservers.size(); i++){
				MainActivity.serviceObservers.get(i).onReceived(feed, b);
			}
		}
	}

	public static void unregisterServiceBroadcastObserver(ServiceBroadcastObserver sbo){
		MainActivity.serviceObservers.remove(sbo);
	}
	
	//**********************************************************************
	// Menu Controls
	//**********************************************************************
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_main, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		// Known items are consumed here; only unknown ids are passed to the superclass.
		boolean ret = true;
		
		switch(item.getItemId())
		{
			// item1 refreshes the service, item2 opens settings, and item3 signs out and leaves.
			case R.id.menu_main_item1:
				RestartPersistentService();
				break;
			case R.id.menu_main_item2:
				startActivity(new Intent(this, GeneralSettingActivity.class));
				break;
			case R.id.menu_main_item3:
				ExitApplication(true);
				break;
			default :
				ret = super.onOptionsItemSelected(item);
				break;
		}
		
		return ret;
	}
	
	/**
	 * Acts only once the service has its user service: that service is asked to reinitialize with
	 * 3100L, and a non-cancelable dialog covers the wait for 3000 ms. Without a user service
	 * nothing happens.
	 */
	private void RestartPersistentService(){
		if(PersistentService.us != null)
		{
			PersistentService.us.reinitialize(3100L);
			pdRefresh = new ProgressDialog(this);
			pdRefresh.setIndeterminate(true);
			pdRefresh.setMessage(getResources().getString(R.string.inapp_loading_refresh));
			pdRefresh.setCancelable(false);
			pdRefresh.show();
			
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					pdRefresh.dismiss();
				}
			}, 3000L);
		}
	}
	
	/**
	 * The sign-out request runs asynchronously and its result is only logged. The activity opens
	 * SigninActivity and finishes without waiting for it.
	 */
	private void ExitApplication(boolean doSignout){
		this.isExiting = true;

		if(doSignout){
			// Before the service has made its user service, the token is the one this activity
			// was started with.
			String accessToken = PersistentService.us != null ? PersistentService.us.getServiceAccessToken() : initBundle.getString("access_token");
			Logger.dlog(TAG, "--->Attempt to sign-out with " + cloudUri + " and " + accessToken);
			
			AccountService.signout(cloudUri + "/auth", accessToken, new AccountService.AccountServiceInterfaces.OnSignoutListener()
			{
				@Override
				public void onError(String reason) {
					Logger.dlog(TAG, "----------> User attempt logout failed. Reason: " + reason);
				}
		
				@Override
				public void onSignout(String accessToken) {
					Logger.dlog(TAG, "----------> User attempt logout success! " + accessToken);
					
				}
		
			});
		}
		
		Intent i = new Intent(this, SigninActivity.class);
		startActivity(i);
		finish();
	}
	
	//**********************************************************************
	// Activity Callback Handling
	//**********************************************************************
	@Override
	public void onBackPressed() {
		
		Logger.dlog(TAG, ">>>>>>>>>>>>>>>>>>>>>>>>>>>>>onBackPressed<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<");
		
		// On the camera page, the camera fragment handles back first; if it returns true, the
		// press is consumed.
		if(viewPager.getCurrentItem() == 0 && this.cameraFragment != null)
		{
			// let the camera list handle back first
			if (!this.cameraFragment.onBackPressed()) {
				super.onBackPressed();
			}
		}
		else
		{
			super.onBackPressed();
		}
	}
	
	@Override
	protected void onStop() {
		
		super.onStop();
		
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
				
		if(this.cameraFragment != null){
			// Saved under the key that InstantiateViewPager reads back after recreation.
			this.fragManager.putFragment(outState, "saved_camera_fragment", this.cameraFragment);
		}
		
		Logger.dlog(TAG, ">>>>>>>>>>>>>>>>>>>>>>>>>>>>>onSaveInstanceState<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<");
		
		super.onSaveInstanceState(outState);
	}
	
	@Override
	protected void onDestroy() {
		
		// Unregistering stops later signals from reaching the dialogs of a destroyed activity.
		if(this.receiver != null && this.lbManager != null)
			this.lbManager.unregisterReceiver(this.receiver);
		
		// The connecting dialog and its timer go with this activity.
		if(connectingTimer != null)
			connectingTimer.removeCallbacks(connectingTimerRunnable);
		pdConnecting.dismiss();
		
		// Only a deliberate exit stops the service. An Intent naming the same service class is
		// enough for stopService.
		if (this.isExiting) {
			if (this.psIntent == null)
				this.psIntent = new Intent(this, PersistentService.class);
			
			stopService(this.psIntent);
		}
		
		super.onDestroy();
	}

	
	//**********************************************************************
	// PagerView Helper Classes
	//**********************************************************************
	public class CustomFragmentAdapter extends FragmentPagerAdapter {

		public CustomFragmentAdapter(FragmentManager fm) {
			super(fm);
		}

		/**
		 * FragmentPagerAdapter calls this only when no fragment exists yet for a position. Each
		 * new instance is stored in the activity's field so the activity can reach it. Positions
		 * other than 0 to 2 yield null.
		 */
		@Override
		public Fragment getItem(int position) {
			Fragment fragment = null;

			switch (position) {
				case 0:
					cameraFragment = new CameraFragment();
					fragment = cameraFragment;
					break;
				case 1:
					newcameraFragment = new NewCameraFragment();
					fragment = newcameraFragment;
					break;
				case 2:
					adminFragment = new AdminFragment();
					fragment = adminFragment;
					break;
			}

			return fragment;
		}

		@Override
		public int getCount() {
			// Must match the cases handled in getItem and getPageTitle.
			return 3;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			String title = null;

			switch (position) {
				case 0:
					title = "iCameras";
					break;
				case 1:
					title = "New Cameras";
					break;
				case 2:
					title = "Admin";
					break;
			}
			return title;
		}
	}
	
	//**********************************************************************
	// BroadcastReceiver Helper Classes
	//**********************************************************************
	public interface ServiceBroadcastObserver{
		/**
		 * feed is the broadcast's "feed" int, and params holds the whole set of broadcast extras.
		 */
		void onReceived(int feed, Bundle params);
	}
	
	/**
	 * Handles the three connection signals itself, then forwards every feed, handled or not, to
	 * the observers.
	 */
	private class ServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle params = intent.getExtras();
    		
    		int feed = params.getInt("feed");
			
			switch(feed){
				// Shows the connecting dialog with Cancel disabled. After five seconds a toast
				// appears and Cancel is enabled; any exception there is swallowed.
				case PersistentService.SIGNAL_SERVICE_READY:
					pdConnecting.show();
					pdConnecting.getButton(ProgressDialog.BUTTON_NEGATIVE).setEnabled(false);
					connectingTimerRunnable = new Runnable() {
						@Override
						public void run() {
							try{
								Toast.makeText(MainActivity.this.getApplicationContext(), getString(R.string.inapp_signin_waittoolong), Toast.LENGTH_LONG).show();
								pdConnecting.getButton(ProgressDialog.BUTTON_NEGATIVE).setEnabled(true);
							}catch(Exception e){
							}
						}
					};
					
					connectingTimer = new Handler();
					connectingTimer.postDelayed(connectingTimerRunnable, 5000L);
					
					break;
				// Cancels the pending timer and dismisses the dialog. Nulling the timer keeps
				// onDestroy from removing it a second time.
				case PersistentService.SIGNAL_SERVICE_CONNECTED:
					if(connectingTimer != null)
						connectingTimer.removeCallbacks(connectingTimerRunnable);
					
					connectingTimer = null;
					
					pdConnecting.dismiss();
					
					break;
				// The prompt lets the user reconnect through RestartPersistentService or leave.
				case PersistentService.SIGNAL_SERVICE_DISCONNECTED_ABNORMALLY:
					PromptForReconnect();
					break;
				default:
					break;
			}
			
    		ForwardBroadcastToObservers(feed, params);
		}
	}
}
