/*
 * Drives the contact-link flow end to end under Robolectric. It seeds one phone contact and one
 * chat contact, opens the home screen, picks the chat contact through the link menu and a picker
 * activity, and replays the intent home then starts into Example1Activity. On that screen it links
 * the chat contact to the phone entry, checks the quick actions and the SMS, Call and Email
 * choices, then unlinks. Both helpers read only the latest popup or alert dialog, so each must be
 * called right after the tap that opens it.
 */
package net.londatiga.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.drasarex.tana.aggregator.PhoneStore;
import com.drasarex.tana.aggregator.contentprovider.AggregatorContentProvider;
import com.drasarex.tana.ui.GeneralFragmentActivity;
import com.drasarex.tana.ui.TanaHome;
import com.drasarex.tana.ui.fragments.Aggregator;
import com.drasarex.tanatrial.R;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ContactLinkJobsTest {

	/** Taps the picture and then the quick action with this title; returns the titles offered. */
	private static String action(Activity screen, String title) {
		screen.findViewById(R.id.imageView1).performClick();
		// Takes the application's most recent popup, so it must follow the click. Every child is
		// cast to TextView, so a row of another type throws ClassCastException.
		ViewGroup track = (ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		StringBuilder offered = new StringBuilder();
		TextView chosen = null;
		for (int i = 0; i < track.getChildCount(); i++) {
			TextView row = (TextView) track.getChildAt(i);
			// Joins titles with commas and no spaces: rows Call and SMS give "Call,SMS", the form
			// the asserts compare against.
			offered.append(i == 0 ? "" : ",").append(row.getText());
			if (row.getText().toString().equals(title)) chosen = row;
		}
		// If no row has that title, chosen is still null here and this throws
		// NullPointerException, failing the test.
		chosen.performClick();
		// Runs the work the tap posted, such as a started activity, a toast or a dialog, before
		// the caller checks it.
		shadowOf(Looper.getMainLooper()).idle();
		return offered.toString();
	}

	private static String listed() {
		// Arrays.toString wraps the items in brackets and separates them with ", ", so a single
		// item gives "[label]".
		return Arrays.toString(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems());
	}

	@Test
	public void linkThenCallSmsEmailAndUnlink() {
		PhoneStore phonebook = PhoneStore.contacts();
		phonebook.addContact("Bob", "0825550100", "bob@example.com");
		// This row id becomes the last segment of the phone URI returned as the picker result
		// below.
		long bob = phonebook.phoneId("0825550100");
		ContentValues baraka = new ContentValues();
		baraka.put("name", "Baraka");
		baraka.put("username", "baraka");
		RuntimeEnvironment.getApplication().getContentResolver().insert(AggregatorContentProvider.CONTACTLIST_CONTENT_URI, baraka);
		PhoneStore.login().commit();
		TanaHome home = Robolectric.buildActivity(TanaHome.class).setup().get();
		shadowOf(home).clickMenuItem(Aggregator.MENU_CONTACTLINK);
		// the Tana user to link is picked from the chat contacts
		ShadowActivity.IntentForResult chats = shadowOf(home).getNextStartedActivityForResult();
		Activity picker = Robolectric.buildActivity(GeneralFragmentActivity.class, chats.intent).setup().get();
		((ListView) picker.findViewById(R.id.chatcontactslist)).performItemClick(null, 0, 0);
		// Hands the picker's result back to home by hand. The intent home then starts is kept in
		// start, so the screen can be rebuilt fresh at each stage.
		shadowOf(home).receiveResult(chats.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		Intent start = shadowOf(home).getNextStartedActivity();

		Activity screen = Robolectric.buildActivity(Example1Activity.class, start).setup().get();
		// The whole offered list is returned, so this also proves that no other action is shown
		// before linking.
		assertEquals("Link to Phonebook Contact", action(screen, "Link to Phonebook Contact"));
		ShadowActivity.IntentForResult pick = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, pick.intent.getData());
		shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK,
				new Intent().setData(Uri.withAppendedPath(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, String.valueOf(bob))));
		assertEquals("baraka has been linked to Bob phonebook contact", ShadowToast.getTextOfLatestToast());

		// linked: the next visit offers the contact's actions
		screen = Robolectric.buildActivity(Example1Activity.class, start).setup().get();
		// Comparing the whole list checks both the order and the number of the five actions.
		assertEquals("Call,SMS,Chat,Email,Unlink", action(screen, "SMS"));
		// One item: the type label, a newline, then the number.
		assertEquals("[SMS Mobile\n0825550100]", listed());
		action(screen, "Call");
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Intent call = shadowOf(screen).getNextStartedActivity();
		// Action and data are joined into one string so a failure shows both.
		assertEquals(Intent.ACTION_CALL + " tel:0825550100", call.getAction() + " " + call.getDataString());
		action(screen, "Email");
		assertEquals("[Email Home\nbob@example.com]", listed());

		action(screen, "Unlink");
		assertEquals("baraka has been unlinked from phonebook contact", ShadowToast.getTextOfLatestToast());
		screen = Robolectric.buildActivity(Example1Activity.class, start).setup().get();
		// A screen rebuilt after unlinking offers only the link action again.
		assertEquals("Link to Phonebook Contact", action(screen, "Link to Phonebook Contact"));
	}
}
