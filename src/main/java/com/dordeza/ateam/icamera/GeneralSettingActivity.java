/*
 * Shows the app's general settings screen: the activity only sets its layout, and the nested
 * fragment fills a preference screen from an XML resource.
 */
package com.dordeza.ateam.icamera;

import android.app.Activity;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;

public class GeneralSettingActivity extends Activity {
	private String TAG = "GENERAL-SETTING-ACTIVITY";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_generalsetting);
	}
 
	/**
	 * The class is static so the system can recreate it without an instance of the enclosing
	 * activity.
	 */
	public static class GeneralSettingFragment extends PreferenceFragment {
		private String TAG = "GENERAL-SETTING-FRAGMENT";
		
	    @Override
	    public void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        
	        // Load the preferences from XML resource.
	        addPreferencesFromResource(R.xml.preference_general_setting);
	    }
	    
	    /**
	     * Clicks get no handling of their own; every preference goes to the default behaviour.
	     */
	    @Override
	    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
	        return super.onPreferenceTreeClick(preferenceScreen, preference);
	    }
	}
}
