/*
 * Shows a settings screen whose preferences are inflated from the tana_globalsettings XML
 * resource.
 */
package com.drasarex.tana.ui;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.drasarex.tanatrial.R;

public class TanaGlobalSettings extends PreferenceActivity 
{
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.tana_globalsettings);
	}
}
