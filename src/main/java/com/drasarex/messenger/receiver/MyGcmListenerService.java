/*
 * Handles push messages delivered through GCM. Messages whose sender starts with "/topics/" are
 * dropped. Every other message is stored through ChatsLibrarian according to its "type" value,
 * shown as a chat notification, and announced with a broadcast. The notification step counts
 * pending incoming chats in the aggregator provider and saves the sender to the contact list. When
 * there is at most one unread message, it also looks for an avatar from a URL, the phone book or
 * the stored raw phone. All chat notifications share one id, so each new one replaces the last.
 */
package com.drasarex.messenger.receiver;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.gcm.GcmListenerService;
import com.squareup.picasso.Picasso;
import com.drasarex.messenger.helpers.ChatsLibrarian;
import com.drasarex.messenger.helpers.ContactsListLibrarian;
import com.drasarex.tana.aggregator.contentprovider.AggregatorContentProvider;
import com.drasarex.tana.aggregator.database.AggregatorTableValues;
import com.drasarex.tana.ui.TanaHome;
import com.drasarex.tanatrial.R;

import java.io.InputStream;

public class MyGcmListenerService extends GcmListenerService {

	private static final String TAG = "MyGcmListenerService";

	/**
	 * Called when message is received.
	 *
	 * @param from SenderID of the sender.
	 * @param data Data bundle containing message data as key/value pairs.
	 *             For Set of keys use data.keySet().
	 */
	@Override
	public void onMessageReceived(String from, Bundle data) {
		Log.d(TAG, "From: " + from);
        if (from.startsWith("/topics/")) {
            // topic messages are ignored
        }
        else {
			Log.i(TAG,"chat message received");
			String msgtype = data.getString("type");
			ChatsLibrarian chatmessages = new ChatsLibrarian(this);
			// Any type other than media, vcard or location is saved as a plain chat message, and
			// that includes text.
			if (msgtype.equalsIgnoreCase("media"))
			{
				chatmessages.saveincomingmediamessage(data);
			}
			else if (msgtype.equalsIgnoreCase("vcard"))
			{
				chatmessages.saveincomingvcardmessage(data);
			}
			else if (msgtype.equalsIgnoreCase("location"))
			{
				chatmessages.saveincominglocationmessage(data);
			}
			else {
				chatmessages.saveincomingchatmessage(data);
			}
			notifyNormalChat(from,data);
			// announce the new chat to interested receivers

			Bundle args = new Bundle();
			// Receivers get only the sender's username, not the message body or type.
			args.putString("username", data.getString("username"));
			Intent broadcastIntent = new Intent("AGGREGATOR_NEWINCOMINGNORMALCHAT");
			broadcastIntent.putExtras(args);
			sendBroadcast(broadcastIntent);
        }
	}

	/**
	 * Builds the tap action, which opens TanaHome in a new task with filtertype set to unreadchat.
	 * With flags 0, a later call with an equal intent and the same request code returns the
	 * existing PendingIntent.
	 */
	private PendingIntent makeChatIntent()
	{
		//intent to open the home screen filtered to unread chats
		Intent notificationIntent = null;
		notificationIntent = new Intent(this,TanaHome.class);
		notificationIntent.putExtra("filtertype","unreadchat");
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		// The chat notification's own request code keeps this PendingIntent apart from the SMS
		// and unread-reminder ones, which open TanaHome with other extras.
		PendingIntent contentItent = PendingIntent.getActivity(this, 3456890,
				notificationIntent,
				0);
		return contentItent;
	}

	/**
	 * Chooses the title, the text and an optional large icon from the unread count. Above one it
	 * shows a summary, and otherwise it shows details of this payload. For example, 3 pending rows
	 * give the title "New Messages" and the text "3 unread messages", and no avatar lookup is
	 * done.
	 */
	private void notifyNormalChat(String from, Bundle payload)
	{
		final Context mctx = getApplicationContext();
		String title="";
		String tickermsg = "";
		String avatarlocalstore = null;
		Bitmap avatar = null;
		int msgcnt = 0;

		Cursor c = getBaseContext().getContentResolver().query(
				AggregatorContentProvider.AGGREGATORDETAILS_WITHGROUPS_CONTENT_URI,
				null,
				"type =? and direction =? and read =?",
				new String[]{"chat", "incoming","pending"},
				null);

		// Only the row count is used, so the cursor is closed straight away.
		msgcnt = c.getCount();
		try{
			c.close();}
		catch (Exception ex){}
		//save the sender's current details to the contact list, whatever the unread count; an empty
		// "avatarurl" leaves the stored avatar as it is
		ContactsListLibrarian j = new ContactsListLibrarian(getBaseContext());
		j.savecontact(payload.getString("username"), payload.getString("phone"), payload.getString("name"), payload.getString("email"), payload.getString("avatarurl"), "");
		//extract Avatar for notification
		if(msgcnt<=1)
		{
			//attempt to extract the avatarlocalstore
			try{
				Cursor x = getBaseContext().getContentResolver().query(
						AggregatorContentProvider.CONTACTLIST_CONTENT_URI,
						null,
						"username =? ",
						new String[] {payload.getString("username")},null
				);
				if(x.moveToFirst())
					avatarlocalstore = x.getString(x.getColumnIndex("avatar"));

				try{x.close();}catch (Exception ex){}

				// A non-empty avatarurl in the payload wins over the avatar column read from the
				// stored contact.
				if(!TextUtils.isEmpty(payload.getString("avatarurl")))
					avatarlocalstore = payload.getString("avatarurl");


				if(!TextUtils.isEmpty(avatarlocalstore))
					avatar = new AsyncTask<String, Void, Bitmap>(){
						@Override
						protected Bitmap doInBackground(String... params) {
							try {return Picasso.with(mctx).load(params[0]).resize(200, 200).placeholder(R.drawable.picture_blank_square).error(R.drawable.picture_blank_square).get();}
							catch (Exception e){ e.printStackTrace();}
							return null;
						}
					}.execute(avatarlocalstore).get();
			}
			catch (Exception ex){ex.printStackTrace();}
			try{
				// Fallbacks run in order: first the phone book photo for the payload's phone, then
				// the photo for the rawphone stored in the contact list under this username.
				if(avatar==null &&  !TextUtils.isEmpty(payload.getString("phone")))
					avatar = getphonebookpic(payload.getString("phone"),mctx);



				if(avatar == null)
				{
					Cursor mc = mctx.getContentResolver().query(
							AggregatorContentProvider.CONTACTLIST_CONTENT_URI,
							null,
							"username like ? ",
							new String[] { payload.getString("username") }, null);
					if(mc.moveToFirst())
					{
						String c_rawphone = mc.getString(mc.getColumnIndex("rawphone"));
						if(!TextUtils.isEmpty(c_rawphone))
						{
							avatar = getphonebookpic(c_rawphone,mctx);
						}
					}
					mc.close();
				}

			}
			catch (Exception ex){}
		}

		long when = System.currentTimeMillis();
		try {

			if(msgcnt>1)
			{
				title = "New Messages";
				tickermsg = String.valueOf(msgcnt) + " unread messages";
			}
			else {
				// The title prefers name, then contactname, then username. A payload with an empty
				// name and contactname C gives "Message from C".
				if(!TextUtils.isEmpty(payload.getString("name")))
				{
					title = "Message from ".concat(payload.getString("name"));
				}
				else if(!TextUtils.isEmpty(payload.getString("contactname")))
					title = "Message from ".concat(payload.getString("contactname"));
				else
					title = "Message from ".concat(payload.getString("username"));

				// Media, vcard and location get fixed texts, and every other type shows the
				// chatmessage field itself.
				if(payload.getString("type").equalsIgnoreCase("media"))
				{
					tickermsg = "File Attachment received";
				}
				else if(payload.getString("type").equalsIgnoreCase("vcard"))
				{
					tickermsg = "Contact Details received";
				}
				else if(payload.getString("type").equalsIgnoreCase("location"))
				{
					tickermsg = "Location received";
				}
				else{
					tickermsg = payload.getString("chatmessage");
				}
			}
				/*
				* Notification Builders
				*/
		Uri defaultSoundUri= RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		NotificationCompat.Builder notif = new NotificationCompat.Builder(this);
		notif.setSound(defaultSoundUri);

		notif.setTicker(title).setContentTitle(title);
		notif.setContentText(tickermsg).setSmallIcon(R.drawable.ic_notify_new_mail);
		// The avatar is attached only when there is a single unread message, which matches the
		// condition guarding the lookup above.
		if(avatar!=null && msgcnt <=1)
			notif.setLargeIcon(avatar);

		notif.setAutoCancel(true).setWhen(when);
		notif.setContentIntent(makeChatIntent());

		NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
		// Reusing one id replaces the previous chat notification instead of adding another.
		notificationManager.notify(3456890, notif.build()); // common notification id for all Normal Chat
			/*----end of Notification Builders-----*/
		}
		catch (Exception ex){ex.printStackTrace();}
	}


	/**
	 * Formats the number and queries PhoneLookup with it. Returns the photo of the first matching
	 * contact, or null when no contact matches or the contact has no photo.
	 */
	public Bitmap getphonebookpic(String phone,Context c)
	{
		String s = AggregatorTableValues.getphonenumberformatted(phone,c);
		Bitmap bm = null;
		Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(s));
		Cursor curso = c.getContentResolver().query(uri, new String[]{ContactsContract.PhoneLookup._ID}, null, null, null);
		String smsid= "";
		if(curso.moveToFirst())
		{
			try {
				smsid = curso.getString(curso.getColumnIndex(ContactsContract.PhoneLookup._ID)).toString();
			}
			catch (Exception ex){}
		}
		if (!TextUtils.isEmpty(smsid)) {
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inJustDecodeBounds = false;

			// The PhoneLookup _ID is used as the contact id to build the Contacts URI whose photo
			// stream is decoded.
			Uri contactPhotoUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, Long.parseLong(smsid));
			InputStream is = ContactsContract.Contacts.openContactPhotoInputStream(c.getContentResolver(), contactPhotoUri);
			if (is != null) {
				bm = BitmapFactory.decodeStream(is, null, opts);
				try { is.close(); } catch (Exception e) { }
			}

		}
		curso.close();
		return bm;
	}

}
