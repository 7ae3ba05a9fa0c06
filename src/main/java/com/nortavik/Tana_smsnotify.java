/*
 * Handles incoming SMS broadcasts. It acts only when a user name is saved and the app's own SMS
 * notification is not disabled. It joins the message parts, counts pending unread incoming SMS in
 * the aggregator provider, and posts one notification under a fixed id that opens TanaHome
 * filtered to unread SMS. getphonenum and getcontactpic look the sender up in the contacts
 * provider for a display name and a photo. When the "disable other notifications" preference is
 * on, which is its default, it also writes the message into the system SMS inbox and aborts the
 * broadcast.
 */
package com.nortavik;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.telephony.SmsMessage;
import android.text.TextUtils;

import com.drasarex.tana.aggregator.contentprovider.AggregatorContentProvider;
import com.drasarex.tana.aggregator.database.AggregatorTableValues;
import com.drasarex.tana.ui.TanaHome;
import com.drasarex.tanatrial.R;

import java.io.InputStream;

public class Tana_smsnotify extends BroadcastReceiver {
    private static final String SMS_RECEIVED = "android.provider.Telephony.SMS_RECEIVED";

    private NotificationManager mNotificationManager;

/**
 * Splits the input on commas and looks each number up in contacts, appending a name plus a space
 * per match. For example, "555,777" with only 555 saved as Ann gives "Ann ". Numbers with no
 * contact add nothing, so the result can be empty; onReceive then falls back to the raw address.
 */
public String getphonenum(String phnenums,Context c)
{
	String resultnum="";
	String[] phnearray = phnenums.split(",");
		for (int i = 0; i < phnearray.length; i++) {
			Uri uri = Uri.withAppendedPath(
					ContactsContract.PhoneLookup.CONTENT_FILTER_URI,Uri.encode(phnearray[i].toString()));
			Cursor curso = c.getContentResolver().query(uri,new String[] { 
					ContactsContract.PhoneLookup.DISPLAY_NAME}, null, null, null);
			if (curso.moveToFirst()) {
				try {
					String numtemp =  curso.getString(curso.getColumnIndex("DISPLAY_NAME")).toString(); 
					// An empty display name falls back to the number itself.
					if (numtemp.equals("")) resultnum = resultnum + phnearray[i].toString() + " "; else resultnum = resultnum + numtemp + " ";
				} catch (Exception e) {
				}

			}
			curso.close();
	}
	return resultnum;
	
}

	@Override
    public void onReceive(Context context, Intent intent) {
		if (intent.getAction().equals(SMS_RECEIVED)) {
				SharedPreferences prefs =  PreferenceManager.getDefaultSharedPreferences(context);
	            // By default other apps' SMS handling is suppressed and Tana's own notification is
	            // shown.
	            boolean smsdisableotherapps = prefs.getBoolean(context.getString(R.string.nortavik_disableothernotif_key),true);
	            boolean smsdisabletanasmsnotif = prefs.getBoolean(context.getString(R.string.nortavik_disabletanasmsnotif_key),false);
	            String usern = prefs.getString("username","");
	            String passw = prefs.getString("password","");
	            
	            // With no saved user name, or with Tana's notification disabled, the receiver does
	            // nothing and the broadcast continues untouched.
	            if (usern.equalsIgnoreCase("")) return;
	            if (smsdisabletanasmsnotif==true) return;
			
				
                String smsText = "";
                String address = "";
                String msgbody = "";
            
                Bundle bundle = intent.getExtras();
                if (bundle != null) {
                        // A long SMS arrives as several PDUs, decoded here in order.
                        Object[] pdus = (Object[]) bundle.get("pdus");
                        final SmsMessage[] msgs = new SmsMessage[pdus.length];
                        for (int i=0; i<msgs.length; i++) {
                                msgs[i] = SmsMessage.createFromPdu((byte[])pdus[i]);
                                smsText += msgs[i].getOriginatingAddress();
                                smsText += " :";
                                smsText += msgs[i].getMessageBody().toString();
                                smsText += "\n";
                                // address ends up as the last part's sender, and msgbody joins all
                                // bodies without separators. smsText instead prefixes each part
                                // with its sender and " :" and ends it with a newline.
                                address = msgs[i].getOriginatingAddress();
                                msgbody = msgbody + msgs[i].getMessageBody().toString();
                        }
                        
                        String addressname = getphonenum(address,context);
        				if (TextUtils.isEmpty(addressname)) addressname = address;
                        
                        String title;
                    	
                        
                		int msgcnt = 0;
                		String ticketmsg ;
                		
                		// Counts rows in the grouped aggregator view that are incoming SMS still
                		// marked read = "pending".
                		Cursor c2 = context.getContentResolver().query(AggregatorContentProvider.AGGREGATORDETAILS_WITHGROUPS_CONTENT_URI, null,"type =? and direction =? and read =?", new String[]{"sms","incoming","pending"}, null);
                	    msgcnt = c2.getCount();
                	    try {
                    		c2.close();
                    	} catch (Exception e) {
                    		
                    	}
                	    
                		// Above one pending message the notification becomes a summary, e.g. 3
                		// gives "New Messages" / "3 unread messages". Otherwise it shows the
                		// sender and a preview.
                		if (msgcnt>1) {
                			title = "New Messages";
                			ticketmsg = String.valueOf(msgcnt).concat(" unread messages");
                		} else {
                			title = "Message from ".concat(addressname);
    	                	if (!TextUtils.isEmpty(smsText)) {
    	                		// Long previews are cut to NOTIFICATION_PREVIEW_MSGPREVIEW_LENGTH
    	                		// characters and get "... " appended.
    	                		if (smsText.length() > AggregatorTableValues.NOTIFICATION_PREVIEW_MSGPREVIEW_LENGTH) ticketmsg = TextUtils.substring(smsText, 0, AggregatorTableValues.NOTIFICATION_PREVIEW_MSGPREVIEW_LENGTH).concat("... ");
    	                		else ticketmsg = smsText;
    	                	} else {
    	                		ticketmsg ="";
    	                	}
                		}
	                	
                        Intent wheretogo = new Intent(context, TanaHome.class);
                        wheretogo.putExtra("filtertype","unreadsms");
                        // NEW_TASK is required to start an activity from a receiver's context.
                        wheretogo.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                        Bitmap avatar = getcontactpic(address,context);

						NotificationCompat.Builder notif = new NotificationCompat.Builder(context);
						notif.setTicker(title).setContentTitle(title);
						notif.setContentText(ticketmsg);
						notif.setSmallIcon(R.drawable.ic_notify_new_mail);
						// The contact photo is shown only on the single-message form.
						if (avatar != null && msgcnt <= 1) notif.setLargeIcon(avatar);
						notif.setAutoCancel(true).setWhen(System.currentTimeMillis());
						// The same request code and notification id 3678522 are reused, so each
						// new SMS replaces the previous notification instead of stacking.
						PendingIntent myIntent = PendingIntent.getActivity(context, 3678522,wheretogo, 0);
						notif.setContentIntent(myIntent);
						Notification nottemp = notif.build();
						// Vibration and lights are added to the built notification, and the sound
						// is set to the system default notification sound.
						nottemp.defaults |= Notification.DEFAULT_VIBRATE;
						nottemp.defaults |= Notification.DEFAULT_LIGHTS;
						nottemp.sound = Uri.parse(Settings.System.DEFAULT_NOTIFICATION_URI.toString());

						mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
						mNotificationManager.notify(3678522, nottemp);

				   		  
				   		  // Stores the sender and joined body in the system inbox, then stops
				   		  // lower-priority receivers. abortBroadcast only takes effect on an
				   		  // ordered broadcast.
				   		  if (smsdisableotherapps == true) {
				   			ContentValues values = new ContentValues();
				   			values.put("address", address);
				   			values.put("body", msgbody);
				   			context.getContentResolver().insert(Uri.parse("content://sms/inbox"), values);
				   			abortBroadcast();
				   		  }

                }
		} 
    }
	
/**
 * Finds the first contact matching the number, reads its _ID, and decodes that contact's photo
 * stream. Returns null when there is no match or no photo.
 */
public Bitmap getcontactpic(String smsadd,Context c)
{
Bitmap bm = null;
String smsid = "";
Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,Uri.encode(smsadd));
Cursor curso = c.getContentResolver().query(uri,new String[] { 
		ContactsContract.PhoneLookup._ID}, null, null, null);
if (curso.moveToFirst()) {
	try {
		smsid =  curso.getString(curso.getColumnIndex(ContactsContract.PhoneLookup._ID)).toString(); 
	} catch (Exception e) {
	}

}

if (!smsid.equalsIgnoreCase("")) {
	   BitmapFactory.Options opts = null;
	   opts = new BitmapFactory.Options();
	   // With inJustDecodeBounds false, decodeStream returns the full bitmap rather than only its
	   // dimensions.
	   opts.inJustDecodeBounds = false;
	      
       Uri contactPhotoUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, Long.parseLong(smsid));
       InputStream is ;

         is = ContactsContract.Contacts.openContactPhotoInputStream(c.getContentResolver(), contactPhotoUri);
         if (is != null) {
         bm =  BitmapFactory.decodeStream(is,null,opts);
         try { is.close(); } catch (Exception e) {}
         }               
}
	// The cursor is closed whether or not a contact was found.
	curso.close();
	return bm;
}

}
