package com.drasarex.smiley;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.View;

import com.drasarex.tanatrial.R;

/**
 * Smiley picker. A row of buttons switches between the five smiley sets; the set fragments
 * themselves set the result (the drawable id under "smiley") and finish this activity on a tap.
 */
public class Tana_smileyActivity extends Activity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.tana_smileyactivity);

		// All five buttons share onClick, which tells them apart by view id. An id it does not
		// list is ignored.
		findViewById(R.id.smiley_general).setOnClickListener(this);
		findViewById(R.id.smiley_fauna).setOnClickListener(this);
		findViewById(R.id.smiley_toolsandfood).setOnClickListener(this);
		findViewById(R.id.smiley_transport).setOnClickListener(this);
		findViewById(R.id.smiley_misc).setOnClickListener(this);

		// After a configuration change the fragment manager restores the set that was showing.
		if (savedInstanceState == null) {
			showsmileys(new Tana_smileygeneral());
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.smiley_general) {
			showsmileys(new Tana_smileygeneral());
		}
		else if (id == R.id.smiley_fauna) {
			showsmileys(new Tana_smileyfauna());
		}
		else if (id == R.id.smiley_toolsandfood) {
			showsmileys(new Tana_smileytoolsandfood());
		}
		else if (id == R.id.smiley_transport) {
			showsmileys(new Tana_smileytransport());
		}
		else if (id == R.id.smiley_misc) {
			showsmileys(new Tana_smileymisc());
		}
	}

	private void showsmileys(Fragment smileys) {
		// replace keeps only one set in the container at a time. Nothing is added to the back
		// stack, so Back leaves the picker instead of stepping back through the sets.
		getFragmentManager().beginTransaction().replace(R.id.smiley_content, smileys).commit();
	}
}
