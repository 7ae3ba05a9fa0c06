/*
 * Acts as the home screen. It shows the Aggregator fragment only when Google Play services report
 * SUCCESS, and otherwise shows the library's error dialog. The same check runs in onCreate and
 * again in onResume. The fragment is added only when R.id.content is empty, so repeated runs leave
 * one Aggregator. Back sends the user to the launcher instead of closing this activity.
 */
package com.drasarex.tana.ui;

import android.app.Activity;
import android.app.Dialog;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.drasarex.tana.ui.fragments.Aggregator;
import com.drasarex.tanatrial.R;

public class TanaHome extends Activity {
	@Override
	public void onResume() {
		super.onResume();

		// Checked again on every resume so that a user coming back from an update or install
		// prompt gets the Aggregator once the services are available.
		int result = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getApplicationContext());
		
		if (result != ConnectionResult.SUCCESS) {
			// Request code handed to the error dialog for any resolution activity the dialog
			// starts.
			int requestCode = 10;
			Dialog dialog = GooglePlayServicesUtil.getErrorDialog(result, this,
					requestCode, new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							// Cancelling the dialog opens the launcher. The activity is not
							// finished and stays in the back stack.
							Intent showOptions = new Intent(Intent.ACTION_MAIN);
							showOptions.addCategory(Intent.CATEGORY_HOME);
							startActivity(showOptions);
						}
					});
			dialog.show();
		} else if (getFragmentManager().findFragmentById(R.id.content) == null) {
			getFragmentManager().beginTransaction().replace(R.id.content, new Aggregator()).commit();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragmentactivity_layout);

		int result = GooglePlayServicesUtil
				.isGooglePlayServicesAvailable(getApplicationContext());

		if (result != ConnectionResult.SUCCESS) {
			int requestCode = 10;
			Dialog dialog = GooglePlayServicesUtil.getErrorDialog(result, this,
					requestCode, new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							Intent showOptions = new Intent(Intent.ACTION_MAIN);
							showOptions.addCategory(Intent.CATEGORY_HOME);
							startActivity(showOptions);
						}
					});
			dialog.show();
		} else {
			FragmentManager fm = getFragmentManager();
			if (fm.findFragmentById(R.id.content) == null) {
				Aggregator listcontent = new Aggregator();
				fm.beginTransaction().replace(R.id.content, listcontent).commit();
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		// Returns true without calling super, so the default back handling, which would finish the
		// activity, is skipped. The activity only moves behind the launcher.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Intent showOptions = new Intent(Intent.ACTION_MAIN);
			showOptions.addCategory(Intent.CATEGORY_HOME);
			startActivity(showOptions);
			result = true;
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }
}
