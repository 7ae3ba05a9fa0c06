/*
 * Follows one chat from a sender's device through the stub server into the push listener service,
 * all on a single Robolectric device. The username preference is set to the sender, the chat is
 * posted, and the push the store recorded is replayed as a receive intent. The assertions then
 * check four things: the incoming row in the aggregator provider, the contact created for the
 * sender, the posted notification with the intent it opens, and the last broadcast sent.
 */
package com.drasarex.messenger.receiver;

import static com.drasarex.tana.aggregator.PhoneStore.col;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.preference.PreferenceManager;

import com.drasarex.messenger.postage.ChatPostman;
import com.drasarex.messenger.helpers.ChatsLibrarian;
import com.drasarex.tana.aggregator.contentprovider.AggregatorContentProvider;
import com.drasarex.tana.ui.TanaHome;
import com.drasarex.tanatrial.R;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.Store;
import stubserver.TanaServer;

@RunWith(RobolectricTestRunner.class)
public class ChatPushJobsTest {

	@Test
	public void receivePushMessage() {
		TanaServer.start();
		Store.reset();
		Store.addAccount("amani", "secret1", "amani@example.com", "+254711000001", "Amani Wanjiru", "254");
		Store.addAccount("baraka", "secret2", "baraka@example.com", "+254711000002", "Baraka Otieno", "254");
		Application app = RuntimeEnvironment.getApplication();
		// baraka's device sends a chat to amani; the server hands the push to Google for amani's device.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("username", "baraka").commit();
		new ChatsLibrarian(app).saveoutgoingchatmessage("amani", "+254711000001", "Lunch tomorrow?");
		new ChatPostman(app).sendingpendingoutgoingchatmessages();
		Store.Push push = Store.pushes().get(0);
		assertEquals("amani", push.username);

		// The receive intent is built by hand with the app's own sender id in "from" and the push
		// data as string extras.
		Intent receive = new Intent("com.google.android.c2dm.intent.RECEIVE");
		receive.putExtra("from", app.getString(R.string.GCMSERVER_SENDERID));
		for (Map.Entry<String, String> e : push.data.entrySet()) receive.putExtra(e.getKey(), e.getValue());
		// create() followed by startCommand delivers the intent as a started service would receive
		// it, with flags 0 and start id 1.
		Robolectric.buildService(MyGcmListenerService.class, receive).create().startCommand(0, 1);

		Cursor r = app.getContentResolver().query(AggregatorContentProvider.AGGREGATORDETAILS_CONTENT_URI, null,
				"direction = ?", new String[] { "incoming" }, null);
		r.moveToFirst();
		assertEquals("baraka", col(r, "username"));
		assertEquals("Lunch tomorrow?", col(r, "msg"));
		// The incoming row keeps the server's chat id in thirdpartyid, the id later used to send
		// receipts.
		assertEquals(Store.chats().get(0).id, col(r, "thirdpartyid"));
		assertEquals("pending", col(r, "read"));
		r.close();
		// The test inserts no contact, so this row, with the name and phone of the server account,
		// comes from handling the push.
		Cursor c = app.getContentResolver().query(AggregatorContentProvider.CONTACTLIST_CONTENT_URI, null,
				"username = ?", new String[] { "baraka" }, null);
		c.moveToFirst();
		assertEquals("Baraka Otieno", col(c, "name"));
		assertEquals("+254711000002", col(c, "phone"));
		c.close();
		// The notification is looked up by the fixed id the app posts chat notifications under.
		Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(3456890);
		assertEquals("Message from Baraka Otieno", shadowOf(n).getContentTitle().toString());
		// getSavedIntent unwraps the PendingIntent to show which screen and filter a tap on the
		// notification opens.
		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(TanaHome.class.getName(), open.getComponent().getClassName());
		assertEquals("unreadchat", open.getStringExtra("filtertype"));
		// Only the last broadcast is checked, since posting the chat earlier may have sent
		// broadcasts of its own.
		Intent last = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
		assertEquals("AGGREGATOR_NEWINCOMINGNORMALCHAT", last.getAction());
		assertEquals("baraka", last.getStringExtra("username"));
	}
}
