package net.londatiga.android;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;

import java.util.List;

import org.robolectric.Robolectric;

/**
 * Test helper: the phone's contacts store (com.android.contacts), which Robolectric does not have.
 * Its data rows (phones, e-mails, IM handles) are one in-memory table, content://.../data, with
 * the phone rows as content://.../data/phones[/id]. In this store a raw contact and its contact
 * share the id, so a row inserted for a raw contact belongs to that contact.
 */
public class Phonebook extends ContentProvider {

	private SQLiteDatabase db;

	public static Phonebook install() {
		return Robolectric.setupContentProvider(Phonebook.class, ContactsContract.AUTHORITY);
	}

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		db.execSQL("create table data (_id integer primary key autoincrement, raw_contact_id integer, contact_id integer,"
				+ " lookup text, display_name text, mimetype text, data1 text, data2 integer, data3 text, data5 text, data6 text)");
		db.execSQL("create view phones as select * from data where mimetype = '"
				+ ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE + "'");
		return true;
	}

	/** Adds a phone number (data2 = its type) or, with an '@', an e-mail address of a contact; returns the row's _id. */
	public long add(long contact, String name, String address, int type) {
		ContentValues v = new ContentValues();
		v.put("raw_contact_id", contact);
		v.put("contact_id", contact);
		v.put("lookup", "lk" + contact);
		v.put("display_name", name);
		v.put("mimetype", address.contains("@") ? ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE
				: ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
		v.put("data1", address);
		v.put("data2", type);
		return db.insert("data", null, v);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
		List<String> p = uri.getPathSegments();
		String table = p.size() > 1 && p.get(1).equals("phones") ? "phones" : "data";
		if (p.size() > 2) selection = (selection == null ? "" : "(" + selection + ") and ") + "_id = " + Long.parseLong(p.get(2));
		return db.query(table, projection, selection, args, null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		ContentValues v = new ContentValues(values);
		if (!v.containsKey("contact_id")) v.put("contact_id", v.getAsLong("raw_contact_id"));
		return Uri.withAppendedPath(uri, String.valueOf(db.insert("data", null, v)));
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		return db.update("data", values, selection, args);
	}

	@Override
	public int delete(Uri uri, String selection, String[] args) {
		return db.delete("data", selection, args);
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}
}
