/*
 * Tests the home screen's merged message list: chats, SMS, calls and mail are written to their
 * stores, then TanaHome is built. The service start that TanaHome queues is run by hand, because
 * the test has to build the service itself. That service fills the aggregator content provider.
 * The helpers then read the rows through the ListView and scroll them into view when needed. They
 * read stored columns back through the provider and return the intent each tapped action queues.
 * The loads run on background threads, so every check polls with sleeps and main-looper idles, and
 * @After waits for aggregation to end.
 */
package com.drasarex.tana.ui;

import static com.drasarex.tana.aggregator.PhoneStore.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.CallLog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.drasarex.fsck.k9.Account;
import com.drasarex.fsck.k9.Preferences;
import com.drasarex.fsck.k9.mail.Flag;
import com.drasarex.fsck.k9.mailstore.LocalFolder;
import com.drasarex.fsck.k9.mailstore.LocalMessage;
import com.drasarex.messenger.helpers.ChatsLibrarian;
import com.drasarex.messenger.helpers.GroupsLibrarian;
import com.drasarex.tana.TanaApplication;
import com.drasarex.tana.aggregator.PhoneStore;
import com.drasarex.tana.aggregator.contentprovider.AggregatorContentProvider;
import com.drasarex.tana.aggregator.service.AggregatorManagementService;
import com.drasarex.tana.loaders.AsyncTANAContactImageLoader;
import com.drasarex.tana.loaders.AsyncTANAGroupTagsLoader;
import com.drasarex.tana.loaders.AsyncTANAReadLoader;
import com.drasarex.tana.tokenautocomplete.TokenAutoCompleteContactsAdapter;
import com.drasarex.tanatrial.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TreeSet;

/**
 * Home screen jobs: TanaHome after a login shows the Aggregator list, its service copies the phone's
 * SMS and calls into it, and each row's actions go through the Aggregator fragment.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeJobsTest {

	private Application app;
	private PhoneStore sms;
	private PhoneStore calls;
	/**
	 * Set by open; row, text and click all read from this activity's aggregator list.
	 */
	private TanaHome home;
	private ListView list;

	@Before
	public void login() {
		app = RuntimeEnvironment.getApplication();
		PhoneStore.login().commit();
		// The call log permissions are granted before any test builds TanaHome, so call rows can
		// be read and marked.
		shadowOf(app).grantPermissions(Manifest.permission.READ_CALL_LOG, Manifest.permission.WRITE_CALL_LOG);
		sms = PhoneStore.sms();
		calls = PhoneStore.calls();
	}

	@After
	public void finishRuns() throws Exception {
		// Polls up to 100 times 50 ms, 5 s in all, for aggregation to finish, then waits 200 ms
		// more so a running service thread does not reach into the next test.
		for (int i = 0; i < 100 && ((TanaApplication) app).isaggregating(); i++) Thread.sleep(50);
		Thread.sleep(200);
	}

	/** An incoming chat as the push listener saves it. */
	private void chat(String from, String text, long time) {
		Bundle b = new Bundle();
		b.putString("username", from);
		b.putString("chatmessage", text);
		// The id is made from the time, "M1000" for 1000, so chats saved with different times stay
		// distinct.
		b.putString("tanamessageid", "M" + time);
		b.putString("chattimestamp", String.valueOf(time));
		new ChatsLibrarian(app).saveincomingchatmessage(b);
	}

	/** Opens TanaHome, starts the service with the intent the Aggregator sends, and waits for the rows. */
	private void open(int rows) throws Exception {
		open(new Intent(app, TanaHome.class), rows);
	}

	private void open(Intent intent, int rows) throws Exception {
		// Every open builds a fresh TanaHome and replaces list, so rows from an earlier open are
		// never read.
		home = Robolectric.buildActivity(TanaHome.class, intent).setup().get();
		// TanaHome only queues the service start, so it is taken off the queue and run here with
		// flags 0 and startId 1.
		Intent start = shadowOf(app).getNextStartedService();
		assertEquals(AggregatorManagementService.ACTION_START, start.getAction());
		Robolectric.buildService(AggregatorManagementService.class, start).create().startCommand(0, 1);
		list = (ListView) home.findViewById(R.id.aggregatorlist);
		waitRows(rows);
	}

	private void waitRows(int rows) throws Exception {
		// Waits up to 200 turns of 50 ms for the adapter count to equal rows, and for at least one
		// laid-out child when rows is above 0; for rows 0, Math.min gives 0, so no child is
		// needed.
		for (int i = 0; i < 200 && (list.getAdapter().getCount() != rows || list.getChildCount() < Math.min(rows, 1)); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Fails with the actual count if the rows never arrived within the wait.
		assertEquals(rows, list.getAdapter().getCount());
	}

	private void settle() throws Exception {
		// Ten turns of sleep and idle let background loaders post their results, such as row
		// colours, to the views.
		for (int i = 0; i < 10; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private View row(int position) {
		// A ListView only has children for visible positions, so an off-screen row is first
		// scrolled to.
		if (position < list.getFirstVisiblePosition() || position > list.getLastVisiblePosition()) {
			list.setSelection(position);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Child indexes count from the first visible row: with position 5 and first visible 2,
		// this is child 3.
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	private String text(int position, int id) {
		return ((TextView) row(position).findViewById(id)).getText().toString();
	}

	private String column(String id, String column) {
		// Reads one column of the aggregator row with this id, through the provider's details URI.
		Cursor c = app.getContentResolver().query(Uri.withAppendedPath(AggregatorContentProvider.AGGREGATORDETAILS_CONTENT_URI, id),
				new String[] { column }, null, null, null);
		try {
			// Returns null when no row has that id.
			return c.moveToFirst() ? c.getString(0) : null;
		} finally {
			c.close();
		}
	}

	private Intent click(int position, int id) {
		row(position).findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// May be null when the action started nothing.
		return shadowOf(home).getNextStartedActivity();
	}

	@Test
	public void homeListsMessagesNewestFirst() throws Exception {
		// The times give the order sms 3000, call 2000, chat 1000; the unsent outgoing chat has no
		// time given and is expected above them all.
		chat("bob", "older chat", 1000);
		sms.add("address", "+254700000001", "body", "newer text", "date", 3000, "type", 1, "read", 0);
		calls.add("number", "+254700000002", "date", 2000, "type", CallLog.Calls.MISSED_TYPE, "new", 1);
		new ChatsLibrarian(app).saveoutgoingchatmessage("carol", "", "newest, not sent yet");
		open(4);
		// The extra turns let the row colours be set before the chips are read.
		settle();
		assertEquals("To: carol", text(0, R.id.subject));
		// Different chip colours are expected for the outgoing chat row and the SMS row.
		assertEquals(0xffffea00, chip(0));
		assertEquals("newer text", text(1, R.id.preview));
		assertEquals("+254700000001", text(1, R.id.subject));
		assertEquals(0XFF00B8D4, chip(1));
		assertEquals("Missed call from +254700000002", text(2, R.id.preview));
		assertEquals("older chat", text(3, R.id.preview));
		assertEquals("bob", text(3, R.id.subject));
	}

	private int chip(int position) {
		return ((ColorDrawable) row(position).findViewById(R.id.chip).getBackground()).getColor();
	}

	@Test
	public void unreadSmsNotificationShowsTheNewTexts() throws Exception {
		String unread = sms.add("address", "+254700000001", "body", "new text", "date", 3000, "type", 1, "read", 0);
		sms.add("address", "+254700000002", "body", "old text", "date", 2000, "type", 1, "read", 1);
		chat("bob", "new chat", 1000);
		// With the unreadsms filter, only the unread text shows; the read text and the chat are
		// left out.
		open(new Intent(app, TanaHome.class).putExtra("filtertype", "unreadsms"), 1);
		// Waits up to 5 s for the shown text to be marked read in the SMS store.
		for (int i = 0; i < 100 && !"1".equals(sms.get(unread, "read")); i++) {
			Thread.sleep(50);
		}
		settle();
		// Being marked read must not drop the row from the filtered list.
		waitRows(1);
		assertEquals("new text", text(0, R.id.preview));
		assertEquals(View.VISIBLE, row(0).findViewById(R.id.newmessagearea).getVisibility());
	}

	@Test
	public void emptyStoreShowsEmptyList() throws Exception {
		open(0);
		assertEquals(View.VISIBLE, home.findViewById(R.id.aggregatorempty).getVisibility());
	}

	@Test
	public void replyResendAndForwardOpenTheComposer() throws Exception {
		chat("bob", "hello", 1000);
		new ChatsLibrarian(app).saveoutgoingchatmessage("carol", "", "sent text");
		open(2);
		// Row 0 is the outgoing chat, so it offers resend; row 1 is bob's incoming chat, so it
		// offers reply and forward.
		Intent resend = click(0, R.id.resendaction);
		assertEquals(GeneralDialogFragmentActivity.class.getName(), resend.getComponent().getClassName());
		assertEquals("chat", resend.getStringExtra("fragtype"));
		assertEquals("resend", resend.getStringExtra("actiontype"));
		assertEquals("carol", resend.getStringExtra("address"));
		// The id extra is the adapter's item id, the aggregator row id, as a string.
		assertEquals(String.valueOf(list.getItemIdAtPosition(0)), resend.getStringExtra("id"));
		Intent reply = click(1, R.id.replyaction);
		assertEquals("reply", reply.getStringExtra("actiontype"));
		assertEquals("bob", reply.getStringExtra("address"));
		Intent forward = click(1, R.id.forwardaction);
		assertEquals("forward", forward.getStringExtra("actiontype"));
		assertEquals(String.valueOf(list.getItemIdAtPosition(1)), forward.getStringExtra("id"));
	}

	@Test
	public void mailIsListedMarkedReadAndFollowed() throws Exception {
		PhoneStore.contacts();
		Account account = Preferences.getPreferences(app).newAccount(1, "alice@example.com", "Alice");
		LocalFolder inbox = account.getLocalStore().getFolder(account.getInboxFolderName());
		// The arguments follow the order uid, subject, body, date, sender, recipients; the inbox
		// mail at 3000 lists above the sent one at 2000.
		inbox.appendMessage(new LocalMessage("u1", "Lunch", "See you at noon", new Date(3000), "juma@example.org", "alice@example.com"));
		account.getLocalStore().getFolder(account.getSentFolderName()).appendMessage(new LocalMessage("u2", "Minutes",
				"Attached", new Date(2000), "alice@example.com", "wanjiru@example.org", "kamau@example.org"));
		open(2);
		String incoming = String.valueOf(list.getItemIdAtPosition(0));
		String outgoing = String.valueOf(list.getItemIdAtPosition(1));
		// For mail the subject view shows the sender, and the preview shows the mail's subject.
		assertEquals("juma@example.org Lunch", text(0, R.id.subject) + " " + text(0, R.id.preview));
		assertEquals(View.VISIBLE, row(0).findViewById(R.id.newmessagearea).getVisibility());
		assertEquals("incoming juma@example.org alice@example.com INBOX", column(incoming, "direction") + " "
				+ column(incoming, "username") + " " + column(incoming, "account") + " " + column(incoming, "foldername"));
		assertEquals("To: wanjiru@example.org, kamau@example.org", text(1, R.id.subject));
		// A sent mail is stored as outgoing and already read, in the Sent folder.
		assertEquals("outgoing read Minutes Sent", column(outgoing, "direction") + " " + column(outgoing, "read") + " "
				+ column(outgoing, "subject") + " " + column(outgoing, "foldername"));
		// shown, the incoming mail is marked read in its account
		for (int i = 0; i < 100 && !(inbox.getMessage("u1").isSet(Flag.SEEN) && "read".equals(column(incoming, "read"))); i++) {
			// Showing the incoming mail should set SEEN in its account and mark the aggregator row
			// read, both within 5 s.
			Thread.sleep(50);
		}
		assertTrue(inbox.getMessage("u1").isSet(Flag.SEEN));
		assertEquals("read", column(incoming, "read"));
		// mail synced while the service runs comes and goes with its row
		inbox.appendMessage(new LocalMessage("u3", "Later", "Tomorrow then", new Date(4000), "juma@example.org", "alice@example.com"));
		// Mail added to the inbox while the service runs must appear as a new top row, because its
		// date, 4000, is the newest.
		waitRows(3);
		assertEquals("Later", text(0, R.id.preview));
		inbox.destroyMessage("u3");
		// Destroying the message must remove its row again.
		waitRows(2);
	}

	@Test
	public void callDials() throws Exception {
		calls.add("number", "+254700000002", "date", 2000, "type", CallLog.Calls.INCOMING_TYPE, "new", 0);
		open(1);
		Intent dial = click(0, R.id.callaction);
		// The call action only opens the dialer with the number; it does not place the call.
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:+254700000002", dial.getDataString());
	}

	@Test
	public void deleteRemovesTheRowAndItsSms() throws Exception {
		String id = sms.add("address", "+254700000001", "body", "gone soon", "date", 3000, "type", 1, "read", 1);
		chat("bob", "stays", 1000);
		open(2);
		click(0, R.id.deleteaction);
		waitRows(1);
		// Deleting the row also removes the text from the SMS store, so its body reads back as
		// null.
		assertNull(sms.get(id, "body"));
		assertEquals("stays", text(0, R.id.preview));
	}

	@Test
	public void groupTagFiltersTheList() throws Exception {
		sms.add("address", "+254700000001", "body", "from a friend", "date", 3000, "type", 1, "read", 1);
		sms.add("address", "+254700000009", "body", "from someone", "date", 2000, "type", 1, "read", 1);
		GroupsLibrarian groups = new GroupsLibrarian(app);
		// Group colours are passed as the signed decimal string of an ARGB int.
		groups.creategroup("friends", "-16711936");
		groups.addgroupcontents("friends", "-16711936", "+254700000001");
		// a member of two groups: each message still one row
		groups.creategroup("family", "-65536");
		groups.addgroupcontents("family", "-65536", "+254700000001");
		// The number in two groups still gives two rows, one per message, not one row per group.
		open(2);
		assertEquals(View.VISIBLE, row(0).findViewById(R.id.groupcontainer).getVisibility());
		// Tapping the tags filters the list to that group's members, leaving only the friend's
		// text.
		click(0, R.id.grouptags);
		waitRows(1);
		assertEquals("from a friend", text(0, R.id.preview));
	}

	@Test
	public void expandShowsTheWholeMessage() throws Exception {
		sms.add("address", "+254700000001", "body", "a long text message", "date", 3000, "type", 1, "read", 1);
		open(1);
		// Tapping the preview opens a dialog with the whole body and the sender's address.
		click(0, R.id.preview);
		View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		assertTrue(texts(dialog).contains("a long text message"));
		assertTrue(texts(dialog).contains("+254700000001"));
	}

	@Test
	public void shownMessagesAreMarkedRead() throws Exception {
		String smsid = sms.add("address", "+254700000001", "body", "unread", "date", 3000, "type", 1, "read", 0);
		String callid = calls.add("number", "+254700000002", "date", 2000, "type", CallLog.Calls.MISSED_TYPE, "new", 1);
		open(2);
		String rowid = String.valueOf(list.getItemIdAtPosition(0));
		// Waits up to 5 s for all three marks: read 1 in the SMS store, new 0 in the call log, and
		// read on the aggregator row.
		for (int i = 0; i < 100 && !("1".equals(sms.get(smsid, "read")) && "0".equals(calls.get(callid, "new"))
				&& "read".equals(column(rowid, "read"))); i++) {
			Thread.sleep(50);
		}
		assertEquals("1", sms.get(smsid, "read"));
		assertEquals("0", calls.get(callid, "new"));
		assertEquals("read", column(rowid, "read"));
		// Marking a row read also records when it was read.
		assertTrue(column(rowid, "readdate") != null);
	}

	@Test
	public void rowOpensLocationContactCardAndFile() throws Exception {
		Bundle location = new Bundle();
		location.putString("username", "bob");
		location.putString("chatmessage", "I am here");
		location.putString("lat", "-1.28");
		location.putString("lon", "36.82");
		location.putString("chattimestamp", "3000");
		new ChatsLibrarian(app).saveincominglocationmessage(location);
		Bundle card = new Bundle();
		card.putString("username", "bob");
		card.putString("chatmessage", "Dan's card");
		card.putString("vcard", "Contact VCARD: Dan v12tana12vPhone:+254711111111v12tana12vEmail:dan@example.comv12tana12vAddress:Nairobi");
		card.putString("chattimestamp", "2000");
		new ChatsLibrarian(app).saveincomingvcardmessage(card);
		File pdf = new File(app.getFilesDir(), "report.pdf");
		// The file only has to exist; it is left empty.
		new FileOutputStream(pdf).close();
		new ChatsLibrarian(app).saveoutgoingmediamessage("carol", "", "report", Uri.fromFile(pdf).toString());
		// The media chat was saved at the current time; setting datemilli to 1000 moves it below
		// the location (3000) and the card (2000).
		app.getContentResolver().update(AggregatorContentProvider.AGGREGATORDETAILS_CONTENT_URI,
				datemilli("1000"), "type = ? and typeextra = ?", new String[] { "chat", "media" });
		open(3);

		Intent map = click(0, R.id.image);
		assertEquals(Intent.ACTION_VIEW, map.getAction());
		// The map address is built from the lat and lon strings as they were stored.
		assertEquals("http://maps.google.com/maps?q=loc:-1.28,36.82+(Location)", map.getDataString());
		Intent contact = click(1, R.id.image);
		assertEquals(Intent.ACTION_INSERT_OR_EDIT, contact.getAction());
		// The name, phone and email extras come from the fields of the stored card text.
		assertEquals("Dan", contact.getStringExtra("name"));
		assertEquals("+254711111111", contact.getStringExtra("phone"));
		assertEquals("dan@example.com", contact.getStringExtra("email"));
		Intent file = click(2, R.id.image);
		assertEquals(Intent.ACTION_CHOOSER, file.getAction());
		// The chooser wraps a view intent whose data is the file's URI.
		Intent view = file.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Uri.fromFile(pdf), view.getData());
	}

	private static ContentValues datemilli(String value) {
		ContentValues v = new ContentValues();
		v.put("datemilli", value);
		return v;
	}

	@Test
	public void rowLoadersTakeARequestRightAfterTheyAreBuilt() throws Exception {
		PhoneStore.contacts();
		ContentValues call = new ContentValues();
		call.put("type", "call");
		call.put("read", "pending");
		// insert returns the row's URI, and its last path segment is the new row id.
		String id = app.getContentResolver().insert(AggregatorContentProvider.AGGREGATORDETAILS_CONTENT_URI, call).getLastPathSegment();
		ContentValues tag = new ContentValues();
		tag.put("address", "+254700000001");
		tag.put("name", "money");
		tag.put("color", "-16711936");
		app.getContentResolver().insert(AggregatorContentProvider.HASHTAG_CONTENT_URI, tag);
		final List<String> loaded = new ArrayList<String>();
		final Drawable blank = new ColorDrawable(0);
		// a lookup key whose contact is gone: the blank picture
		new AsyncTANAContactImageLoader(app, blank).loadDrawableForContact("lk-Gone", new AsyncTANAContactImageLoader.ImageCallback() {
			public void imageLoaded(Drawable imageDrawable, String contact) {
				loaded.add(contact + " " + (imageDrawable == blank));
			}
		});
		new AsyncTANAReadLoader(app).markasreadForAggregateMessage(id, "pending", "call", null, null, new AsyncTANAReadLoader.ReadCallback() {
			public void readLoaded(String row) {
				loaded.add("read " + row);
			}
		});
		new AsyncTANAGroupTagsLoader(app).loadHashTagsTagsForAggregateNumber(id, "+254700000001", new AsyncTANAGroupTagsLoader.TaglistCallback() {
			public void TaglistLoaded(String tags, String row) {
				loaded.add(tags);
			}
		});
		// The three callbacks may arrive in any order and on other threads, so the test waits
		// until all three have arrived.
		PhoneStore.waitFor(() -> loaded.size() == 3);
		// The TreeSet sorts the results, so the comparison does not depend on the order they
		// arrived in.
		assertEquals("[lk-Gone true, money,-16711936, read " + id + "]", new TreeSet<String>(loaded).toString());
		assertEquals("read", column(id, "read"));
	}

	@Test
	public void suggestionRowRecycledForAContactWithoutKey() throws Exception {
		PhoneStore.contacts().addContact("Bob", "0825550100");
		MatrixCursor contacts = new MatrixCursor(TokenAutoCompleteContactsAdapter.PROJECTION);
		// The values follow TokenAutoCompleteContactsAdapter.PROJECTION; Nokey's row has null
		// where Bob's has his lookup key.
		contacts.addRow(new Object[] { 1, "lk-Bob", "Bob", null, 0, 0, 0 });
		contacts.addRow(new Object[] { 2, null, "Nokey", null, 0, 0, 0 });
		TokenAutoCompleteContactsAdapter adapter = new TokenAutoCompleteContactsAdapter(app, contacts,
				new AsyncTANAContactImageLoader(app, new ColorDrawable(0)), R.layout.contact_item, new String[0], new int[0]);
		// Bob's number is still being looked up when his row is taken for the next contact
		View row = adapter.getView(0, null, null);
		// Passing Bob's view as convertView rebinds that same view to Nokey.
		adapter.getView(1, row, null);
		settle();
		// The information view must stay empty for Nokey, so Bob's late number lookup must not
		// write into the reused view.
		assertEquals("Nokey ", ((TextView) row.findViewById(R.id.ContactName)).getText() + " "
				+ ((TextView) row.findViewById(R.id.ContactInformation)).getText());
	}
}
