/*
 * Shows a settings screen inflated from the tana_smssettings XML resource and stored in the
 * default shared preferences.
 */
package com.nortavik;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.drasarex.tanatrial.R;

public class Tanaglobal_sms extends PreferenceActivity {
	
	@Override
	 public void onCreate(Bundle savedInstanceState) {
	  super.onCreate(savedInstanceState);
	  addPreferencesFromResource(R.xml.tana_smssettings);
	  
	
	 }

}
