package com.drasarex.tana.aggregator.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.ISyncAdapter;
import android.content.ISyncContext;
import android.content.Intent;
import android.content.SyncResult;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.Process;
import android.provider.CallLog;
import android.provider.ContactsContract;

import com.drasarex.messenger.helpers.ChatsLibrarian;
import com.drasarex.messenger.receiver.MyGcmListenerService;
import com.drasarex.tana.TanaApplication;
import com.drasarex.tana.aggregator.PhoneStore;
import com.drasarex.tana.aggregator.contentprovider.AggregatorContentProvider;
import com.drasarex.tana.aggregator.database.AggregatorTableValues;
import com.drasarex.tana.ui.TanaHome;
import com.drasarex.tanatrial.R;
import com.google.android.gms.iid.InstanceID;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowContentResolver;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import stubserver.Store;
import stubserver.TanaServer;

/**
 * The background service as the app starts it (explicit class + ACTION_START), and its timed jobs
 * run by delivering the intents of the alarms it sets.
 */
@RunWith(RobolectricTestRunner.class)
public class AggregatorServiceJobsTest {

	private TanaApplication app;
	private PhoneStore sms;
	private PhoneStore calls;
	private ServiceController<AggregatorManagementService> service;
	private int startId;

	/** Whether no aggregation run is going: changes made during a run wait for the next one. */
	private final Callable<Boolean> idle = new Callable<Boolean>() {
		public Boolean call() {
			return !app.isaggregating();
		}
	};

	@After
	public void finishRuns() throws Exception {
		// A run still going would write into the next test's data.
		await(idle);
		Thread.sleep(200);
	}

	@Before
	public void login() {
		app = (TanaApplication) RuntimeEnvironment.getApplication();
		PhoneStore.login().commit();
		// Call log permission is granted, since without it the service cannot copy calls.
		shadowOf(app).grantPermissions(Manifest.permission.READ_CALL_LOG, Manifest.permission.WRITE_CALL_LOG);
		sms = PhoneStore.sms();
		calls = PhoneStore.calls();
		Store.reset();
		Store.addAccount("alice", "secret", "alice@example.com", "+254700000100", "Alice", "Kenya");
		TanaServer.start();
	}

	private void start() {
		service = Robolectric.buildService(AggregatorManagementService.class,
				new Intent(app, AggregatorManagementService.class).setAction(AggregatorManagementService.ACTION_START));
		// Each start gets a new start id.
		service.create().startCommand(0, ++startId);
	}

	/** Delivers the intent of the service's own alarm for this action. */
	private void alarm(String action) {
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		// The first alarm with this action is delivered. Having none fails the test.
		for (ShadowAlarmManager.ScheduledAlarm a : alarms.getScheduledAlarms()) {
			Intent intent = shadowOf(a.operation).getSavedIntent();
			if (action.equals(intent.getAction())) {
				service.withIntent(intent).startCommand(0, ++startId);
				return;
			}
		}
		throw new AssertionError("no alarm for " + action);
	}

	private static void await(Callable<Boolean> done) throws Exception {
		// Polls every 50 ms, for at most 200 times (10 s), then asserts once more.
		for (int i = 0; i < 200 && !done.call(); i++) Thread.sleep(50);
		assertEquals(true, done.call());
	}

	private List<String> rows(Uri uri, String columns, String selection, String... args) {
		List<String> l = new ArrayList<String>();
		// Rows are sorted by _id, so lists follow insert order.
		Cursor c = app.getContentResolver().query(uri, columns.split(","), selection, args.length == 0 ? null : args, "_id");
		while (c.moveToNext()) {
			StringBuilder b = new StringBuilder();
			// Columns are joined by spaces; a null prints as "null".
			for (int i = 0; i < c.getColumnCount(); i++) b.append(i == 0 ? "" : " ").append(c.getString(i));
			l.add(b.toString());
		}
		c.close();
		return l;
	}

	private List<String> messages() {
		return rows(AggregatorContentProvider.AGGREGATORDETAILS_CONTENT_URI, "type,typeextra,direction,read,username,msg", null);
	}

	private Callable<Boolean> size(final int n) {
		return new Callable<Boolean>() {
			public Boolean call() {
				return messages().size() == n;
			}
		};
	}

	@Test
	public void copiesSmsAndCallsAndFollowsTheirChanges() throws Exception {
		// SMS type 1 is received, 2 sent, 3 draft. A received SMS with read 0 becomes "incoming
		// pending"; sent and draft become outgoing and read.
		sms.add("address", "+254700000001", "body", "hello", "date", 1000, "type", 1, "read", 0);
		sms.add("address", "+254700000002", "body", "sent", "date", 2000, "type", 2, "read", 1);
		sms.add("address", "+254700000003", "body", "draft", "date", 3000, "type", 3, "read", 1);
		// A missed call with new 1 becomes pending. The outgoing call with new 0 is read. For
		// calls the msg column holds the number.
		calls.add("number", "+254700000004", "date", 4000, "type", CallLog.Calls.MISSED_TYPE, "new", 1);
		String call = calls.add("number", "+254700000005", "date", 5000, "type", CallLog.Calls.OUTGOING_TYPE, "new", 0);
		start();
		await(size(5));
		// Changes made during a run wait for the next one, so the run must end before the SMS
		// store is changed.
		await(idle);
		assertEquals("[sms incoming incoming pending +254700000001 hello, sms outgoing outgoing read +254700000002 sent, "
				+ "sms " + AggregatorTableValues.DRAFT + " outgoing read +254700000003 draft, "
				+ "call " + AggregatorTableValues.MISSED + " incoming pending +254700000004 +254700000004, "
				+ "call outgoing outgoing read +254700000005 +254700000005]", messages().toString());

		ContentValues received = new ContentValues();
		received.put("address", "+254700000006");
		received.put("body", "new one");
		received.put("date", "6000");
		received.put("type", "1");
		received.put("read", "0");
		// The SMS goes straight into the phone's store, as a received message would; the copy must
		// appear without a new start.
		app.getContentResolver().insert(Uri.parse("content://sms/"), received);
		await(size(6));
		assertEquals("sms incoming incoming pending +254700000006 new one", messages().get(5));
		await(idle);
		// Deleting the source call removes its copy. Row 3, the missed call, stays.
		app.getContentResolver().delete(CallLog.Calls.CONTENT_URI, "_id = ?", new String[] { call });
		await(size(5));
		assertEquals("call " + AggregatorTableValues.MISSED + " incoming pending +254700000004 +254700000004", messages().get(3));
	}

	@Test
	public void rowWhoseSmsIsGoneIsDropped() throws Exception {
		ContentValues copied = new ContentValues();
		copied.put("type", "sms");
		// No SMS has id 77, so the run must drop this copy and keep only the copy of the real SMS.
		copied.put("thirdpartyid", "77");
		copied.put("username", "+254700000001");
		copied.put("msg", "deleted while away");
		app.getContentResolver().insert(AggregatorContentProvider.AGGREGATORDETAILS_CONTENT_URI, copied);
		sms.add("address", "+254700000002", "body", "kept", "date", 2000, "type", 1, "read", 1);
		start();
		await(new Callable<Boolean>() {
			public Boolean call() {
				return rows(AggregatorContentProvider.AGGREGATORDETAILS_CONTENT_URI, "msg", null).toString().equals("[kept]");
			}
		});
	}

	@Test
	public void busyFlagsHoldBackASecondRun() throws Exception {
		sms.add("address", "+254700000001", "body", "hello", "date", 1000, "type", 1, "read", 1);
		// With both busy flags set, the aggregate and token alarms must do nothing. After the
		// pause, neither a message nor a token row exists.
		app.setisaggregating(true);
		app.setPostingPendingGCMToken(true);
		start();
		alarm(AggregatorManagementService.ACTION_AGGREGATE);
		alarm(AggregatorManagementService.ACTION_TRANSFERPENDINGGCMTOKEN);
		Thread.sleep(500);
		assertEquals(0, messages().size());
		assertEquals(0, rows(AggregatorContentProvider.GCMTOKENS_CONTENT_URI, "_id", null).size());
		// Only the aggregation flag is cleared, so only the aggregate alarm now does work.
		app.setisaggregating(false);
		alarm(AggregatorManagementService.ACTION_AGGREGATE);
		await(size(1));
		await(idle);
	}

	@Test
	public void unreadReminderOpensHome() throws Exception {
		sms.add("address", "+254700000001", "body", "unread", "date", 1000, "type", 1, "read", 0);
		calls.add("number", "+254700000004", "date", 4000, "type", CallLog.Calls.MISSED_TYPE, "new", 1);
		// A received call still marked new counts as unread, as do the unread SMS and the missed
		// call, which gives 3.
		calls.add("number", "+254700000005", "date", 5000, "type", CallLog.Calls.INCOMING_TYPE, "new", 1);
		start();
		await(size(3));
		// a chat notification (filter unreadchat) came first
		Robolectric.buildService(MyGcmListenerService.class, new Intent("com.google.android.c2dm.intent.RECEIVE")
				.putExtra("from", app.getString(R.string.GCMSERVER_SENDERID)).putExtra("type", "normal")
				.putExtra("username", "bob").putExtra("chatmessage", "hi")).create().startCommand(0, 1);
		alarm(AggregatorManagementService.ACTION_REMINDUNREAD);
		// The reminder is read back under the id it is posted with.
		Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(589432);
		assertNotNull(n);
		assertEquals("3 unread messages", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals(TanaHome.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
		// Though the last chat notification carried a filter, the reminder opens home with no
		// filtertype.
		assertNull(shadowOf(n.contentIntent).getSavedIntent().getStringExtra("filtertype"));
	}

	@Test
	public void pushTokenIsRegistered() throws Exception {
		start();
		alarm(AggregatorManagementService.ACTION_TRANSFERPENDINGGCMTOKEN);
		await(new Callable<Boolean>() {
			public Boolean call() {
				return rows(AggregatorContentProvider.GCMTOKENS_CONTENT_URI, "deliverystatus", null).toString().equals("[delivered]");
			}
		});
		// The token is fetched as the service fetches it; both the local row and the server
		// account must hold it.
		String token = InstanceID.getInstance(app).getToken(app.getString(R.string.GCMSERVER_SENDERID), "GCM", null);
		assertEquals("[" + token + "]", rows(AggregatorContentProvider.GCMTOKENS_CONTENT_URI, "gcmtoken", null).toString());
		assertEquals(token, Store.account("alice").token);
	}

	@Test
	public void phonebookIsSyncedIntoTheContactList() throws Exception {
		Store.addAccount("bob", "pw", "bob@example.com", "+254700000200", "Bob B", "Kenya");
		PhoneStore phonebook = PhoneStore.contacts();
		// The number on Tana is kept as digits without "+" in phone, and as typed in rawphone.
		phonebook.addContact("Bobby", "+254 700 000 200");
		// A number with no account and a local number with no country known are both left out,
		// leaving one row.
		phonebook.addContact("Not on Tana", "+254 700 000 999");
		// a number in local form, while no country is known
		phonebook.addContact("Local", "0700 000 998");
		start();
		alarm(AggregatorManagementService.ACTION_PENDINGCONTACTS);
		await(new Callable<Boolean>() {
			public Boolean call() {
				// the service deletes the payload after it stores the contacts
				return rows(AggregatorContentProvider.CONTACTLIST_CONTENT_URI, "username,phone,name,rawphone", null).size() == 1
						&& rows(AggregatorContentProvider.CONTACTSYNCPAYLOAD_CONTENT_URI, "payload", null).isEmpty();
			}
		});
		assertEquals("[bob 254700000200 Bobby +254 700 000 200]",
				rows(AggregatorContentProvider.CONTACTLIST_CONTENT_URI, "username,phone,name,rawphone", null).toString());
		assertEquals(0, rows(AggregatorContentProvider.CONTACTSYNCPAYLOAD_CONTENT_URI, "payload", null).size());
	}

	@Test
	public void contactsListIsSyncedIntoThePhonebook() throws Exception {
		Store.addAccount("otieno", "pw", "otieno@example.com", "+254733200200", "Otieno O", "Kenya");
		PhoneStore phonebook = PhoneStore.contacts();
		phonebook.addContact("Njeri", "+254711222333");
		phonebook.addContact("Otieno", "0733 200 200");
		// With the default country 254, "0733 200 200" matches otieno's +254733200200, while Njeri
		// has no account.
		PhoneStore.login().putString("DefaultCountry", "254").commit();
		start();
		alarm(AggregatorManagementService.ACTION_PENDINGCONTACTS);
		await(new Callable<Boolean>() {
			public Boolean call() {
				return rows(AggregatorContentProvider.CONTACTLIST_CONTENT_URI, "username", null).size() == 1;
			}
		});
		ContentValues email = new ContentValues();
		email.put("email", "otieno@example.com");
		// Null selection: every row, here the only one, gets the email.
		app.getContentResolver().update(AggregatorContentProvider.CONTACTLIST_CONTENT_URI, email, null, null);
		final Account account = new Account(app.getString(R.string.app_name), app.getString(R.string.TANACONTACTSACCOUNT_TYPE));
		// The count before the alarm, so the wait below sees only the request the alarm makes.
		final int requests = ShadowContentResolver.getStatus(account, ContactsContract.AUTHORITY, true).syncRequests;
		alarm(AggregatorManagementService.ACTION_CONTACTSSYNC);
		await(new Callable<Boolean>() {
			public Boolean call() {
				return ShadowContentResolver.getStatus(account, ContactsContract.AUTHORITY, true).syncRequests > requests;
			}
		});
		assertEquals(account, AccountManager.get(app).getAccountsByType(account.type)[0]);
		String tana = "[otieno " + account.name + " " + account.type + "]";
		String data = "[" + ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE + " Otieno, "
				+ ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE + " 0733 200 200, "
				+ app.getString(R.string.TANACHAT_MIMETYPE_ITEM) + " otieno, "
				+ app.getString(R.string.TANAEMAIL_MIMETYPE_ITEM) + " otieno@example.com]";
		// A second sync must leave the same rows: one raw contact and no duplicate data.
		for (int i = 0; i < 2; i++) {
			sync(account);
			assertEquals(tana, rows(ContactsContract.RawContacts.CONTENT_URI, "sync1,account_name,account_type", null).toString());
			assertEquals(data, rows(ContactsContract.Data.CONTENT_URI, "mimetype,data1", "raw_contact_id = ?",
					rows(ContactsContract.RawContacts.CONTENT_URI, "_id", null).get(0)).toString());
		}
		// Once the user leaves the contact list, the next sync removes the raw contact and its
		// data rows.
		app.getContentResolver().delete(AggregatorContentProvider.CONTACTLIST_CONTENT_URI, "username = ?", new String[] { "otieno" });
		sync(account);
		assertEquals(0, rows(ContactsContract.RawContacts.CONTENT_URI, "_id", null).size());
		// only the phonebook's own two numbers are left
		assertEquals(2, rows(ContactsContract.Data.CONTENT_URI, "_id", null).size());
	}

	/** Runs the contacts sync adapter that the app declares, as the sync manager would, to its end. */
	@SuppressWarnings("unchecked")
	private void sync(Account account) throws Exception {
		// The adapter class is taken from the app's declared sync adapter service, the first one
		// found.
		Intent intent = new Intent("android.content.SyncAdapter").setPackage(app.getPackageName());
		ResolveInfo declared = app.getPackageManager().queryIntentServices(intent, 0).get(0);
		Service adapter = Robolectric.buildService((Class<? extends Service>) Class.forName(declared.serviceInfo.name), intent).create().get();
		final CountDownLatch finished = new CountDownLatch(1);
		// the sync manager calls as the system
		ShadowBinder.setCallingUid(Process.SYSTEM_UID);
		ISyncAdapter.Stub.asInterface(adapter.onBind(intent)).startSync(new ISyncContext.Stub() {
			public void sendHeartbeat() {
			}

			public void onFinished(SyncResult result) {
				finished.countDown();
			}
		}, ContactsContract.AUTHORITY, account, new Bundle());
		// Reset at once, so later binder calls are not seen as the system's.
		ShadowBinder.reset();
		// The adapter reports its end through onFinished. It is given 10 s.
		assertEquals(true, finished.await(10, TimeUnit.SECONDS));
	}

	@Test
	public void hashtagGroupsAreFetched() throws Exception {
		start();
		alarm(AggregatorManagementService.ACTION_RETRIEVEHASHTAGGROUPS);
		await(new Callable<Boolean>() {
			public Boolean call() {
				// The stub server's hashtag list yields seven groups.
				return rows(AggregatorContentProvider.HASHTAG_CONTENT_URI, "address", null).size() == 7;
			}
		});
		// 0xFF2E7D32 is a negative int in Java, so it prints as a signed decimal, the form in
		// which the colour column is stored.
		assertEquals("[money " + 0xFF2E7D32 + "]", rows(AggregatorContentProvider.HASHTAG_CONTENT_URI, "name,color", "address = ?", "MPESA").toString());
	}

	@Test
	public void pendingChatsAndReceiptsGoThroughTheService() throws Exception {
		Store.addAccount("bob", "pw", "bob@example.com", "+254700000200", "Bob", "Kenya");
		// The saved outgoing chat starts pending. Its row id is what gets checked below.
		final String row = new ChatsLibrarian(app).saveoutgoingchatmessage("bob", "", "hi bob");
		start();
		// A chat sent to two recipients triggers twice; the second trigger must not post it again.
		app.sendBroadcast(new Intent(AggregatorManagementService.NEWPENDINGCHATS));
		app.sendBroadcast(new Intent(AggregatorManagementService.NEWPENDINGCHATS));
		// Broadcasts reach the service only when the main looper runs.
		shadowOf(Looper.getMainLooper()).idle();
		await(new Callable<Boolean>() {
			public Boolean call() {
				return rows(AggregatorContentProvider.AGGREGATORDETAILS_CONTENT_URI, "deliverystatus", "_id = ?", row).toString().equals("[delivered]");
			}
		});
		String id = rows(AggregatorContentProvider.AGGREGATORDETAILS_CONTENT_URI, "thirdpartyid", "_id = ?", row).get(0);
		// Bob's read receipt is recorded on the server. The status alarm must then mark the row
		// read by the recipient.
		post("taname_messenger_postread", new JSONObject().put("code", "TANA").put("user", "bob")
				.put("payload", new JSONArray().put(new JSONObject().put("tanamessageid", id))));
		alarm(AggregatorManagementService.ACTION_NOTIFICATIONSTATUS);
		await(new Callable<Boolean>() {
			public Boolean call() {
				return rows(AggregatorContentProvider.AGGREGATORDETAILS_CONTENT_URI, "recipreadstatus", "_id = ?", row).toString().equals("[delivered]");
			}
		});
		// Two triggers still post the chat once.
		assertEquals(1, Store.chats().size());
	}

	@Test
	public void moneyStatusIsPolled() throws Exception {
		String transfer = transferOnServer();
		ContentValues money = new ContentValues();
		money.put("type", "money");
		money.put("typeextra", "mobilewallet");
		// The row is tied to the server's transfer by packetid and starts pending.
		money.put("packetid", transfer);
		money.put("deliverystatus", "pending");
		money.put("direction", "outgoing");
		app.getContentResolver().insert(AggregatorContentProvider.AGGREGATORDETAILS_CONTENT_URI, money);
		start();
		alarm(AggregatorManagementService.ACTION_RETRIEVEMONEYTDETAILS);
		// The server answers "pending" to the first poll, and has paid out by the next one.
		await(new Callable<Boolean>() {
			public Boolean call() {
				// The first poll must be over, its flag cleared, before the next alarm, or that
				// alarm would be held back.
				return Store.transfers().get(0).status.equals("delivered") && !app.isRetrievependingmoneytransactionstatus();
			}
		});
		// The first poll saw "pending", so the row is unchanged even though the server has paid
		// out since.
		assertEquals("[pending]", rows(AggregatorContentProvider.AGGREGATORDETAILS_CONTENT_URI, "deliverystatus", "packetid = ?", transfer).toString());
		alarm(AggregatorManagementService.ACTION_RETRIEVEMONEYTDETAILS);
		await(new Callable<Boolean>() {
			public Boolean call() {
				return rows(AggregatorContentProvider.AGGREGATORDETAILS_CONTENT_URI, "deliverystatus", "packetid = ?", transfer)
						.toString().equals("[delivered]");
			}
		});
	}

	/** A wallet transfer made on the server as the money form makes it: preview, then transfer. */
	private static String transferOnServer() throws Exception {
		JSONObject m = new JSONObject().put("user", "alice").put("type", "mobilewallet").put("amount", "10")
				.put("mobile", "+254700000300").put("recipientname", "Eve");
		// The transfer must carry the serviceid that the preview returned.
		m.put("serviceid", post("tana_moneygettransferpreview", m).getJSONArray("message").getJSONObject(0).getString("serviceid"));
		return post("tana_moneytransfer", m).getJSONArray("message").getJSONObject(0).getString("result");
	}

	private static JSONObject post(String path, JSONObject message) throws Exception {
		Request request = new Request.Builder().url(TanaServer.BASE + path)
				.post(new FormEncodingBuilder().add("message", message.toString()).build()).build();
		// Each request is a form whose "message" field holds the JSON. The reply body is JSON.
		return new JSONObject(new OkHttpClient().newCall(request).execute().body().string());
	}
}
