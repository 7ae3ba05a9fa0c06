/*
 * Shows one full-screen fragment in R.id.content, chosen by comparing the "fragtype" extra,
 * ignoring case, against a fixed list of names; a value that matches none adds nothing. Only the
 * callnetworksettings, callaccountsettings and callechocalibration branches pass the extras bundle
 * on as fragment arguments. Every other fragment is created without arguments, and all branches
 * use replace().
 */
package com.drasarex.tana.ui;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Intent;
import android.os.Bundle;

import com.drasarex.messenger.ui.chatcontacts_fragment;
import com.drasarex.tana.tellafriend.tellafriendemail_fragment;
import com.drasarex.tana.tellafriend.tellafriendsms_fragment;
import com.drasarex.tana.ui.fragments.Tana_httpview;
import com.drasarex.tana.ui.fragments.Tana_httpviewterms;
import com.drasarex.tana.ui.fragments.Tanaforgot;
import com.drasarex.tana.ui.fragments.Tanalogin;
import com.drasarex.tana.ui.fragments.Tanaregister;
import com.drasarex.tana.ui.fragments.Tanaverify;
import com.drasarex.tana.ui.fragments.myavatar_fragment;
import com.drasarex.tanatrial.R;

import org.linphone.AccountPreferencesFragment;
import org.linphone.SettingsFragment;
import org.linphone.assistant.EchoCancellerCalibrationFragment;

public class GeneralFragmentActivity extends Activity {
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.fragmentactivity_layout);

		FragmentManager fm = getFragmentManager();
		// Skipped on recreation, when the framework has already restored the fragment that was
		// showing.
		if (fm.findFragmentById(R.id.content) == null) {
			Bundle extras = getIntent().getExtras();
			if (extras != null) {
				String fragtype = extras.getString("fragtype");
				// Defaults to false when the extra is missing. It is read for every fragtype but
				// used only by the echo calibration branch.
				Boolean sendEcCalibrationResult = extras.getBoolean("sendEcCalibrationResult", false);
				
				if (fragtype.equalsIgnoreCase("callnetworksettings")) {
					SettingsFragment listcontent = new SettingsFragment();
					// The whole extras bundle, fragtype included, becomes the fragment's
					// arguments.
					listcontent.setArguments(extras);
					fm.beginTransaction().replace(R.id.content, listcontent).commit();
				}
				else if (fragtype.equalsIgnoreCase("callaccountsettings")) {
					AccountPreferencesFragment listcontent = new AccountPreferencesFragment();
					listcontent.setArguments(extras);
					fm.beginTransaction().replace(R.id.content, listcontent).commit();
				}
				else if (fragtype.equalsIgnoreCase("callechocalibration")) {				
					EchoCancellerCalibrationFragment listcontent = new EchoCancellerCalibrationFragment();
					listcontent.setArguments(extras);
					// Set after setArguments and before the commit, so the flag is in place before
					// the fragment is attached.
					listcontent.enableEcCalibrationResultSending(sendEcCalibrationResult.booleanValue());
					fm.beginTransaction().replace(R.id.content, listcontent).commit();
				}
				else if (fragtype.equalsIgnoreCase("verify")) {
					Tanaverify listcontent = new Tanaverify();
					fm.beginTransaction().replace(R.id.content, listcontent).commit();
				}
				else if (fragtype.equalsIgnoreCase("register")) {
					Tanaregister listcontent = new Tanaregister();
					fm.beginTransaction().replace(R.id.content, listcontent).commit();
				}
				else if (fragtype.equalsIgnoreCase("login")) {
					// Example: Tanalanding's first button sends fragtype "login", which reaches
					// this branch and shows Tanalogin. Its second button sends "verify" and
					// reaches the Tanaverify branch above.
					Tanalogin listcontent = new Tanalogin();
					fm.beginTransaction().replace(R.id.content, listcontent).commit();
				}
				else if (fragtype.equalsIgnoreCase("forgot")) {
					Tanaforgot listcontent = new Tanaforgot();
					fm.beginTransaction().replace(R.id.content, listcontent).commit();
				}
				else if (fragtype.equalsIgnoreCase("terms")) {
					Tana_httpviewterms listcontent = new Tana_httpviewterms();
					fm.beginTransaction().replace(R.id.content, listcontent).commit();
			    }
				else if (fragtype.equalsIgnoreCase("httpview")) {
					Tana_httpview listcontent = new Tana_httpview();
					fm.beginTransaction().replace(R.id.content, listcontent).commit();
				}
				else if (fragtype.equalsIgnoreCase("myavatar")) {
					myavatar_fragment listcontent = new myavatar_fragment();
					fm.beginTransaction().replace(R.id.content, listcontent).commit();
				}
				else if (fragtype.equalsIgnoreCase("tellafriendsms")) {
					tellafriendsms_fragment listcontent = new tellafriendsms_fragment();
					fm.beginTransaction().replace(R.id.content, listcontent).commit();
				}
				else if (fragtype.equalsIgnoreCase("tellafriendemail")) {
					tellafriendemail_fragment listcontent = new tellafriendemail_fragment();
					fm.beginTransaction().replace(R.id.content, listcontent).commit();
			    }
				else if (fragtype.equalsIgnoreCase("chatcontacts")) {
					chatcontacts_fragment listcontent = new chatcontacts_fragment();
					fm.beginTransaction().replace(R.id.content, listcontent).commit();
				}
			}
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Stores the new intent for later getIntent() calls. onCreate does not run again, so the
		// fragment already shown does not change.
		setIntent(intent);
	}
}
