/*
 * Drives the outgoing postage jobs against a local stub server. Each test seeds the server store
 * with two accounts, signs the device in as the first one, writes rows through ChatsLibrarian and
 * runs one postman pass. It then checks both what the store recorded (chats, pushes, files) and
 * the row's columns in the aggregator content provider. The media test also plays the recipient on
 * the same device: it clears the local copies and feeds the recorded push back in as an incoming
 * message. The receipts test mixes direct HTTP posts made as the second account with the
 * notification postman.
 */
package com.drasarex.messenger.postage;

import static com.drasarex.tana.aggregator.PhoneStore.col;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;

import com.drasarex.messenger.helpers.ChatsLibrarian;
import com.drasarex.tana.aggregator.contentprovider.AggregatorContentProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.Store;
import stubserver.TanaServer;

@RunWith(RobolectricTestRunner.class)
public class ChatPostageJobsTest {

	private Application app;

	@Before
	public void setUp() {
		TanaServer.start();
		// The tests index Store.chats() and Store.pushes() from 0, which relies on the store being
		// empty after this reset.
		Store.reset();
		Store.addAccount("amani", "secret1", "amani@example.com", "+254711000001", "Amani Wanjiru", "254");
		Store.addAccount("baraka", "secret2", "baraka@example.com", "+254711000002", "Baraka Otieno", "254");
		app = RuntimeEnvironment.getApplication();
		// The signed-in username in default preferences is what the assertions later expect as the
		// sender of every posted chat.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("username", "amani").commit();
	}

	@Test
	public void deliverPendingChats() {
		// The returned id is the provider row's _id, which row() uses to read the row back after
		// the postman has updated it.
		String id = new ChatsLibrarian(app).saveoutgoingchatmessage("baraka", "+254711000002", "Habari e418");

		new ChatPostman(app).sendingpendingoutgoingchatmessages();

		Store.Chat sent = Store.chats().get(0);
		assertEquals("amani", sent.from);
		assertEquals("baraka", sent.to);
		assertEquals("Habari e418", sent.fields.get("chatmessage"));
		assertEquals("Habari e418", Store.pushes().get(0).data.get("chatmessage"));
		Cursor r = row(id);
		assertEquals("delivered", col(r, "deliverystatus"));
		// thirdpartyid links the local row to the server's chat id; receipts are matched through
		// this column.
		assertEquals(sent.id, col(r, "thirdpartyid"));
		assertEquals("ok", col(r, "serverresponse"));
		r.close();
	}

	@Test
	public void uploadAndDownloadMedia() throws Exception {
		File doc = new File(Environment.getExternalStorageDirectory(), "report.pdf");
		// A file with known text lets the last assertion compare bytes after the full upload and
		// download round trip.
		write(doc, "%PDF-1.4 quarterly report");
		String id = new ChatsLibrarian(app).saveoutgoingmediamessage("baraka", "+254711000002", "", Uri.fromFile(doc).toString());

		// After one pass the row is expected to hold in mediaremoteurl the key under which the
		// store keeps the file, and the push to carry that key and the original name.
		new MediaTransferPostman(app).postpendingmediatransfers();

		Cursor r = row(id);
		assertEquals("delivered", col(r, "deliverystatus"));
		String key = col(r, "mediaremoteurl");
		r.close();
		assertNotNull(Store.file(key));
		Map<String, String> push = Store.pushes().get(0).data;
		assertEquals(key, push.get("mediaurl"));
		assertEquals("report.pdf", push.get("medianame"));

		// The recipient's device: the pushed media row, no copy of the file and no TanaMe folders.
		delete(new File(Environment.getExternalStorageDirectory(), "TanaMe"));
		// With the TanaMe folders and the original gone, a file found after the download can only
		// have come from the server.
		doc.delete();
		Bundle data = new Bundle();
		// The push data is copied into a Bundle, the form saveincomingmediamessage takes it in.
		for (Map.Entry<String, String> e : push.entrySet()) data.putString(e.getKey(), e.getValue());
		new ChatsLibrarian(app).saveincomingmediamessage(data);

		// The expected result is a file named after the pushed medianame ("report.pdf") holding
		// the original bytes, with mediatype "pdf" on the incoming row.
		new MediaTransferPostman(app).downloadpendingmediatransfers();

		Cursor in = app.getContentResolver().query(AggregatorContentProvider.AGGREGATORDETAILS_CONTENT_URI, null,
				"direction = ?", new String[] { "incoming" }, null);
		in.moveToFirst();
		assertEquals("pdf", col(in, "mediatype"));
		File got = new File(Uri.parse(col(in, "medialocalurl")).getPath());
		in.close();
		assertEquals("report.pdf", got.getName());
		assertEquals("%PDF-1.4 quarterly report", new String(Files.readAllBytes(got.toPath()), "UTF-8"));
	}

	@Test
	public void failedUploadStaysPending() throws Exception {
		File clip = new File(Environment.getExternalStorageDirectory(), "clip.mp4");
		// An empty file is the failing case: the row must stay pending with no remote key, and no
		// chat may reach the server.
		write(clip, "");
		String id = new ChatsLibrarian(app).saveoutgoingmediamessage("baraka", "+254711000002", "Watch", Uri.fromFile(clip).toString());

		new MediaTransferPostman(app).postpendingmediatransfers();

		Cursor r = row(id);
		assertEquals("pending", col(r, "deliverystatus"));
		assertNull(col(r, "mediaremoteurl"));
		r.close();
		assertTrue(Store.chats().isEmpty());
	}

	@Test
	public void readAndDeliveryReceipts() throws Exception {
		// amani's chat to baraka reaches the server; baraka's chat to amani reaches amani's device and is read.
		String out = new ChatsLibrarian(app).saveoutgoingchatmessage("baraka", "+254711000002", "Are you coming?");
		new ChatPostman(app).sendingpendingoutgoingchatmessages();
		String outid = Store.chats().get(0).id;
		// tanamessageid in the reply is the server's id for the second account's chat; it is later
		// used to find the matching incoming row on this device.
		String inid = asBaraka("taname_messenger_send_chatmessage", new JSONObject().put("transactionid", "9")
				.put("username", "amani").put("chatmessage", "Yes").put("type", "normal")).getString("tanamessageid");
		Bundle data = new Bundle();
		// Push 1 is the second account's chat, because push 0 was made when this device's chat was
		// sent above.
		for (Map.Entry<String, String> e : Store.pushes().get(1).data.entrySet()) data.putString(e.getKey(), e.getValue());
		new ChatsLibrarian(app).saveincomingchatmessage(data);
		ContentValues read = new ContentValues();
		read.put("read", "read");
		// Marking the incoming row read locally gives the notification postman a read receipt to
		// send.
		app.getContentResolver().update(AggregatorContentProvider.AGGREGATORDETAILS_CONTENT_URI, read, "thirdpartyid = ?", new String[] { inid });
		// baraka's device reports amani's chat read.
		asBaraka("taname_messenger_postread", new JSONObject().put("tanamessageid", outid));

		// One pass is expected to report the incoming chat as read and delivered to the server,
		// and to copy the second account's read receipt into the outgoing row's recip columns.
		new ChatNotificationPostman(app).sendingpendingnotifications();

		Store.Chat in = Store.chats().get(1);
		assertTrue(in.read && in.delivered);
		Cursor r = row(out);
		assertEquals("delivered", col(r, "recipreadstatus"));
		assertEquals("delivered", col(r, "recipdeliverystatus"));
		r.close();
		Cursor i = app.getContentResolver().query(AggregatorContentProvider.AGGREGATORDETAILS_CONTENT_URI, null,
				"thirdpartyid = ?", new String[] { inid }, null);
		i.moveToFirst();
		assertEquals("delivered", col(i, "recipreadstatus"));
		assertEquals("delivered", col(i, "recipdeliverystatus"));
		i.close();
	}

	/** Posts one payload entry to the server as baraka's device would; returns the first reply entry. */
	private static JSONObject asBaraka(String endpoint, JSONObject entry) throws Exception {
		// The request body is one form field, message, holding JSON whose payload array carries
		// each entry as a string. The reply's message array holds one result per entry.
		JSONObject m = new JSONObject().put("code", "TANA").put("user", "baraka").put("payload", new JSONArray().put(entry.toString()));
		HttpURLConnection c = (HttpURLConnection) new URL(TanaServer.BASE + endpoint).openConnection();
		c.setDoOutput(true);
		try (OutputStream o = c.getOutputStream()) {
			o.write(("message=" + URLEncoder.encode(m.toString(), "UTF-8")).getBytes("UTF-8"));
		}
		// readAllBytes needs Java 9 or later.
		String reply = new String(c.getInputStream().readAllBytes(), "UTF-8");
		return new JSONObject(reply).getJSONArray("message").getJSONObject(0);
	}

	private Cursor row(String id) {
		Cursor c = app.getContentResolver().query(AggregatorContentProvider.AGGREGATORDETAILS_CONTENT_URI, null,
				"_id = ?", new String[] { id }, null);
		// The cursor is left on the first row; if no row matches, reading a column from it fails.
		c.moveToFirst();
		return c;
	}

	private static void write(File f, String text) throws Exception {
		try (FileOutputStream o = new FileOutputStream(f)) {
			o.write(text.getBytes("UTF-8"));
		}
	}

	private static void delete(File f) {
		// listFiles returns null for a plain file or a missing path, which ends the recursion.
		// Children are removed first because File.delete fails on a directory that is not empty.
		File[] children = f.listFiles();
		if (children != null) for (File c : children) delete(c);
		f.delete();
	}
}
