/*
 * Landing screen that decides from the default shared preferences whether the user is signed in.
 * When registrationstatus is "yes" in any case and both username and password are non-empty, it
 * forwards to TanaHome, in onCreate and again on every resume. Otherwise it offers two buttons
 * that open GeneralFragmentActivity on the login or the verify fragment.
 */
package com.drasarex.tana.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;

import com.drasarex.tanatrial.R;

public class Tanalanding extends Activity {

	@Override
	protected void onStop() {
		super.onStop();
	}
	
	@Override
	protected void onStart() {
	    super.onStart();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.tana_landing);
		
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		// Missing keys fall back to "no" and empty strings, which count as not signed in.
		String regstatus = preferences.getString("registrationstatus", "no");
		String usern = preferences.getString("username", "");
		String passw = preferences.getString("password", "");
		// All three conditions must hold. For example, registrationstatus "YES" with username "a"
		// but an empty password keeps the user on this screen.
		if ((regstatus.equalsIgnoreCase("yes")==true) && (usern.equalsIgnoreCase("")==false) && (passw.equalsIgnoreCase("")==false)) {
		    // Finished here, so onResume does not run and start TanaHome a second time.
		    Intent h = new Intent(getApplicationContext(), TanaHome.class);
		    startActivity(h);
		    finish();
		}
		else {
			Button getLogin = (Button) findViewById(R.id.button1);
			getLogin.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent t = new Intent(getApplicationContext(), GeneralFragmentActivity.class);
					// GeneralFragmentActivity picks its fragment from fragtype alone.
					t.putExtra("type", "fragment");
					t.putExtra("fragtype", "login");
					startActivity(t);
				}
			});
			
			Button getRegister = (Button) findViewById(R.id.button2);
			getRegister.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent t = new Intent(getApplicationContext(), GeneralFragmentActivity.class);
					t.putExtra("type", "fragment");
					// The second button opens the verify fragment, not register.
					t.putExtra("fragtype", "verify");
					startActivity(t);
				}
			});
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		
		// Repeats the onCreate check so that a login finished in another activity forwards to
		// TanaHome on return.
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		String regstatus = preferences.getString("registrationstatus", "no");
		String usern = preferences.getString("username", "");
		String passw = preferences.getString("password", "");
		if ((regstatus.equalsIgnoreCase("yes")==true) && (usern.equalsIgnoreCase("")==false) && (passw.equalsIgnoreCase("")==false)) {
		    Intent h = new Intent(getApplicationContext(), TanaHome.class);
		    // Unlike onCreate, this path does not call finish(), so the landing screen stays under
		    // TanaHome in the back stack.
		    startActivity(h);
		}
	}
}
