/*
 * Writes chat messages into the aggregator details table through the content resolver and later
 * updates their delivery state. Four methods store incoming messages built from a Bundle. Four
 * store outgoing messages from plain arguments and return the new row id, and three update an
 * existing row by _id after a send, upload or download. Outgoing rows start with deliverystatus
 * "pending" and the update methods set it to "delivered", so the row id returned on save is what a
 * caller passes to the later update. Every row has type "chat", and typeextra and mediatype tell
 * normal, media, location and vcard messages apart. Every method is synchronized on the instance
 * and wraps its provider call in a try that catches Exception, so a failed write shows at most as
 * a log line or a null row id.
 */
package com.drasarex.messenger.helpers;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.ipaulpro.afilechooser.utils.FileUtils;
import com.drasarex.tana.aggregator.contentprovider.AggregatorContentProvider;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ChatsLibrarian {

    private Context mContext;

    public ChatsLibrarian(Context cxt) {
        mContext = cxt;
    }

    /**
     * Stores one incoming text message using the Bundle keys username, name, phone, tanamessageid,
     * chatmessage, subject, chatdate and chattimestamp. If chatmessage is missing or empty,
     * nothing is written. The date values are stored exactly as given, not computed here.
     */
    public synchronized void saveincomingchatmessage(final Bundle message) {

        try {
            if (!TextUtils.isEmpty(message.getString("chatmessage"))) {

                ContentValues values = new ContentValues();
                values.put("username", message.getString("username"));
                values.put("contactname", message.getString("name"));
                values.put("phone", message.getString("phone"));
                values.put("thirdpartyid", message.getString("tanamessageid"));
                values.put("msg", message.getString("chatmessage"));
                // Incoming rows are written already "delivered", while the read flag and both
                // recipient status columns start as "pending".
                values.put("deliverystatus", "delivered");
                values.put("direction", "incoming");
                values.put("read", "pending");
                values.put("subject", message.getString("subject"));
                values.put("type", "chat");
                values.put("mediatype", "normal");
                values.put("date", message.getString("chatdate"));
                values.put("datemilli", message.getString("chattimestamp"));
                values.put("typeextra", "normal");
                values.put("recipreadstatus", "pending");
                values.put("recipdeliverystatus", "pending");

                mContext.getContentResolver().insert(AggregatorContentProvider.AGGREGATORDETAILS_CONTENT_URI, values);
            }
        } catch (Exception e) {
            Log.e("savechat", "Error while saving", e);
        }
    }

    /**
     * Same as the text case, plus mediaurl, mediaextension, medianame and mediasize. Here
     * mediatype takes the sender's extension instead of "normal", and typeextra is "media".
     */
    public synchronized void saveincomingmediamessage(final Bundle message) {

        try {
            if (!TextUtils.isEmpty(message.getString("chatmessage"))) {

                ContentValues values = new ContentValues();
                values.put("username", message.getString("username"));
                values.put("contactname", message.getString("name"));
                values.put("phone", message.getString("phone"));
                values.put("thirdpartyid", message.getString("tanamessageid"));
                values.put("msg", message.getString("chatmessage"));
                values.put("deliverystatus", "delivered");
                values.put("direction", "incoming");
                values.put("read", "pending");
                values.put("subject", message.getString("subject"));
                values.put("type", "chat");
                // Only the remote url is stored. No local file column is set, so the row waits for
                // a download step.
                values.put("mediaremoteurl", message.getString("mediaurl"));
                values.put("mediatype", message.getString("mediaextension"));
                values.put("medianame", message.getString("medianame"));
                values.put("mediasize", message.getString("mediasize"));
                values.put("date", message.getString("chatdate"));
                values.put("datemilli", message.getString("chattimestamp"));
                values.put("typeextra", "media");
                values.put("recipreadstatus", "pending");
                values.put("recipdeliverystatus", "pending");

                mContext.getContentResolver().insert(AggregatorContentProvider.AGGREGATORDETAILS_CONTENT_URI, values);

                // The AGGREGATOR_NEWPENDINGDOWNLOADFILES broadcast goes out only after the insert
                // returned without throwing, so receivers find the new row when they look.
                Intent downloadintent = new Intent("AGGREGATOR_NEWPENDINGDOWNLOADFILES");
                mContext.sendBroadcast(downloadintent);
            }
        } catch (Exception e) {
            Log.e("savechat", "Error while saving", e);
        }
    }

    /**
     * Location variant: lat and lon are copied from the Bundle as strings, and both mediatype and
     * typeextra are "location".
     */
    public synchronized void saveincominglocationmessage(final Bundle message) {

        try {
            if (!TextUtils.isEmpty(message.getString("chatmessage"))) {

                ContentValues values = new ContentValues();
                values.put("username", message.getString("username"));
                values.put("contactname", message.getString("name"));
                values.put("phone", message.getString("phone"));
                values.put("msg", message.getString("chatmessage"));
                values.put("thirdpartyid", message.getString("tanamessageid"));
                values.put("deliverystatus", "delivered");
                values.put("direction", "incoming");
                values.put("read", "pending");
                values.put("subject", message.getString("subject"));
                values.put("type", "chat");
                values.put("lat", message.getString("lat"));
                values.put("lon", message.getString("lon"));
                values.put("mediatype", "location");
                values.put("date", message.getString("chatdate"));
                values.put("datemilli", message.getString("chattimestamp"));
                values.put("typeextra", "location");
                values.put("recipreadstatus", "pending");
                values.put("recipdeliverystatus", "pending");

                mContext.getContentResolver().insert(AggregatorContentProvider.AGGREGATORDETAILS_CONTENT_URI, values);
            }
        } catch (Exception e) {
            Log.e("savechat", "Error while saving", e);
        }
    }

    /**
     * vCard variant: the vcard text goes into its own column alongside the msg text, and both type
     * markers are "vcard".
     */
    public synchronized void saveincomingvcardmessage(final Bundle message) {

        try {
            if (!TextUtils.isEmpty(message.getString("chatmessage"))) {

                ContentValues values = new ContentValues();
                values.put("username", message.getString("username"));
                values.put("contactname", message.getString("name"));
                values.put("phone", message.getString("phone"));
                values.put("thirdpartyid", message.getString("tanamessageid"));
                values.put("msg", message.getString("chatmessage"));
                values.put("vcard", message.getString("vcard"));
                values.put("deliverystatus", "delivered");
                values.put("direction", "incoming");
                values.put("read", "pending");
                values.put("subject", message.getString("subject"));
                values.put("type", "chat");
                values.put("mediatype", "vcard");
                values.put("date", message.getString("chatdate"));
                values.put("datemilli", message.getString("chattimestamp"));
                values.put("typeextra", "vcard");
                values.put("recipreadstatus", "pending");
                values.put("recipdeliverystatus", "pending");

                mContext.getContentResolver().insert(AggregatorContentProvider.AGGREGATORDETAILS_CONTENT_URI, values);
            }
        } catch (Exception e) {
            Log.e("savechat", "Error while saving", e);
        }
    }

    /**
     *
     * @param username contact username
     * @param phone contact phone number
     * @param body message text
     * @return RowID, or null if saving failed
     */
    public synchronized String saveoutgoingchatmessage(String  username,
                                                       String  phone,
                                                       String  body) {

        // This stays null unless the insert returns a uri, so callers must treat null as "not
        // saved".
        String messageRowID = null;
        try {

            ContentValues values = new ContentValues();
            values.put("username", username);
            values.put("phone", phone);
            values.put("msg", body);
            values.put("deliverystatus", "pending");
            values.put("direction", "outgoing");
            // Outgoing rows are stored as already read, with readdate set to the send time in
            // epoch milliseconds.
            values.put("read", "read");
            values.put("subject", "");
            values.put("threadid", "");
            values.put("type", "chat");
            // The display date uses a two-digit year and minute resolution in the default locale
            // and time zone. datemilli holds epoch milliseconds for ordering.
            SimpleDateFormat sdformatter = new SimpleDateFormat("yy/MM/dd HH:mm");

            values.put("date", sdformatter.format(new Date()));
            values.put("datemilli", String.valueOf(new Date().getTime()));
            values.put("readdate", String.valueOf(new Date().getTime()));
            values.put("typeextra", "normal");
            values.put("mediatype", "normal");
            values.put("recipreadstatus", "pending");
            values.put("recipdeliverystatus", "pending");

            Uri aggregatorresult = mContext.getContentResolver().insert(AggregatorContentProvider.AGGREGATORDETAILS_CONTENT_URI, values);
            // The last path segment of the returned uri is taken as the row id, so a uri ending in
            // "/42" gives "42". A null uri throws here, is caught, and the method returns null.
            messageRowID = aggregatorresult.getLastPathSegment();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return messageRowID;
    }

    /**
     * vCard counterpart of saveoutgoingchatmessage. It returns the row id, or null on any failure,
     * and logs nothing.
     */
    public synchronized String saveoutgoingvcardmessage(String  username,
                                                       String  phone,
                                                       String  msg,
                                                       String  vcard) {

        String messageRowID = null;
        try {

            ContentValues values = new ContentValues();
            values.put("username", username);
            values.put("phone", phone);
            values.put("msg", msg);
            values.put("vcard", vcard);
            values.put("deliverystatus", "pending");
            values.put("direction", "outgoing");
            values.put("read", "read");
            values.put("subject", "");
            values.put("threadid", "");
            values.put("type", "chat");
            SimpleDateFormat sdformatter = new SimpleDateFormat("yy/MM/dd HH:mm");
            values.put("date", sdformatter.format(new Date()));
            values.put("datemilli", String.valueOf(new Date().getTime()));
            values.put("readdate", String.valueOf(new Date().getTime()));
            values.put("typeextra", "vcard");
            values.put("mediatype", "vcard");
            values.put("recipreadstatus", "pending");
            values.put("recipdeliverystatus", "pending");

            Uri aggregatorresult = mContext.getContentResolver().insert(AggregatorContentProvider.AGGREGATORDETAILS_CONTENT_URI, values);
            messageRowID = aggregatorresult.getLastPathSegment();
        } catch (Exception e) {
        }

        return messageRowID;
    }

    /**
     * Location counterpart; lat and lon are stored exactly as the strings passed in.
     */
    public synchronized String saveoutgoinglocationmessage(String  username,
                                                           String  phone,
                                                           String  chatmessage,
                                                           String  lat,
                                                           String  lon) {

        String messageRowID = null;
        try {

            ContentValues values = new ContentValues();
            values.put("username", username);
            values.put("phone", phone);
            values.put("msg", chatmessage);
            values.put("lat", lat);
            values.put("lon", lon);
            values.put("deliverystatus", "pending");
            values.put("direction", "outgoing");
            values.put("read", "read");
            values.put("subject", "");
            values.put("threadid", "");
            values.put("type", "chat");
            SimpleDateFormat sdformatter = new SimpleDateFormat("yy/MM/dd HH:mm");
            values.put("date", sdformatter.format(new Date()));
            values.put("datemilli", String.valueOf(new Date().getTime()));
            values.put("readdate", String.valueOf(new Date().getTime()));
            values.put("typeextra", "location");
            values.put("mediatype", "location");
            values.put("recipreadstatus", "pending");
            values.put("recipdeliverystatus", "pending");

            Uri aggregatorresult = mContext.getContentResolver().insert(AggregatorContentProvider.AGGREGATORDETAILS_CONTENT_URI, values);
            messageRowID = aggregatorresult.getLastPathSegment();
        } catch (Exception e) {
        }

        return messageRowID;
    }

    /**
     * Media counterpart. The file name, extension and size are read from the local file before the
     * row is written.
     */
    public synchronized String saveoutgoingmediamessage(String  username,
                                                        String  phone,
                                                        String  message,
                                                        String  medialocalurls) {

        String messageRowID = null;

        // These file steps run before the try block, so only the provider work below is covered by
        // its catch.
        String path = FileUtils.getPath(mContext, Uri.parse(medialocalurls));
        File f = new File(path);
        String fnme = f.getName();
        // The extension is the text after the last dot, so "photo.jpg" gives "jpg". A name with no
        // dot gives the whole name, because lastIndexOf returns -1 and the substring starts at 0.
        String fileext = fnme.substring(fnme.lastIndexOf(".") + 1);
        // File.length returns 0 for a file that does not exist.
        long filesize = f.length();
        try {

            ContentValues values = new ContentValues();
            values.put("username", username);
            values.put("phone", phone);
            values.put("msg", message);
            values.put("deliverystatus", "pending");
            values.put("direction", "outgoing");
            values.put("read", "read");
            values.put("subject", "");
            values.put("threadid", "");
            values.put("type", "chat");
            // The uri string passed in is stored as is, not the resolved path.
            values.put("medialocalurl", medialocalurls);
            SimpleDateFormat sdformatter = new SimpleDateFormat("yy/MM/dd HH:mm");
            values.put("date", sdformatter.format(new Date()));
            values.put("datemilli", String.valueOf(new Date().getTime()));
            values.put("readdate", String.valueOf(new Date().getTime()));
            values.put("typeextra", "media");
            values.put("mediatype", fileext);
            values.put("medianame", fnme);
            values.put("mediasize", String.valueOf(filesize));
            values.put("recipreadstatus", "pending");
            values.put("recipdeliverystatus", "pending");

            Uri aggregatorresult = mContext.getContentResolver().insert(AggregatorContentProvider.AGGREGATORDETAILS_CONTENT_URI, values);
            messageRowID = aggregatorresult.getLastPathSegment();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return messageRowID;
    }

    /**
     * Marks a sent row delivered and records the server reply and message id. rowid is the value a
     * save method returned.
     */
    public synchronized void updatechatmessagesent(String rowid, String serverresponse, String tanamessageid) {

        try {
            ContentValues values = new ContentValues();

            values.put("deliverystatus", "delivered");
            values.put("serverresponse", serverresponse);
            values.put("thirdpartyid", tanamessageid);

            // Matching on _id touches at most that one row; an unknown id updates nothing, and no
            // error is raised.
            mContext.getContentResolver().update(AggregatorContentProvider.AGGREGATORDETAILS_CONTENT_URI, values, "_id=?", new String[]{rowid});
        } catch (Exception e) {
        }
    }

    /**
     * Marks a downloaded media row delivered, replaces medialocalurl with the given uri, and
     * derives mediatype again from the file name.
     */
    public synchronized void updatemediamessagedownload(String rowid, String uploadfileurl) {

        try {
            ContentValues values = new ContentValues();

            values.put("deliverystatus", "delivered");
            values.put("medialocalurl", uploadfileurl);

            String path = FileUtils.getPath(mContext, Uri.parse(uploadfileurl));
            // A uri with no file path still gives its name from the uri itself
            File f = new File(path != null ? path : uploadfileurl);
            String fnme = f.getName();
            // Uses the same rule as saveoutgoingmediamessage: text after the last dot, or the
            // whole name if there is no dot.
            String fileext = fnme.substring(fnme.lastIndexOf(".") + 1);
            values.put("mediatype", fileext);

            mContext.getContentResolver().update(AggregatorContentProvider.AGGREGATORDETAILS_CONTENT_URI, values, "_id=?", new String[]{rowid});
        } catch (Exception e) {
        }
    }

    /**
     * Marks an uploaded media row delivered and records the remote url, real file name, message id
     * and server reply. medialocalurl and mediatype keep their saved values.
     */
    public synchronized void updatemediamessageupload(String  rowid,
                                                      String  remotefileurl,
                                                      String  realfilename,
                                                      String  serveresponse,
                                                      String  tanamessageid) {

        try {
            ContentValues values = new ContentValues();

            values.put("deliverystatus", "delivered");
            values.put("mediaremoteurl", remotefileurl);
            values.put("medianame", realfilename);
            values.put("thirdpartyid", tanamessageid);
            values.put("serverresponse", serveresponse);

            mContext.getContentResolver().update(AggregatorContentProvider.AGGREGATORDETAILS_CONTENT_URI, values, "_id=?", new String[]{rowid});
        } catch (Exception e) {
        }
    }
}
