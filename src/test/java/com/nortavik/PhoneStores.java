package com.nortavik;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.util.Arrays;
import java.util.List;

import org.robolectric.Robolectric;

/**
 * The phone's own SMS store (content://sms) and contacts store (com.android.contacts), which a
 * device has and Robolectric does not: both over one in-memory SQLite database, with the
 * selections the app passes applied as given.
 */
public class PhoneStores extends ContentProvider {

	static final String PHONE = "vnd.android.cursor.item/phone_v2";
	static final String EMAIL = "vnd.android.cursor.item/email_v2";

	private SQLiteDatabase db;

	/** Registers a fresh SMS store and contacts store; returns the contacts one for seeding. */
	public static PhoneStores install() {
		Robolectric.setupContentProvider(PhoneStores.class, "sms");
		return Robolectric.setupContentProvider(PhoneStores.class, "com.android.contacts");
	}

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		db.execSQL("create table sms (_id integer primary key autoincrement, address text, body text, type text, date integer)");
		db.execSQL("create table contacts (_id integer primary key autoincrement, lookup text, display_name text,"
				+ " has_phone_number integer default 0, contact_status text, times_contacted integer default 0,"
				+ " last_time_contacted integer default 0, starred integer default 0)");
		db.execSQL("create table data (_id integer primary key autoincrement, contact_id integer, lookup text,"
				+ " display_name text, mimetype text, data1 text, data2 integer default 2)");
		db.execSQL("create view phones as select * from data where mimetype = '" + PHONE + "'");
		db.execSQL("create view emails as select * from data where mimetype = '" + EMAIL + "'");
		return true;
	}

	/** Adds a contact with its phone numbers and e-mail addresses (an entry with '@' is an e-mail). */
	public long addContact(String name, String... addresses) {
		String lookup = "lk-" + name.replace(' ', '_');
		ContentValues c = new ContentValues();
		c.put("lookup", lookup);
		c.put("display_name", name);
		long id = db.insert("contacts", null, c);
		for (String a : addresses) {
			ContentValues d = new ContentValues();
			d.put("contact_id", id);
			d.put("lookup", lookup);
			d.put("display_name", name);
			d.put("mimetype", a.contains("@") ? EMAIL : PHONE);
			d.put("data1", a);
			db.insert("data", null, d);
			if (!a.contains("@")) db.execSQL("update contacts set has_phone_number = 1 where _id = " + id);
		}
		return id;
	}

	/** The _id of a phone row, as the phonebook picker returns it. */
	public long phoneId(String number) {
		Cursor c = db.rawQuery("select _id from phones where data1 = ?", new String[] { number });
		try {
			return c.moveToFirst() ? c.getLong(0) : -1;
		} finally {
			c.close();
		}
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
		List<String> p = uri.getPathSegments();
		String table, where = selection;
		if (uri.getAuthority().equals("sms")) {
			table = "sms";
			if (p.size() == 1 && p.get(0).matches("\\d+")) where = and(where, "_id = ?");
		} else if (p.get(0).equals("phone_lookup")) {
			// the contacts with a number ending in the same last 7 digits
			String digits = p.get(1).replaceAll("[^0-9]", "");
			MatrixCursor m = new MatrixCursor(new String[] { "_id", "display_name" });
			Cursor c = db.rawQuery("select contact_id, display_name, data1 from phones", null);
			while (c.moveToNext()) {
				String d = c.getString(2).replaceAll("[^0-9]", "");
				if (d.length() >= 7 && digits.endsWith(d.substring(d.length() - 7))) m.addRow(new Object[] { c.getLong(0), c.getString(1) });
			}
			c.close();
			return m;
		} else if (p.get(0).equals("contacts")) {
			table = "contacts";
			if (p.size() > 2 && p.get(1).equals("lookup")) where = and(where, "lookup = ?");
			else if (p.size() == 2) where = and(where, "_id = ?");
			else if (p.size() > 2) return new MatrixCursor(projection); // photos: none
		} else if (p.get(0).equals("data")) {
			table = p.size() == 1 ? "data" : p.get(1);
			if (p.size() > 2) where = and(where, "_id = ?");
		} else {
			return new MatrixCursor(projection == null ? new String[] { "_id" } : projection);
		}
		// the value the path names
		if (where != selection) args = plus(args, p.get(p.size() == 1 ? 0 : p.size() == 2 ? 1 : 2));
		Cursor c = db.query(table, projection, where, args, null, null, sortOrder);
		// as across processes: a windowed copy, whose column lookup ignores case
		MatrixCursor m = new MatrixCursor(c.getColumnNames());
		while (c.moveToNext()) {
			Object[] row = new Object[c.getColumnCount()];
			for (int i = 0; i < row.length; i++) row[i] = c.getString(i);
			m.addRow(row);
		}
		c.close();
		return m;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		ContentValues v = new ContentValues(values);
		if (uri.getPathSegments().size() > 0 && uri.getPathSegments().get(0).equals("inbox")) v.put("type", "1");
		if (!v.containsKey("date")) v.put("date", System.currentTimeMillis());
		return Uri.parse("content://sms/" + db.insert("sms", null, v));
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		return db.update("sms", values, selection, args);
	}

	@Override
	public int delete(Uri uri, String selection, String[] args) {
		List<String> p = uri.getPathSegments();
		return p.size() == 1 ? db.delete("sms", and(selection, "_id = ?"), plus(args, p.get(0))) : db.delete("sms", selection, args);
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	private static String and(String a, String b) {
		return a == null ? b : "(" + a + ") and " + b;
	}

	private static String[] plus(String[] args, String v) {
		String[] a = Arrays.copyOf(args == null ? new String[0] : args, args == null ? 1 : args.length + 1);
		a[a.length - 1] = v;
		return a;
	}

	/** The rows of the SMS store of one type ("1" inbox, "2" sent, "3" draft), as "address|body". */
	public static String sms(String type) {
		Cursor c = org.robolectric.RuntimeEnvironment.getApplication().getContentResolver()
				.query(Uri.parse("content://sms/"), new String[] { "address", "body" }, "type = ?", new String[] { type }, "_id");
		StringBuilder b = new StringBuilder();
		while (c.moveToNext()) b.append(b.length() == 0 ? "" : ";").append(c.getString(0)).append('|').append(c.getString(1));
		c.close();
		return b.toString();
	}
}
