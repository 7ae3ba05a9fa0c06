package com.drasarex.tana.aggregator.service;

import android.accounts.Account;
import android.app.Service;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.text.TextUtils;

import com.drasarex.tana.aggregator.contentprovider.AggregatorContentProvider;
import com.drasarex.tanatrial.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * The contacts sync of the Tana account: makes the account's raw contacts in the phonebook match the
 * Tana contacts list, one raw contact a username (SYNC1) with the name, the phone number, a chat row
 * and, where the list has one, an e-mail row. One way only: nothing is sent to the server.
 */
public class ContactsSyncAdapterService extends Service {

    private ContactsSyncAdapter mSyncAdapter;

    @Override
    public void onCreate() {
        super.onCreate();
        mSyncAdapter = new ContactsSyncAdapter(getApplicationContext());
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mSyncAdapter.getSyncAdapterBinder();
    }

    static class ContactsSyncAdapter extends AbstractThreadedSyncAdapter {

        private static final Uri RAWCONTACTS_URI = RawContacts.CONTENT_URI.buildUpon()
                .appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build();
        private static final Uri DATA_URI = Data.CONTENT_URI.buildUpon()
                .appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build();

        ContactsSyncAdapter(Context context) {
            super(context, true);
        }

        @Override
        public void onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient provider, SyncResult syncResult) {
            Map<String, Long> synced = new HashMap<String, Long>();
            Set<String> listed = new HashSet<String>();
            ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
            Cursor rawcontacts = null;
            Cursor contacts = null;
            try {
                rawcontacts = provider.query(RawContacts.CONTENT_URI, new String[]{RawContacts._ID, RawContacts.SYNC1},
                        RawContacts.ACCOUNT_NAME + " = ? and " + RawContacts.ACCOUNT_TYPE + " = ?", new String[]{account.name, account.type}, null);
                while (rawcontacts.moveToNext()) {
                    synced.put(rawcontacts.getString(1), rawcontacts.getLong(0));
                }
                contacts = getContext().getContentResolver().query(AggregatorContentProvider.CONTACTLIST_CONTENT_URI,
                        new String[]{"username", "name", "phone", "rawphone", "email"}, null, null, null);
                while (contacts.moveToNext()) {
                    String username = contacts.getString(0);
                    if (TextUtils.isEmpty(username) || !listed.add(username) || synced.containsKey(username)) {
                        continue;
                    }
                    String phone = TextUtils.isEmpty(contacts.getString(3)) ? contacts.getString(2) : contacts.getString(3);
                    int rawcontact = operations.size();
                    operations.add(ContentProviderOperation.newInsert(RAWCONTACTS_URI)
                            .withValue(RawContacts.ACCOUNT_NAME, account.name).withValue(RawContacts.ACCOUNT_TYPE, account.type)
                            .withValue(RawContacts.SYNC1, username).build());
                    operations.add(data(rawcontact, StructuredName.CONTENT_ITEM_TYPE, contacts.getString(1)).build());
                    operations.add(data(rawcontact, Phone.CONTENT_ITEM_TYPE, phone).withValue(Phone.TYPE, Phone.TYPE_MOBILE).build());
                    operations.add(data(rawcontact, getContext().getString(R.string.TANACHAT_MIMETYPE_ITEM), username).build());
                    if (!TextUtils.isEmpty(contacts.getString(4))) {
                        operations.add(data(rawcontact, getContext().getString(R.string.TANAEMAIL_MIMETYPE_ITEM), contacts.getString(4)).build());
                    }
                }
                synced.keySet().removeAll(listed);
                for (Long id : synced.values()) {
                    operations.add(ContentProviderOperation.newDelete(ContentUris.withAppendedId(RAWCONTACTS_URI, id)).build());
                }
                provider.applyBatch(operations);
            } catch (Exception e) {
                e.printStackTrace();
                syncResult.databaseError = true;
            }
            try {
                rawcontacts.close();
            } catch (Exception ee) {
            }
            try {
                contacts.close();
            } catch (Exception ee) {
            }
        }

        private static ContentProviderOperation.Builder data(int rawcontact, String mimetype, String value) {
            return ContentProviderOperation.newInsert(DATA_URI).withValueBackReference(Data.RAW_CONTACT_ID, rawcontact)
                    .withValue(Data.MIMETYPE, mimetype).withValue(Data.DATA1, value);
        }
    }
}
