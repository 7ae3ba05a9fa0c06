/*
 * Keeps the contact list table keyed by username. savecontact first queries for that username,
 * then updates the matching row or inserts a new one when none exists, while updatecontactavatar
 * changes only the avatar column. Both methods are synchronized on the instance, so the
 * query-then-write in savecontact cannot interleave with another call on the same object.
 */
package com.drasarex.messenger.helpers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;

import com.drasarex.tana.aggregator.contentprovider.AggregatorContentProvider;

public class ContactsListLibrarian {

    private Context mContext;

    public ContactsListLibrarian(Context cxt) {
        mContext = cxt;
    }

    public synchronized void savecontact(String  username,
                                         String  phone,
                                         String  name,
                                         String  email,
                                         String  avatarurl,
                                         String  rawphone) {

        Cursor contactrecordcursor = null;
        try {

            ContentValues values = new ContentValues();
            values.put("username", username);
            values.put("name", name);
            values.put("phone", phone);
            // An empty avatar or rawphone is left out, so an update keeps the stored value instead
            // of clearing it. Name, phone and email are always written, even when null.
            if(!TextUtils.isEmpty(avatarurl))
                values.put("avatar", avatarurl);
            if(!TextUtils.isEmpty(rawphone))
                values.put("rawphone", rawphone);
            values.put("email", email);

            // The lookup only decides between insert and update. If several rows share the
            // username, the update below changes all of them.
            contactrecordcursor = mContext.getContentResolver().query(AggregatorContentProvider.CONTACTLIST_CONTENT_URI, null, "username=?", new String[]{username}, null);
            boolean insert = false;
            if (contactrecordcursor.moveToFirst()) {
                insert = false;
            } else {
                insert = true;
            }

            if(insert) {
                mContext.getContentResolver().insert(AggregatorContentProvider.CONTACTLIST_CONTENT_URI, values);
            }
            else {
                mContext.getContentResolver().update(AggregatorContentProvider.CONTACTLIST_CONTENT_URI, values, "username=?", new String[]{username});
            }

        } catch (Exception e) {
            Log.e("savecontact", "Error while saving", e);
            // On failure it returns before the close below, so the cursor is closed here.
            if (contactrecordcursor != null)
                contactrecordcursor.close();
            return;
        }

        // Closes the cursor after a successful save; any error from close is ignored.
        try {
            contactrecordcursor.close();
        } catch (Exception ei) {

        }
    }

    public synchronized void updatecontactavatar(String username, String url) {

        try {
            ContentValues values = new ContentValues();

            values.put("avatar", url);

            // An unknown username updates nothing, and no row is created.
            mContext.getContentResolver().update(AggregatorContentProvider.CONTACTLIST_CONTENT_URI, values, "username=?", new String[]{username});
        } catch (Exception e) {
        }
    }
}
