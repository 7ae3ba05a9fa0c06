/*
 * Keeps a token in the tokens table. savegcmtoken updates the first row it finds, or inserts one
 * when the table is empty, and always resets deliverystatus to "pending". updategcmtokensent sets
 * a row's status to "delivered" by its _id.
 */
package com.drasarex.messenger.helpers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;

import com.drasarex.tana.aggregator.contentprovider.AggregatorContentProvider;

public class GCMTokenLibrarian {

    private Context mContext;

    public GCMTokenLibrarian(Context cxt) {
        mContext = cxt;
    }

    public synchronized void savegcmtoken(String token) {

        try {
            // A null or empty token is ignored, and the stored one stays.
            if (!TextUtils.isEmpty(token)) {

                String currenttokenid = null;
                Cursor c = mContext.getContentResolver().query(AggregatorContentProvider.GCMTOKENS_CONTENT_URI, null, null, null, null);
                // Only the first row's _id is used; any further rows are left untouched.
                if (c.moveToFirst()) {
                    currenttokenid = c.getString(c.getColumnIndex("_id"));
                }

                try {
                    c.close();
                } catch (Exception e) {

                }

                ContentValues values = new ContentValues();
                values.put("deliverystatus", "pending");
                values.put("gcmtoken", token);

                // Saving again, even the same token, writes "pending" and so clears any earlier
                // "delivered" mark.
                if (TextUtils.isEmpty(currenttokenid)) {
                    mContext.getContentResolver().insert(AggregatorContentProvider.GCMTOKENS_CONTENT_URI, values);
                } else {
                    mContext.getContentResolver().update(AggregatorContentProvider.GCMTOKENS_CONTENT_URI, values, "_id=?", new String[]{currenttokenid});
                }
            }
        } catch (Exception e) {
            Log.e("savetoken", "Error while saving", e);
        }
    }

    public synchronized void updategcmtokensent(String _id) {

        try {
            ContentValues values = new ContentValues();

            values.put("deliverystatus", "delivered");

            mContext.getContentResolver().update(AggregatorContentProvider.GCMTOKENS_CONTENT_URI, values, "_id=?", new String[]{_id});
        } catch (Exception e) {
        }
    }
}
