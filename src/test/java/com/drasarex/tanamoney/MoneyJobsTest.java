/*
 * Runs the money-transfer screens end to end under Robolectric: each test starts
 * GeneralDialogFragmentActivity with fragtype money and a form type, then fills the form, sends
 * and confirms. It then checks the transfer recorded by the in-process stub server and the
 * outgoing pending row the form stored in the aggregator provider. setUp resets the server's
 * store, adds two accounts, and saves the login and a default country code of 254 in the default
 * preferences. The phone-number and sender-id assertions depend on those saved values. The forms
 * load lists and send requests off the main thread, so await, select and dialog poll by idling the
 * main looper and sleeping until a condition holds or ten seconds pass.
 */
package com.drasarex.tanamoney;

import static com.drasarex.tana.aggregator.PhoneStore.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Fragment;
import android.content.ContentProviderClient;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.drasarex.tana.aggregator.contentprovider.AggregatorContentProvider;
import com.drasarex.tana.ui.GeneralDialogFragmentActivity;
import com.drasarex.tana.ui.TanaGlobalSettings;
import com.drasarex.tanatrial.R;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.Store;
import stubserver.TanaServer;

/**
 * Money transfer (GeneralDialogFragmentActivity, fragtype money) through the real fragments, as
 * the home screen starts them, against the server replacement.
 */
@RunWith(RobolectricTestRunner.class)
public class MoneyJobsTest {

	Application app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		TanaServer.start();
		// Clears transfers left by earlier tests, so the transfers().isEmpty() checks see only
		// this test's requests.
		Store.reset();
		Store.addAccount("alice", "secret", "alice@example.com", "254711000111", "Alice", "254");
		Store.addAccount("bob", "secret", "bob@example.com", "254722000222", "Bob", "254");
		// The login is what the sender-id body encodes; 254 replaces a leading 0 in mobile and ATM
		// numbers.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("username", "alice")
				.putString("password", "secret").putString("DefaultCountry", "254").commit();
	}

	@Test
	public void toTanaUser() {
		// The other-user form sends the username as tanausername and stores the row with typeextra
		// otheruser.
		Activity a = open("otheruser");
		fill(a, R.id.username, "bob");
		fill(a, R.id.amount, "20");
		Store.Transfer t = send(a);
		assertEquals("bob", t.fields.get("tanausername"));
		assertRow(t, "otheruser", "20", "bob");
	}

	@Test
	public void toBankAccount() {
		Activity a = open("bank");
		// The stored row keeps the 00 as typed, while the server gets the number without it.
		fillBankForm(a, "00263771000444");
		Store.Transfer t = send(a);
		assertEquals("263771000444", t.fields.get("recipientphone")); // a leading 00 is dropped
		assertEquals("Zimbabwe", t.fields.get("country"));
		assertEquals("12345678", t.fields.get("accountnumber"));
		assertRow(t, "bank", "250", "00263771000444");
	}

	@Test
	public void toMobileWallet() {
		Activity a = open("mobile");
		EditText to = (EditText) a.findViewById(R.id.MultiAutoCompleteTextView1);
		to.append("0744000555");
		to.append(","); // the typed number becomes a token
		fill(a, R.id.recipientname, "Eve");
		fill(a, R.id.amount, "30");
		Store.Transfer t = send(a);
		assertEquals("254744000555", t.fields.get("mobile")); // a leading 0 becomes the default country's code
		assertEquals("Eve", t.fields.get("recipientname"));
		assertRow(t, "mobilewallet", "30", "0744000555");
		Activity again = open("mobile", "address", "0744000555"); // the form for an earlier wallet takes its name
		// The wallet name arrives asynchronously, so the check polls instead of reading once.
		await("prefill", () -> text(again, R.id.recipientname).equals("Eve"));
	}

	@Test
	public void cashDelivery() {
		Activity a = open("delivery");
		// select polls until each item appears, so the city is chosen only once its list has
		// loaded.
		select(a, R.id.deliverycountry, "Zimbabwe");
		select(a, R.id.deliverycity, "Bulawayo");
		fill(a, R.id.recipient, "0771000666");
		fill(a, R.id.recipientname, "Fay");
		fill(a, R.id.deliverysuburb, "Suburbs");
		fill(a, R.id.deliverystreet, "5 Main St");
		fill(a, R.id.amount, "70");
		Store.Transfer t = send(a);
		assertEquals("Bulawayo", t.fields.get("city"));
		assertEquals("5 Main St", t.fields.get("street"));
		assertRow(t, "cashdelivery", "70", "0771000666");
	}

	@Test
	public void atmCashOut() {
		Activity a = open("atm");
		select(a, R.id.atmcountry, "Kenya");
		select(a, R.id.atmcity, "Mombasa");
		fill(a, R.id.recipient, "0733000333");
		fill(a, R.id.recipientname, "Carol");
		fill(a, R.id.amount, "100");
		Store.Transfer t = send(a);
		assertEquals("Mombasa", t.fields.get("city"));
		// The row keeps 0733000333 as typed, but the server gets 254733000333, with the default
		// code in place of the leading 0.
		assertEquals("254733000333", t.fields.get("recipientphone"));
		assertRow(t, "atm", "100", "0733000333");
	}

	@Test
	public void quickFormFillsFromTheTransferOfTheGivenId() {
		// Extra columns go in name/value pairs after the fixed ones; the returned id names the
		// row.
		String id = seed("cashdelivery", "0771000666", "70", "contactname", "Fay", "country", "Zimbabwe",
				"city", "Harare", "suburb", "Avondale", "street", "1 King St");
		// as a money row's action on the home screen starts it
		Activity a = open("quickdelivery", "id", id, "address", "0771000666");
		// All fields fill together, so once the city shows, the others are asserted at once.
		await("prefill", () -> text(a, R.id.deliverycity).equals("Harare"));
		assertEquals("0771000666", text(a, R.id.recipient));
		assertEquals("1 King St", text(a, R.id.deliverystreet));
		assertEquals("70", text(a, R.id.amount));
		Store.Transfer t = send(a);
		// The suburb was never typed; it reaches the server from the seeded row.
		assertEquals("Avondale", t.fields.get("suburb"));
		assertRow(t, "cashdelivery", "70", "0771000666");
	}

	@Test
	public void quickFormByAddressTakesTheNewestTransferOrCloses() {
		seed("atm", "0733000333", "100", "contactname", "Carol", "country", "Kenya", "city", "Nairobi");
		// Two ATM rows go to the same address; the form takes the newer one, so the amount becomes
		// 150 and the city Mombasa.
		seed("atm", "0733000333", "150", "contactname", "Carol", "country", "Kenya", "city", "Mombasa");
		Activity a = open("quickatm", "address", "0733000333");
		await("prefill", () -> text(a, R.id.amount).equals("150"));
		assertEquals("0733000333", text(a, R.id.recipient));
		Store.Transfer t = send(a);
		assertEquals("Mombasa", t.fields.get("city"));
		assertRow(t, "atm", "150", "0733000333");
		// no earlier transfer of the kind to the address
		Activity b = open("quickbank", "address", "0733000333");
		// With no bank row for that address, the quick bank form finishes itself.
		await("screen closed", b::isFinishing);
	}

	@Test
	public void emptyAmountIsNotSent() {
		Activity a = open("otheruser");
		fill(a, R.id.username, "bob");
		// With no amount, Send only shows a toast, and no dialog is ever shown.
		a.findViewById(R.id.button2).performClick();
		assertTrue(ShadowToast.getTextOfLatestToast().contains("Transfer amount cannot be empty"));
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void noDefaultCountryLeadsToSettings() {
		PreferenceManager.getDefaultSharedPreferences(app).edit().remove("DefaultCountry").commit();
		Activity a = open("otheruser");
		fill(a, R.id.username, "bob");
		fill(a, R.id.amount, "20");
		a.findViewById(R.id.button2).performClick();
		// Without a default country, Send offers a settings dialog, and no request reaches the
		// server.
		press(dialog("Set Default Country"), "Go to Settings");
		assertEquals(TanaGlobalSettings.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		assertTrue(Store.transfers().isEmpty());
	}

	@Test
	public void transferToUnknownTanaUserIsRefused() {
		Activity a = open("otheruser");
		fill(a, R.id.username, "nobody");
		fill(a, R.id.amount, "20");
		a.findViewById(R.id.button2).performClick();
		// The screen stays open after the refusal; rows(null) counts every money row, and there is
		// none.
		dialog("nobody is not a Tana user");
		assertFalse(a.isFinishing());
		assertTrue(Store.transfers().isEmpty());
		assertEquals(0, rows(null).getCount());
	}

	@Test
	public void chargeShownOnRequest() {
		Activity a = open("otheruser");
		fill(a, R.id.username, "bob");
		fill(a, R.id.amount, "250");
		// The charge button asks only for the fee; nothing is transferred.
		a.findViewById(R.id.charge).performClick();
		dialog("Charge for sending USD 250.00: USD 2.50"); // the server's fee for a Tana user: 1%
		assertTrue(Store.transfers().isEmpty());
	}

	/** Each form opens the sender-id page at its plain address, with the stored account, encoded, as the body to post. */
	@Test
	public void senderIdPageGetsTheAccountEncodedInTheBody() throws Exception {
		// The password holds a space, & and +, which must become %20, %26 and %2B. A space as %20
		// rules out form-style encoding, which would write +.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("password", "my pass&word+1").commit();
		for (String type : new String[] { "otheruser", "quickotheruser", "bank", "quickbank", "mobile", "quickmobile", "delivery", "quickdelivery", "atm", "quickatm" }) {
			Activity a = open(type);
			Fragment f = a.getFragmentManager().findFragmentById(R.id.content);
			// Each form has its own fragment class, so myDialog is looked up on the concrete
			// class; getDeclaredMethod finds it only if that class declares it.
			Method m = f.getClass().getDeclaredMethod("myDialog", int.class);
			m.invoke(f, 6);
			press(dialog("Register Sender Id"), "Register");
			Intent page = shadowOf(a).getNextStartedActivity();
			assertEquals(type, app.getString(R.string.tana_accountsenderid), page.getDataString());
			assertEquals(type, "user=alice&pass=my%20pass%26word%2B1", page.getStringExtra("postdata"));
		}
	}

	/** The screen left while the server works on its transfer: the answer finds no screen and is dropped. */
	@Test
	public void leavingWhileTheTransferIsAtTheServerDropsItsAnswer() {
		// The controller is kept so the screen can be paused, stopped and destroyed while its
		// request is out.
		ActivityController<GeneralDialogFragmentActivity> c = controller("bank").setup();
		Activity a = c.get();
		fillBankForm(a, "0733000333");
		leaveWhileSending(c);
		// These rows for the same address are what the three quick forms fill from.
		seed("bank", "0733000333", "250", "bankname", "CBZ", "bankbranch", "Harare Central", "bankaccountname", "Dan",
				"bankaccountnumber", "12345678", "bankcountry", "Zimbabwe");
		seed("atm", "0733000333", "100", "contactname", "Carol", "country", "Kenya", "city", "Nairobi");
		seed("cashdelivery", "0733000333", "70", "contactname", "Fay", "country", "Zimbabwe", "city", "Harare", "suburb", "Avondale", "street", "1 King St");
		for (String type : new String[] { "quickbank", "quickatm", "quickdelivery" }) {
			ActivityController<GeneralDialogFragmentActivity> q = controller(type, "address", "0733000333").setup();
			// A filled amount shows the quick form has read its row before it sends.
			await("prefill", () -> text(q.get(), R.id.amount).length() > 0);
			leaveWhileSending(q);
		}
		// One bank transfer and three quick ones all reach the server, although no screen was left
		// to take the answers.
		assertEquals(4, Store.transfers().size());
	}

	/** Quick forms read the earlier transfer on the background sender and fill their fields on the UI thread. */
	@Test
	public void quickFormsFillTheirFieldsOnTheUiThread() throws Exception {
		String bank = seed("bank", "0733000333", "250", "bankname", "CBZ");
		String wallet = seed("mobilewallet", "0744000555", "30", "contactname", "Eve");
		String delivery = seed("cashdelivery", "0771000666", "70", "contactname", "Fay");
		String[][] cases = { { "quickbank", "id", bank, "250" }, { "quickbank", "address", "0733000333", "250" },
				{ "quickmobile", "id", wallet, "30" }, { "quickmobile", "address", "0744000555", "30" },
				{ "quickdelivery", "id", delivery, "70" }, { "quickdelivery", "address", "0771000666", "70" } };
		SQLiteDatabase db = providerDatabase();
		for (String[] k : cases) {
			db.beginTransaction(); // the background sender's query waits until the amount field is watched
			ActivityController<GeneralDialogFragmentActivity> c = controller(k[0], k[1], k[2]).setup();
			// A thread-safe list is used because the watcher may run on whichever thread sets the
			// text while the test thread reads the list.
			List<Thread> changers = new CopyOnWriteArrayList<Thread>();
			((TextView) c.get().findViewById(R.id.amount)).addTextChangedListener(new TextWatcher() {
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
				public void onTextChanged(CharSequence s, int start, int before, int count) {}
				public void afterTextChanged(Editable s) {
					changers.add(Thread.currentThread());
				}
			});
			// Ending without marking success rolls back nothing and releases the lock, so the
			// blocked query goes on only after the watcher is in place.
			db.endTransaction();
			await(k[0] + " by " + k[1], () -> !changers.isEmpty());
			// The first change must happen on the main looper's thread; a change set from the
			// background sender would record that thread instead.
			assertEquals(k[0] + " by " + k[1], Looper.getMainLooper().getThread(), changers.get(0));
			assertEquals(k[3], text(c.get(), R.id.amount));
		}
	}

	/** The full delivery form given a transfer id fills from that transfer, its country too, once the first cities are in. */
	@Test
	public void deliveryFormFillsFromTheGivenTransfer() {
		String id = seed("cashdelivery", "0771000666", "70", "contactname", "Fay", "country", "Zimbabwe",
				"city", "Bulawayo", "suburb", "Avondale", "street", "1 King St");
		Activity a = open("delivery", "id", id);
		// The country is changed first; the prefill then restores the row's country once the first
		// city list has loaded.
		select(a, R.id.deliverycountry, "Kenya");
		await("prefill", () -> text(a, R.id.amount).equals("70"));
		assertEquals("1 King St", text(a, R.id.deliverystreet));
		assertEquals("Zimbabwe", String.valueOf(((Spinner) a.findViewById(R.id.deliverycountry)).getSelectedItem()));
	}

	// ---- helpers

	Activity open(String type, String... extras) {
		// setup() runs create, start and resume before the activity is returned.
		return controller(type, extras).setup().get();
	}

	ActivityController<GeneralDialogFragmentActivity> controller(String type, String... extras) {
		Intent i = new Intent(app, GeneralDialogFragmentActivity.class).putExtra("fragtype", "money").putExtra("type", type);
		// Extras go in name/value pairs; a trailing name without a value is skipped because k + 1
		// must be in range.
		for (int k = 0; k + 1 < extras.length; k += 2) i.putExtra(extras[k], extras[k + 1]);
		return Robolectric.buildActivity(GeneralDialogFragmentActivity.class, i);
	}

	/** The bank form filled in for a transfer of 250 to Dan's CBZ account in Zimbabwe. */
	static void fillBankForm(Activity a, String recipient) {
		select(a, R.id.bankcountry, "Zimbabwe");
		fill(a, R.id.recipient, recipient);
		fill(a, R.id.bankname, "CBZ");
		fill(a, R.id.bankbranch, "Harare Central");
		fill(a, R.id.accountname, "Dan");
		fill(a, R.id.accountnumber, "12345678");
		fill(a, R.id.amount, "250");
	}

	/** A money row as the forms store one; returns its id. */
	String seed(String typeextra, String username, String amount, String... more) {
		ContentValues v = new ContentValues();
		v.put("type", "money");
		v.put("typeextra", typeextra);
		v.put("direction", "outgoing");
		v.put("deliverystatus", "pending");
		v.put("username", username);
		v.put("amount", amount);
		for (int i = 0; i + 1 < more.length; i += 2) v.put(more[i], more[i + 1]);
		// The new row's id is the last segment of the URI that insert returns.
		return app.getContentResolver().insert(AggregatorContentProvider.AGGREGATORDETAILS_CONTENT_URI, v).getLastPathSegment();
	}

	/** The provider's own database: a transaction held on it keeps the queries of other threads waiting. */
	SQLiteDatabase providerDatabase() throws Exception {
		ContentProviderClient client = app.getContentResolver().acquireContentProviderClient(AggregatorContentProvider.AGGREGATORDETAILS_CONTENT_URI);
		// Reads the provider's non-public database field, a SQLiteOpenHelper whose writable
		// database the provider's queries go through.
		Field f = AggregatorContentProvider.class.getDeclaredField("database");
		f.setAccessible(true);
		SQLiteDatabase db = ((SQLiteOpenHelper) f.get(client.getLocalContentProvider())).getWritableDatabase();
		client.close();
		return db;
	}

	static void await(String what, BooleanSupplier done) {
		// The looper is idled before each check so queued work runs first; checks repeat every 20
		// ms for up to ten seconds, and then the test fails naming what it waited for.
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean()) return;
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				// Interruption is rethrown unchecked so callers need no throws clause.
				throw new RuntimeException(e);
			}
		}
	}

	static void fill(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Picks an item once the lookup has put it in the spinner. */
	static void select(Activity a, int id, String item) {
		Spinner s = (Spinner) a.findViewById(id);
		await(item + " offered", () -> position(s, item) >= 0);
		s.setSelection(position(s, item));
		// Idling lets any selection callback the spinner queued run before the next step.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static int position(Spinner s, String item) {
		// Items compare through String.valueOf, so any item type works; a missing adapter or
		// absent item gives -1.
		for (int i = 0; s.getAdapter() != null && i < s.getAdapter().getCount(); i++) {
			if (item.equals(String.valueOf(s.getAdapter().getItem(i)))) return i;
		}
		return -1;
	}

	/** Waits for a shown dialog whose texts include the given text. */
	static Dialog dialog(String text) {
		// Passes once the latest dialog is showing and its window's texts contain the string; that
		// dialog is returned.
		await("dialog " + text, () -> {
			Dialog d = ShadowDialog.getLatestDialog();
			return d != null && d.isShowing() && texts(d.getWindow().getDecorView()).contains(text);
		});
		return ShadowDialog.getLatestDialog();
	}

	static void press(Dialog d, String button) {
		assertTrue(button, click(d.getWindow().getDecorView(), button));
		shadowOf(Looper.getMainLooper()).idle();
	}

	static boolean click(View v, String text) {
		// Depth-first search for a Button whose whole text equals the given text; the first
		// match's performClick result is returned, or false if none matches.
		if (v instanceof Button && text.contentEquals(((Button) v).getText())) return v.performClick();
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			if (click(((ViewGroup) v).getChildAt(i), text)) return true;
		}
		return false;
	}

	/** Send, then the preview confirmed: the transfer the server made, once the screen has closed. */
	static Store.Transfer send(Activity a) {
		// Counting first makes sure this send added exactly one transfer; the last in the list is
		// returned.
		int before = Store.transfers().size();
		a.findViewById(R.id.button2).performClick();
		// Send is button2; it shows a confirm dialog whose Transfer button starts the request.
		press(dialog("Confirm transfer"), "Transfer");
		await("screen closed", a::isFinishing);
		List<Store.Transfer> l = Store.transfers();
		assertEquals(before + 1, l.size());
		return l.get(l.size() - 1);
	}

	/** Confirms the transfer, leaves the screen while the server holds the request, then lets the answer come. */
	static void leaveWhileSending(ActivityController<GeneralDialogFragmentActivity> c) {
		c.get().findViewById(R.id.button2).performClick();
		Dialog confirm = dialog("Confirm transfer");
		Dialog progress;
		synchronized (Store.class) { // the server answers holding this lock
			// The click starts the request while this thread holds the Store lock, so the server
			// thread cannot answer yet.
			click(confirm.getWindow().getDecorView(), "Transfer");
			// The latest dialog right after the click is the progress dialog, taken while the
			// request is still pending.
			progress = ShadowDialog.getLatestDialog();
			// A BLOCKED thread named TanaServer shows the request has arrived and is waiting on
			// the lock.
			await("the request at the server", () -> Thread.getAllStackTraces().keySet().stream()
					.anyMatch(t -> t.getName().equals("TanaServer") && t.getState() == Thread.State.BLOCKED));
			// The screen is destroyed before the answer is let through.
			c.pause().stop().destroy();
		}
		// Once the lock is released, the answer arrives and the progress dialog closes, even with
		// its screen gone.
		await("the answer", () -> !progress.isShowing());
	}

	/**
	 * With null, every money row is returned; otherwise only the row whose packetid is the given
	 * server transfer id.
	 */
	Cursor rows(String packetid) {
		return app.getContentResolver().query(AggregatorContentProvider.AGGREGATORDETAILS_CONTENT_URI, null,
				packetid == null ? "type = ?" : "type = ? and packetid = ?",
				packetid == null ? new String[] { "money" } : new String[] { "money", packetid }, null);
	}

	/** The transfer as the server made it, and the outgoing pending row the form stored for it. */
	void assertRow(Store.Transfer t, String typeextra, String amount, String username) {
		assertEquals(typeextra, t.type);
		// The server keeps the amount as a double, compared exactly, while the row keeps the
		// string as entered.
		assertEquals(Double.parseDouble(amount), t.amount, 0);
		// The row is found by packetid equal to the server's transfer id, which is what links the
		// two.
		Cursor c = rows(t.id);
		assertTrue(c.moveToFirst());
		assertEquals(typeextra, c.getString(c.getColumnIndex("typeextra")));
		assertEquals(amount, c.getString(c.getColumnIndex("amount")));
		assertEquals(username, c.getString(c.getColumnIndex("username")));
		assertEquals("pending", c.getString(c.getColumnIndex("deliverystatus")));
		assertEquals("outgoing", c.getString(c.getColumnIndex("direction")));
		c.close();
	}
}
