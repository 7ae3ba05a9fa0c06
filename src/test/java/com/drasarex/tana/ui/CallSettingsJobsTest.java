/*
 * Checks that three home menu items each start a GeneralFragmentActivity hosting a given settings
 * fragment, with a matching fragtype argument. After PhoneStore.login stores a signed-in user,
 * TanaHome is built, each item is clicked, and the queued intent is built into a screen whose
 * R.id.content fragment is inspected.
 */
package com.drasarex.tana.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;

import com.drasarex.tana.aggregator.PhoneStore;
import com.drasarex.tana.ui.fragments.Aggregator;
import com.drasarex.tanatrial.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CallSettingsJobsTest {

	@Test
	public void homeMenuOpensTheCallSettingsScreensWithTheirExtras() {
		PhoneStore.login().commit();
		TanaHome home = Robolectric.buildActivity(TanaHome.class).setup().get();
		int[] items = { Aggregator.MENU_CALLNETWORKSETTINGS, Aggregator.MENU_CALLACCOUNTSETTINGS, Aggregator.MENU_CALLECHOCALIBRATION };
		String[] shown = { "org.linphone.SettingsFragment callnetworksettings", "org.linphone.AccountPreferencesFragment callaccountsettings",
				"org.linphone.assistant.EchoCancellerCalibrationFragment callechocalibration" };
		for (int i = 0; i < items.length; i++) {
			// Each click queues exactly one intent, which the next line takes and builds.
			shadowOf(home).clickMenuItem(items[i]);
			GeneralFragmentActivity screen = Robolectric.buildActivity(GeneralFragmentActivity.class,
					shadowOf(home).getNextStartedActivity()).setup().get();
			Fragment settings = screen.getFragmentManager().findFragmentById(R.id.content);
			// The class name and fragtype are joined with a space, so one assertion checks both
			// against the entry of shown with the same index.
			assertEquals(shown[i], settings.getClass().getName() + " " + settings.getArguments().getString("fragtype"));
		}
	}
}
