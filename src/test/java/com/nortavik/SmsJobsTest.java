/*
 * Robolectric tests for the app's SMS compose screens (account, free, invite, group, own-SIM) and
 * its incoming-SMS handling. Each test starts the stub Tana server, resets its store and account,
 * and seeds the phonebook and login preferences. It then drives a screen through open(), taps its
 * views and checks three things: the server's outbox, the texts handed to the Carrier shadow, and
 * the phone's SMS store by message type. Helpers fake dialogs, activity results, group rows and
 * raw SMS PDUs. Held and leave() pause a server reply until the screen is destroyed.
 */
package com.nortavik;

import static com.drasarex.tana.aggregator.PhoneStore.texts;
import static com.drasarex.tana.aggregator.PhoneStore.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;
import android.speech.RecognizerIntent;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.drasarex.messenger.receiver.MyGcmListenerService;
import com.drasarex.smiley.Tana_smileyprocessor;
import com.drasarex.tana.aggregator.PhoneStore;
import com.drasarex.tana.aggregator.contentprovider.AggregatorContentProvider;
import com.drasarex.tana.tokenautocomplete.TokenAutoCompleteContactsAdapter;
import com.drasarex.tana.ui.GeneralDialogFragmentActivity;
import com.drasarex.tana.ui.GeneralFragmentActivity;
import com.drasarex.tana.ui.TanaGlobalSettings;
import com.drasarex.tana.ui.TanaHome;
import com.drasarex.tana.ui.fragments.Tana_httpview;
import com.drasarex.tanatrial.R;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

import stubserver.Store;
import stubserver.TanaServer;

@RunWith(RobolectricTestRunner.class)
public class SmsJobsTest {

	/** The carrier's side of the phone's own SIM: every text handed to it, as "to: text" (set for every test in robolectric.properties, since the SmsManager instance outlives a test class). */
	@Implements(SmsManager.class)
	public static class Carrier extends ShadowSmsManager {
		/**
		 * Static because the shadow outlives each test, so setUp clears it before every test;
		 * entries keep the order in which sends reached the carrier.
		 */
		static final List<String> sent = new ArrayList<String>();

		/**
		 * Overrides the multipart send, which is the one this shadow records, and joins the parts
		 * back into one string per recipient.
		 */
		@Implementation
		protected void sendMultipartTextMessage(String to, String sc, ArrayList<String> parts,
				ArrayList<PendingIntent> sentIntents, ArrayList<PendingIntent> deliveryIntents) {
			// Keeps the base shadow's own record of the last message as well.
			super.sendMultipartTextMessage(to, sc, parts, sentIntents, deliveryIntents);
			sent.add(to + ": " + String.join("", parts));
		}

		/** 160 GSM characters fit one SMS; a longer text goes in parts of 153 (the rest is the joining header). */
		@Implementation
		protected ArrayList<String> divideMessage(String text) {
			ArrayList<String> parts = new ArrayList<String>();
			// Example: 160 characters give one part; 161 characters give parts of 153 and 8. An
			// empty text gives an empty list because the loop never runs.
			int size = text.length() <= 160 ? 160 : 153;
			for (int i = 0; i < text.length(); i += size) parts.add(text.substring(i, Math.min(text.length(), i + size)));
			return parts;
		}
	}

	/**
	 * Fields are reassigned in setUp, so every test sees a fresh application, SMS store and
	 * phonebook.
	 */
	Application app;
	PhoneStore sms;
	PhoneStore contacts;

	@Before
	public void setUp() {
		// The server and store are reset before the account is added, so every test starts with
		// exactly one account and an empty outbox.
		TanaServer.start();
		Store.reset();
		// The account's phone number and the extra sender id "TANA" make the two entries that the
		// sender-id spinners wait for in later tests.
		Store.addAccount("amina", "secret", "amina@example.com", "+254711000111", "Amina", "254").senderIds.add("TANA");
		app = RuntimeEnvironment.getApplication();
		Carrier.sent.clear();
		// Permissions are granted up front so the screens take the path with permissions and show
		// no permission prompt.
		shadowOf(app).grantPermissions("android.permission.SEND_SMS", "android.permission.READ_PHONE_STATE",
				"android.permission.READ_PHONE_NUMBERS", "android.permission.READ_SMS", "android.permission.RECEIVE_SMS");
		sms = PhoneStore.sms();
		contacts = PhoneStore.contacts();
		// The spaced local number is what the picker and T9 search must find and what incoming SMS
		// from +254722000222 must match.
		contacts.addContact("Baraka Otieno", "0722 000 222");
		// commit() writes synchronously, so the screen opened next already sees the login and the
		// default country 254 used to turn 07… numbers into +2547….
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("username", "amina")
				.putString("password", "secret").putString("DefaultCountry", "254").commit();
	}

	/** The SMS screen as the home screen's menu opens it. */
	ActivityController<GeneralDialogFragmentActivity> open(String type, Bundle extras) {
		// The "fragtype" extra selects the SMS screen and "type" selects the variant; extras such
		// as "address" are copied first, so they cannot overwrite these two.
		Intent i = new Intent(app, GeneralDialogFragmentActivity.class);
		if (extras != null) i.putExtras(extras);
		i.putExtra("fragtype", "sms");
		i.putExtra("type", type);
		// setup() runs create, start and resume, so the fragment's view exists on return.
		return Robolectric.buildActivity(GeneralDialogFragmentActivity.class, i).setup();
	}

	@SuppressWarnings("unchecked")
	static <T> T fragment(Activity a) {
		// The cast is unchecked; a wrong fragment type shows up as a ClassCastException at the
		// caller's assignment.
		return (T) a.getFragmentManager().findFragmentById(R.id.content);
	}

	/** The texts of the dialog on top, once one other than the progress dialog shows. */
	static String dialogText() {
		// Polls until a dialog is showing whose texts lack "communicating", which skips the
		// progress dialog that is shown while the server is queried.
		waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
				&& !texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("communicating"));
		return texts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
	}

	/** Picks the result a started activity hands back to the fragment that started it. */
	static void answer(Activity a, int resultCode, Intent data) {
		// Expects that something was started for a result; if nothing was,
		// getNextStartedActivityForResult yields null and this line throws.
		Intent started = shadowOf(a).getNextStartedActivityForResult().intent;
		shadowOf(a).receiveResult(started, resultCode, data);
		// Idling the main looper lets onActivityResult and any UI updates it posts run before the
		// caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void click(Dialog d, String button) {
		clickText(d.getWindow().getDecorView(), button);
		shadowOf(Looper.getMainLooper()).idle();
	}

	static boolean clickText(View v, String text) {
		// Only clickable TextViews with exactly this text match; buttons are TextViews, so dialog
		// buttons are found by their label.
		if (v instanceof TextView && text.contentEquals(((TextView) v).getText()) && v.isClickable()) return v.performClick();
		if (v instanceof ViewGroup) {
			// Depth-first search: the first matching descendant is clicked and the search stops.
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) if (clickText(((ViewGroup) v).getChildAt(i), text)) return true;
		}
		return false;
	}

	/**
	 * Inserts one group row, then one member row per member that points back to the group by name;
	 * members are stored as given, including e-mail addresses.
	 */
	static void group(String name, String... members) {
		ContentValues g = new ContentValues();
		g.put("name", name);
		g.put("color", "-16776961");
		RuntimeEnvironment.getApplication().getContentResolver().insert(AggregatorContentProvider.GROUPS_CONTENT_URI, g);
		for (String m : members) {
			ContentValues v = new ContentValues();
			v.put("groupname", name);
			v.put("groupcolor", "-16776961");
			v.put("membername", m);
			RuntimeEnvironment.getApplication().getContentResolver().insert(AggregatorContentProvider.GROUPMEMBERS_CONTENT_URI, v);
		}
	}

	/** An SMS-DELIVER PDU as the radio hands it over: no SMSC, international sender, GSM 7-bit text. */
	static byte[] pdu(String from, String text) {
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		// Example: "+254722000222" becomes "254722000222", 12 digits; that count goes into the
		// address-length byte and 0x91 marks the international type.
		String d = from.replace("+", "");
		o.write(0);
		o.write(0x04);
		o.write(d.length());
		o.write(0x91);
		// Digits are packed two per byte with the later digit in the high nibble; an odd count is
		// padded with F. For example, "25" is written as 0x52.
		String semi = d.length() % 2 == 1 ? d + "F" : d;
		for (int i = 0; i < semi.length(); i += 2) o.write(Integer.parseInt("" + semi.charAt(i + 1) + semi.charAt(i), 16));
		// Protocol identifier and data coding scheme are both zero, which selects the GSM 7-bit
		// default alphabet.
		o.write(0);
		o.write(0);
		// Seven fixed bytes fill the timestamp field.
		o.write(new byte[] { 0x52, 0x10, 0x31, 0x21, 0x43, 0x65, 0x00 }, 0, 7);
		// The user-data length counts characters (septets), not bytes.
		o.write(text.length());
		// Each character's low 7 bits are shifted into acc above the bits still pending, and whole
		// bytes are flushed. Example with "hi": after 'h', 7 bits are pending; after 'i', 14 bits
		// are pending, so one byte is written and 6 bits remain. The final line writes those 6
		// bits as a last byte.
		int acc = 0, bits = 0;
		for (char ch : text.toCharArray()) {
			// Taking the ASCII code as the GSM code holds for letters, digits and space, which is
			// all the tests send.
			acc |= (ch & 0x7f) << bits;
			bits += 7;
			while (bits >= 8) {
				o.write(acc & 0xff);
				acc >>= 8;
				bits -= 8;
			}
		}
		if (bits > 0) o.write(acc & 0xff);
		return o.toByteArray();
	}

	/** Delivers an SMS as the system does (an ordered broadcast); true if a later receiver still got it. */
	boolean smsArrives(String from, String text) {
		boolean[] passedOn = { false };
		IntentFilter later = new IntentFilter("android.provider.Telephony.SMS_RECEIVED");
		// Priority -1 puts this receiver after any receiver registered at the default priority, so
		// it runs only if the app's receiver did not abort the ordered broadcast.
		later.setPriority(-1);
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				passedOn[0] = true;
			}
		}, later);
		Intent sms = new Intent("android.provider.Telephony.SMS_RECEIVED");
		sms.putExtra("pdus", new Object[] { pdu(from, text) });
		// The "3gpp" format tells the platform to parse the pdus as GSM PDUs like the one built
		// above.
		sms.putExtra("format", "3gpp");
		app.sendOrderedBroadcast(sms, null);
		// Ordered broadcasts are delivered on the main looper, so passedOn is only final after
		// idling.
		shadowOf(Looper.getMainLooper()).idle();
		return passedOn[0];
	}

	@Test
	public void smsThroughTheAccount() {
		// first visit: recipient from the phonebook picker, text typed, screen left: a draft
		ActivityController<GeneralDialogFragmentActivity> c = open("account", null);
		Nortavik_premiumfragment f = fragment(c.get());
		f.getView().findViewById(R.id.imageButton1).performClick();
		// The picker's answer is a phonebook data URI for Baraka's phone row, as the system picker
		// returns.
		answer(c.get(), Activity.RESULT_OK, new Intent().setData(Uri.parse("content://com.android.contacts/data/phones/" + contacts.phoneId("0722 000 222"))));
		f.composeText.setText("Hello Baraka");
		// Leaving the screen with a recipient and text saves a draft (type 3); the number is
		// stored with its spaces removed.
		c.pause().stop().destroy();
		assertEquals("0722000222|Hello Baraka", sms.messages("3"));

		// second visit: T9 search "2272" finds Baraka; a smiley; the price; send
		c = open("account", null);
		Nortavik_premiumfragment f2 = f = fragment(c.get());
		// Waits for the two sender ids from the server: the account's number and "TANA".
		waitFor(() -> f2.senderidText.getCount() == 2);
		assertEquals("254711000111", f.senderidText.getItemAtPosition(0));
		TokenAutoCompleteContactsAdapter ad = (TokenAutoCompleteContactsAdapter) f.toText.getAdapter();
		// T9 search: 2-2-7-2 on a phone keypad can spell "Bara", so the filter finds Baraka Otieno
		// and no one else.
		ad.getFilter().filter("2272");
		waitFor(() -> ad.getCount() == 1);
		f.toText.addObject(ad.getItem(0));
		shadowOf(Looper.getMainLooper()).idle();
		f.toText.append("0733 000 333,0744 000 444");
		f.composeText.setText("Hello Baraka ");
		// 13 is the length of "Hello Baraka ", so the smiley lands at the end of the text.
		f.composeText.setSelection(13);
		f.getView().findViewById(R.id.imageView1).performClick();
		// Any emoticon will do; its code is what the text must contain after insertion.
		String code = Tana_smileyprocessor.getemoticons().keySet().iterator().next();
		answer(c.get(), Activity.RESULT_OK, new Intent().putExtra("smiley", Tana_smileyprocessor.getemoticons().get(code)));

		f.getView().findViewById(R.id.imageView3).performClick();
		// Three recipients: the Baraka token and the two typed numbers.
		assertTrue(dialogText(), dialogText().contains("3 recipient(s), 1 part(s) each: USD 0.06"));
		ShadowDialog.getLatestDialog().dismiss();

		// a draft of the text being sent goes with the send; the earlier draft of another text stays
		sms.add("address", "0733 000 333", "body", "Hello Baraka " + code, "type", "3");
		f.getView().findViewById(R.id.button2).performClick();
		GeneralDialogFragmentActivity a = c.get();
		waitFor(() -> a.isFinishing());
		assertEquals("SMS successfully sent", ShadowToast.getTextOfLatestToast());
		// Typed numbers are sent first and the token recipient last, each made international with
		// +254, from the account's number chosen at position 0.
		assertEquals("[254711000111 -> +254733000333: Hello Baraka " + code + ", 254711000111 -> +254744000444: Hello Baraka " + code
				+ ", 254711000111 -> +254722000222: Hello Baraka " + code + "]", Store.outbox().toString());
		c.pause().stop().destroy();
		// One sent row (type 2) for the whole send, listing the recipients in the order they were
		// sent to.
		assertEquals("0733 000 333, 0744 000 444, 0722000222|Hello Baraka " + code, sms.messages("2"));
		assertEquals("0722000222|Hello Baraka", sms.messages("3"));
	}

	@Test
	public void freeSmsWithTheAdvert() {
		ActivityController<GeneralDialogFragmentActivity> c = open("free", null);
		Nortavik_freefragment f = fragment(c.get());
		TextView ad = (TextView) f.getView().findViewById(R.id.textView1);
		// The advert comes from the server, so this waits until it is filled in.
		waitFor(() -> ad.getText().length() > 0);
		assertEquals("Sent free with Tana - chat, SMS and money in one app.", ad.getText().toString());
		assertEquals(2, f.senderidText.getCount());
		// Position 1 is "TANA", the sender id that the outbox entries show.
		f.senderidText.setSelection(1);
		f.toText.append("0733 000 333,0744 000 444");
		f.composeText.setText("See you at six");
		sms.add("address", "0799 000 999", "body", "Call me", "type", "3");
		f.getView().findViewById(R.id.button2).performClick();
		GeneralDialogFragmentActivity a = c.get();
		waitFor(() -> a.isFinishing());
		// The free route appends the advert to each text after a newline.
		assertEquals("[TANA -> +254733000333: See you at six\n" + ad.getText() + ", TANA -> +254744000444: See you at six\n" + ad.getText() + "]",
				Store.outbox().toString());
		c.pause().stop().destroy();
		assertEquals("0733 000 333, 0744 000 444|See you at six", sms.messages("2"));
		// A draft of another text is left alone.
		assertEquals("0799 000 999|Call me", sms.messages("3"));
	}

	@Test
	public void groupSms() {
		// GSM telephony and a line number make the own-SIM route available, and that number is its
		// only sender id.
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY_GSM, true);
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setLine1Number("+254711000111");
		// One member is an e-mail address and cannot receive SMS; the asserts show it is skipped
		// on both routes.
		group("Family", "0722000222", "+254 733 000 333", "mama@example.com");

		// route 1: the phone's own SIM, one text to each member
		ActivityController<GeneralDialogFragmentActivity> c = open("group", null);
		Nortavik_groupfragment f = fragment(c.get());
		Spinner senderid = (Spinner) f.getView().findViewById(R.id.spinner1);
		((Spinner) f.getView().findViewById(R.id.spinner2)).setSelection(1);
		// With route 1 chosen, the sender spinner holds only the SIM's number.
		waitFor(() -> senderid.getCount() == 1 && "+254711000111".equals(senderid.getSelectedItem()));
		f.composeText.setText("Bring chairs");
		sms.add("address", "0799 000 999", "body", "Call me", "type", "3");
		f.getView().findViewById(R.id.button2).performClick();
		// Members are made international: "0722000222" via the default country and "+254 733 000
		// 333" by stripping spaces.
		assertEquals("[+254722000222: Bring chairs, +254733000333: Bring chairs]", Carrier.sent.toString());
		c.pause().stop().destroy();

		// route 0: the Tana server, from the account's sender id
		c = open("group", null);
		f = fragment(c.get());
		Spinner ids = (Spinner) f.getView().findViewById(R.id.spinner1);
		// On route 0, the sender spinner fills with the account's two ids from the server.
		waitFor(() -> ids.getCount() == 2);
		f.composeText.setText("Meeting at six");
		f.getView().findViewById(R.id.button2).performClick();
		GeneralDialogFragmentActivity a = c.get();
		waitFor(() -> a.isFinishing());
		assertEquals("[254711000111 -> +254722000222: Meeting at six, 254711000111 -> +254733000333: Meeting at six]",
				Store.outbox().toString());
		c.pause().stop().destroy();
		// Each route stores its own sent row; the spaced international member is stored as
		// "254733000333".
		assertEquals("0722000222,254733000333|Bring chairs;0722000222,254733000333|Meeting at six", sms.messages("2"));
		assertEquals("0799 000 999|Call me", sms.messages("3"));
	}

	@Test
	public void smsThroughTheOwnSim() {
		// a message row's reply: the sender's address comes with the intent
		Bundle reply = new Bundle();
		reply.putString("address", "0722 000 222");
		// The reply address comes in through the intent extras and becomes the last recipient.
		ActivityController<GeneralDialogFragmentActivity> c = open("local", reply);
		Nortavik_localcarrierfragment f = fragment(c.get());
		// voice input: the phrases heard are offered, the one picked goes into the message
		f.onActivityResult(1234, Activity.RESULT_OK, new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS,
				new ArrayList<String>(Arrays.asList("on my way", "on the way"))));
		AlertDialog heard = ShadowAlertDialog.getLatestAlertDialog();
		ListView phrases = (ListView) shadowOf(heard).getView();
		phrases.performItemClick(null, 0, 0);
		assertEquals("on my way", f.composeText.getText().toString());

		// "Register Sender Id" opens the account's sender-id page in the web view screen
		f.passw = "se&cret"; // sent as one value
		f.myDialog(6);
		click(ShadowDialog.getLatestDialog(), "Register");
		Intent page = shadowOf(c.get()).getNextStartedActivity();
		assertEquals("httpview", page.getStringExtra("fragtype"));
		assertEquals("http://127.0.0.1:18080/tana_accountsenderid", page.getDataString());
		assertEquals("user=amina&pass=se%26cret", page.getStringExtra("postdata"));
		// Opening the started intent shows it reaches the web-view fragment.
		GeneralFragmentActivity web = Robolectric.buildActivity(GeneralFragmentActivity.class, page).setup().get();
		assertTrue(web.getFragmentManager().findFragmentById(R.id.content) instanceof Tana_httpview);

		f.toText.append("0733 000 333,0744 000 444");
		sms.add("address", "0799 000 999", "body", "Call me", "type", "3");
		f.getView().findViewById(R.id.button2).performClick();
		// The own SIM sends through the Carrier shadow, one text per recipient, with the reply
		// address last.
		assertEquals("[+254733000333: on my way, +254744000444: on my way, +254722000222: on my way]", Carrier.sent.toString());
		// the carrier's reports while the screen is still up
		app.sendOrderedBroadcast(new Intent("SMS_SENT"), null, null, null, Activity.RESULT_OK, null, null);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("SMS sent", ShadowToast.getTextOfLatestToast());
		app.sendOrderedBroadcast(new Intent("SMS_DELIVERED"), null, null, null, Activity.RESULT_OK, null, null);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("SMS delivered", ShadowToast.getTextOfLatestToast());
		c.pause().stop().destroy();
		// Drafts of other texts stay untouched after a send.
		assertEquals("0733 000 333, 0744 000 444, 0722000222|on my way", sms.messages("2"));
		assertEquals("0799 000 999|Call me", sms.messages("3"));
	}

	@Test
	public void freeSmsInvite() {
		// left unsent, the invite is kept as a draft
		Bundle to = new Bundle();
		to.putString("address", "0733 000 333");
		ActivityController<GeneralDialogFragmentActivity> c = open("invite", to);
		c.pause().stop().destroy();
		// The default invite text is saved as a draft when the screen is left unsent.
		assertEquals("0733000333|" + app.getString(R.string.TellaFriendDefaultAd), sms.messages("3"));
		sms.add("address", "0799 000 999", "body", "Call me", "type", "3");
		c = open("invite", null);
		Nortavik_invitefragment f = fragment(c.get());
		waitFor(() -> f.senderidText.getCount() == 2);
		TextView text = (TextView) f.getView().findViewById(R.id.editText2);
		assertEquals(app.getString(R.string.TellaFriendDefaultAd), text.getText().toString());
		f.toText.append("0733 000 333,0744 000 444");
		f.getView().findViewById(R.id.button2).performClick();
		GeneralDialogFragmentActivity a = c.get();
		waitFor(() -> a.isFinishing());
		assertEquals("[254711000111 -> +254733000333: " + text.getText() + ", 254711000111 -> +254744000444: " + text.getText() + "]",
				Store.outbox().toString());
		c.pause().stop().destroy();
		// After the send, only the unrelated draft remains; the invite draft saved above is gone.
		assertEquals("0799 000 999|Call me", sms.messages("3"));
	}

	@Test
	public void noDefaultCountry() {
		PreferenceManager.getDefaultSharedPreferences(app).edit().remove("DefaultCountry").commit();
		ActivityController<GeneralDialogFragmentActivity> c = open("free", null);
		Nortavik_freefragment f = fragment(c.get());
		// Without a default country the numbers cannot be made international, so sending stops at
		// a dialog instead of reaching the server.
		f.getView().findViewById(R.id.button2).performClick();
		assertTrue(dialogText().contains("Set Default Country"));
		click(ShadowDialog.getLatestDialog(), "Go to Settings");
		assertEquals(TanaGlobalSettings.class.getName(), shadowOf(c.get()).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void emptyMessageIsRefusedByTheServer() {
		ActivityController<GeneralDialogFragmentActivity> c = open("account", null);
		Nortavik_premiumfragment f = fragment(c.get());
		waitFor(() -> f.senderidText.getCount() == 2);
		f.toText.append("0722 000 222");
		f.getView().findViewById(R.id.button2).performClick();
		assertTrue(dialogText().contains("The message is empty"));
		// The refusal is shown to the user and nothing reaches the outbox.
		assertEquals("[]", Store.outbox().toString());
	}

	@Test
	public void invalidNumber() {
		Bundle reply = new Bundle();
		reply.putString("address", "0722-OTIENO");
		ActivityController<GeneralDialogFragmentActivity> c = open("account", reply);
		Nortavik_premiumfragment f = fragment(c.get());
		waitFor(() -> f.senderidText.getCount() == 2);
		f.composeText.setText("Hello");
		f.getView().findViewById(R.id.button2).performClick();
		// Letters in the number are caught on the phone before any request; the null dialog shows
		// that not even the progress dialog was created in this test.
		assertEquals("Recipient Number should be digits only \n", ShadowToast.getTextOfLatestToast());
		assertEquals(null, ShadowDialog.getLatestDialog());
	}

	@Test
	public void groupWithoutMembers() {
		// no group at all: the screen says so and closes
		ActivityController<GeneralDialogFragmentActivity> c = open("group", null);
		// With no groups the screen shows a dialog, and its "Ok" finishes the activity.
		assertTrue(dialogText().contains("You have not yet created any Groups"));
		click(ShadowDialog.getLatestDialog(), "Ok");
		assertTrue(c.get().isFinishing());
		// a group whose only member is an e-mail address
		group("Friends", "rafiki@example.com");
		c = open("group", null);
		Nortavik_groupfragment f = fragment(c.get());
		f.composeText.setText("Hello");
		f.getView().findViewById(R.id.button2).performClick();
		// A group with only an e-mail member ends in its own dialog instead of an empty send.
		assertTrue(dialogText().contains("Group does not have any members with valid phone numbers"));
	}

	@Test
	public void incomingSms() {
		// a chat notification (filter unreadchat) came first
		Robolectric.buildService(MyGcmListenerService.class, new Intent("com.google.android.c2dm.intent.RECEIVE")
				.putExtra("from", app.getString(R.string.GCMSERVER_SENDERID)).putExtra("type", "normal")
				.putExtra("username", "bob").putExtra("chatmessage", "hi")).create().startCommand(0, 1);
		boolean passedOn = smsArrives("+254722000222", "Are you coming tonight");
		// 3678522 is the notification id this test and smsSettings read SMS notifications under.
		Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(3678522);
		// The sender +254722000222 is matched to the phonebook entry "0722 000 222" to give the
		// name.
		assertEquals("Message from Baraka Otieno ", shadowOf(n).getContentTitle());
		// The body is shortened with "..." in the notification text.
		assertEquals("+254722000222 :Are you coming ... ", shadowOf(n).getContentText());
		Intent home = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(TanaHome.class.getName(), home.getComponent().getClassName());
		assertEquals("unreadsms", home.getStringExtra("filtertype"));
		// other SMS notifications off (the default): Tana writes the inbox and keeps the SMS to itself
		assertEquals("+254722000222|Are you coming tonight", sms.messages("1"));
		// false means the app's receiver aborted the ordered broadcast, so the later receiver
		// never ran.
		assertEquals(false, passedOn);
	}

	@Test
	public void smsSettings() {
		// the home screen's menu opens the SMS settings
		Tanaglobal_sms screen = Robolectric.buildActivity(Tanaglobal_sms.class, new Intent(app, Tanaglobal_sms.class)).setup().get();
		CheckBoxPreference others = (CheckBoxPreference) screen.findPreference(app.getString(R.string.nortavik_disableothernotif_key));
		CheckBoxPreference own = (CheckBoxPreference) screen.findPreference(app.getString(R.string.nortavik_disabletanasmsnotif_key));
		// Defaults: notifications of other apps disabled and Tana's own SMS notifications enabled.
		assertTrue(others.isChecked() && !own.isChecked());
		ListView list = screen.getListView();
		// Item 0 is the "other apps" checkbox; clicking it unchecks it.
		list.performItemClick(null, 0, 0);
		assertEquals(false, others.isChecked());
		// other apps now hear of the next SMS, and Tana leaves the inbox to them
		assertTrue(smsArrives("+254722000222", "Call me"));
		// An empty result means nothing was written to the inbox (type 1).
		assertEquals("", sms.messages("1"));
		// Tana's own notifications off: nothing shown
		list.performItemClick(null, 1, 1);
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Clears the notification from the previous SMS, so a non-null result below could only
		// come from the next one.
		nm.cancelAll();
		smsArrives("+254722000222", "Call me again");
		assertEquals(null, shadowOf(nm).getNotification(3678522));
	}

	/** A result list whose first entry, the server's reply, waits until the screen is gone. */
	static class Held extends ArrayList<HashMap<String, String>> {
		/**
		 * replied opens when the reply reaches add; gone opens once the test has destroyed the
		 * screen.
		 */
		final CountDownLatch replied = new CountDownLatch(1), gone = new CountDownLatch(1);

		@Override
		public boolean add(HashMap<String, String> e) {
			// add blocks until gone opens, so it must run on a thread other than the test's; on
			// the test's thread gone.await would never return.
			replied.countDown();
			try {
				gone.await();
			} catch (InterruptedException x) {
				throw new RuntimeException(x);
			}
			return super.add(e);
		}
	}

	/** The screen with a text typed (and a recipient where it has a To field), once its sender ids have come. */
	ActivityController<GeneralDialogFragmentActivity> typed(String type) {
		ActivityController<GeneralDialogFragmentActivity> c = open(type, null);
		Spinner ids = (Spinner) c.get().findViewById(R.id.spinner1);
		// Waits for the two server sender ids, so the tapped request is not mixed with the id
		// lookup.
		waitFor(() -> ids.getCount() == 2);
		((TextView) c.get().findViewById(R.id.editText2)).setText("See you");
		TextView to = (TextView) c.get().findViewById(R.id.MultiAutoCompleteTextView1);
		// The group screen has no To field, so this view is null there and only text is typed.
		if (to != null) to.append("0733 000 333");
		return c;
	}

	/** On the typed screen, hands the fragment a held result list, taps the button and leaves the screen while the server's reply is on its way. */
	void leave(String type, int button, BiConsumer<Object, Held> hold) throws InterruptedException {
		ActivityController<GeneralDialogFragmentActivity> c = typed(type);
		Held held = new Held();
		// The held list replaces the fragment's result list before the tap, so the reply parsed in
		// the background lands in it.
		hold.accept(fragment(c.get()), held);
		c.get().findViewById(button).performClick();
		Dialog progress = ShadowDialog.getLatestDialog();
		// The reply has reached the list, but add is still blocked, so the screen is destroyed
		// while the request is in flight.
		assertTrue(held.replied.await(10, TimeUnit.SECONDS));
		c.pause().stop().destroy();
		held.gone.countDown();
		// Once released, the finished request must still take down its progress dialog without the
		// screen.
		waitFor(() -> !progress.isShowing());
	}

	@Test
	public void leavingBeforeTheReply() throws InterruptedException {
		group("Family", "0722000222");
		leave("free", R.id.button2, (f, held) -> ((Nortavik_freefragment) f).mylist = held);
		leave("invite", R.id.button2, (f, held) -> ((Nortavik_invitefragment) f).mylist = held);
		leave("account", R.id.button2, (f, held) -> ((Nortavik_premiumfragment) f).mylist = held);
		// imageView3 asks the server for the price, which fills pricelist rather than mylist.
		leave("account", R.id.imageView3, (f, held) -> ((Nortavik_premiumfragment) f).pricelist = held);
		leave("group", R.id.button2, (f, held) -> ((Nortavik_groupfragment) f).mylist = held);
		leave("group", R.id.imageView3, (f, held) -> ((Nortavik_groupfragment) f).pricelist = held);
	}

	@Test
	public void turningTheScreenKeepsOneDraft() {
		group("Family", "0722000222");
		for (String type : new String[] { "local", "account", "free", "invite", "group" }) {
			ActivityController<GeneralDialogFragmentActivity> c = open(type, null);
			((TextView) c.get().findViewById(R.id.editText2)).setText("Back soon " + type);
			// recreate() destroys and rebuilds the activity; the single expected row per type
			// shows that this does not add a second draft.
			c.recreate();
			c.pause().stop().destroy();
		}
		// Screens without a recipient save "null" as the address; the group screen saves its
		// member's number.
		assertEquals("null|Back soon local;null|Back soon account;null|Back soon free;null|Back soon invite;0722000222|Back soon group", sms.messages("3"));
	}
}
