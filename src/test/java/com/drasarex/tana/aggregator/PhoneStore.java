package com.drasarex.tana.aggregator;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Test helper: the phone's own stores, which Robolectric does not have — the SMS store (content://sms),
 * the call log (content://call_log/calls) and the phonebook (com.android.contacts: contacts, raw_contacts,
 * their data rows as data, data/phones and data/emails, and phone_lookup) — each an in-memory SQLite
 * database under its authority. A path may name a row by its _id (a contact also by contacts/lookup/KEY);
 * selections are applied as given; changes notify the observers of the URI; batches apply one operation
 * after the other. In the phonebook a raw contact and its contact share the id, and a deleted raw contact
 * takes its contact and data rows with it. Also the small helpers the job tests share.
 */
public class PhoneStore extends ContentProvider {

	/**
	 * These are the mimetype values stored in data rows; the phones and emails views filter on
	 * them.
	 */
	static final String PHONE = ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE;
	static final String EMAIL = ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE;

	private SQLiteDatabase db;
	private String table;

	/** content://sms */
	public static PhoneStore sms() {
		return register("sms", "sms");
	}

	/** content://call_log/calls */
	public static PhoneStore calls() {
		return register("call_log", "calls");
	}

	/** content://com.android.contacts */
	public static PhoneStore contacts() {
		return register(ContactsContract.AUTHORITY, "data");
	}

	private static PhoneStore register(String authority, String table) {
		// The provider is created and onCreate runs before the table is set. add, get and messages
		// need that table.
		PhoneStore store = Robolectric.setupContentProvider(PhoneStore.class, authority);
		store.table = table;
		return store;
	}

	@Override
	public boolean onCreate() {
		// Each store gets its own in-memory database, so SMS, calls and contacts never share rows.
		db = SQLiteDatabase.create(null);
		db.execSQL("create table sms (_id integer primary key autoincrement, address text, body text, date integer, type text, read text)");
		db.execSQL("create table calls (_id integer primary key autoincrement, number text, name text, date integer, type integer, new text)");
		db.execSQL("create table contacts (_id integer primary key autoincrement, lookup text, display_name text,"
				+ " has_phone_number integer default 0, contact_status text, times_contacted integer default 0,"
				+ " last_time_contacted integer default 0, starred integer default 0)");
		db.execSQL("create table data (_id integer primary key autoincrement, raw_contact_id integer, contact_id integer, lookup text,"
				+ " display_name text, mimetype text, data1 text, data2 integer, data3 text, data4 text, data5 text, data6 text)");
		// No autoincrement here: insert sets _id to the new contact's id.
		db.execSQL("create table raw_contacts (_id integer primary key, account_name text, account_type text, sync1 text)");
		// Deleting a raw contact removes its data rows and the contact with the same _id.
		db.execSQL("create trigger raw_contact_deleted after delete on raw_contacts begin"
				+ " delete from data where raw_contact_id = old._id; delete from contacts where _id = old._id; end");
		db.execSQL("create view phones as select * from data where mimetype = '" + PHONE + "'");
		db.execSQL("create view emails as select * from data where mimetype = '" + EMAIL + "'");
		return true;
	}

	/** {table, column, value}: the table a URI names, and the row (or contact) its path picks out; column null for all rows. */
	private static String[] target(Uri uri) {
		List<String> p = uri.getPathSegments();
		String first = p.isEmpty() ? "" : p.get(0);
		String last = p.isEmpty() ? null : p.get(p.size() - 1);
		// sms/5 selects _id 5. sms and sms/inbox select all rows; inbox matters only for insert.
		if (uri.getAuthority().equals("sms")) return new String[] { "sms", p.size() == 1 && TextUtils.isDigitsOnly(first) ? "_id" : null, last };
		// calls/7 selects _id 7; calls selects all rows.
		if (first.equals("calls")) return new String[] { "calls", p.size() == 2 ? "_id" : null, last };
		// contacts/lookup/KEY and anything longer select by lookup key; trailing segments are
		// ignored.
		if (first.equals("contacts") && p.size() > 2 && p.get(1).equals("lookup")) return new String[] { "contacts", "lookup", p.get(2) };
		if (first.equals("contacts") && p.size() <= 2) return new String[] { "contacts", p.size() == 2 ? "_id" : null, last };
		if (first.equals("raw_contacts")) return new String[] { "raw_contacts", p.size() == 2 ? "_id" : null, last };
		// data reads table data, data/phones reads the phones view, and data/phones/12 reads _id
		// 12 in it.
		if (first.equals("data")) return new String[] { p.size() == 1 ? "data" : p.get(1), p.size() > 2 ? "_id" : null, p.size() > 2 ? p.get(2) : null };
		// Paths not listed here (phone_lookup, photos, ...) give null.
		return null;
	}

	private static String where(String[] t, String selection) {
		if (t[1] == null) return selection;
		// E.g. selection "read = 0" on sms/5 becomes "(read = 0) and _id = ?". The parentheses
		// keep an OR in the selection from escaping.
		return (TextUtils.isEmpty(selection) ? "" : "(" + selection + ") and ") + t[1] + " = ?";
	}

	private static String[] args(String[] t, String[] args) {
		if (t[1] == null) return args;
		// The id is appended last so it binds to the trailing "?", after the caller's own
		// arguments.
		String[] a = Arrays.copyOf(args == null ? new String[0] : args, args == null ? 1 : args.length + 1);
		a[a.length - 1] = t[2];
		return a;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
		List<String> p = uri.getPathSegments();
		// Matches phone_lookup/NUMBER.
		if (p.size() > 1 && p.get(0).equals("phone_lookup")) {
			// the contacts with a number ending in the same last 7 digits
			String digits = p.get(1).replaceAll("[^0-9]", "");
			MatrixCursor m = new MatrixCursor(new String[] { "_id", "display_name" });
			Cursor c = db.rawQuery("select contact_id, display_name, data1 from phones", null);
			while (c.moveToNext()) {
				String d = c.getString(2).replaceAll("[^0-9]", "");
				// E.g. a lookup of "0722 000 003" matches a stored "+254722000003": both end in
				// "2000003". Stored numbers with fewer than 7 digits never match.
				if (d.length() >= 7 && digits.endsWith(d.substring(d.length() - 7))) m.addRow(new Object[] { c.getLong(0), c.getString(1) });
			}
			c.close();
			return m;
		}
		String[] t = target(uri);
		// anything else (a contact's photo, ...): none
		if (t == null) return new MatrixCursor(projection == null ? new String[] { "_id" } : projection);
		Cursor c = db.query(t[0], projection, where(t, selection), args(t, args), null, null, sortOrder);
		// as across processes: a windowed copy, whose column lookup ignores case
		MatrixCursor m = new MatrixCursor(c.getColumnNames());
		while (c.moveToNext()) {
			Object[] row = new Object[c.getColumnCount()];
			// Every value is copied as a string, and nulls stay null.
			for (int i = 0; i < row.length; i++) row[i] = c.getString(i);
			m.addRow(row);
		}
		c.close();
		return m;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		String[] t = target(uri);
		ContentValues v = new ContentValues(values);
		// A row inserted through sms/inbox is always stored as type "1".
		if (t[0].equals("sms") && uri.getPathSegments().contains("inbox")) v.put("type", "1");
		// A missing date defaults to now, in milliseconds.
		if (t[0].equals("sms") && !v.containsKey("date")) v.put("date", System.currentTimeMillis());
		// An empty contact is inserted first, and its id becomes the raw contact's _id. Deletes
		// rely on both sharing that id.
		if (t[0].equals("raw_contacts")) v.put("_id", db.insert("contacts", "display_name", new ContentValues()));
		// contact_id defaults to raw_contact_id, which is the same id.
		if (t[0].equals("data") && !v.containsKey("contact_id")) v.put("contact_id", v.getAsLong("raw_contact_id"));
		long id = db.insert(t[0], null, v);
		// Observers of this URI are notified after every insert.
		getContext().getContentResolver().notifyChange(uri, null);
		return ContentUris.withAppendedId(uri, id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		String[] t = target(uri);
		if (t == null) return 0;
		int n = db.update(t[0], values, where(t, selection), args(t, args));
		getContext().getContentResolver().notifyChange(uri, null);
		return n;
	}

	@Override
	public int delete(Uri uri, String selection, String[] args) {
		String[] t = target(uri);
		if (t == null) return 0;
		int n = db.delete(t[0], where(t, selection), args(t, args));
		getContext().getContentResolver().notifyChange(uri, null);
		return n;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	/** Adds an SMS or call log row directly (as the phone itself would) and returns its _id. */
	public String add(Object... columnsAndValues) {
		ContentValues v = new ContentValues();
		// Arguments are read as column, value pairs, and a trailing odd one is ignored. Every
		// value is stored through String.valueOf, so null becomes "null".
		for (int i = 0; i + 1 < columnsAndValues.length; i += 2) {
			v.put((String) columnsAndValues[i], String.valueOf(columnsAndValues[i + 1]));
		}
		// Goes straight to the database, so no observer is notified.
		return String.valueOf(db.insert(table, null, v));
	}

	/** One column of the SMS or call log row with this _id, or null. */
	public String get(String id, String column) {
		Cursor c = db.query(table, new String[] { column }, "_id=?", new String[] { id }, null, null, null);
		try {
			return c.moveToFirst() ? c.getString(0) : null;
		} finally {
			c.close();
		}
	}

	/** The SMS of one type ("1" inbox, "2" sent, "3" draft), as "address|body;...". */
	public String messages(String type) {
		Cursor c = db.rawQuery("select address, body from sms where type = ? order by _id", new String[] { type });
		StringBuilder b = new StringBuilder();
		while (c.moveToNext()) b.append(b.length() == 0 ? "" : ";").append(c.getString(0)).append('|').append(c.getString(1));
		c.close();
		return b.toString();
	}

	/** Adds a phonebook contact with its numbers (mobile) and e-mail addresses (home; an entry with '@'); returns its id. */
	public long addContact(String name, String... addresses) {
		// E.g. name "A B" gets lookup key "lk-A_B".
		String lookup = "lk-" + name.replace(' ', '_');
		ContentValues c = new ContentValues();
		c.put("lookup", lookup);
		c.put("display_name", name);
		long id = db.insert("contacts", null, c);
		for (String a : addresses) {
			// An address with '@' becomes a home e-mail; anything else becomes a mobile number.
			boolean email = a.contains("@");
			ContentValues d = new ContentValues();
			d.put("raw_contact_id", id);
			d.put("contact_id", id);
			d.put("lookup", lookup);
			d.put("display_name", name);
			d.put("mimetype", email ? EMAIL : PHONE);
			d.put("data1", a);
			d.put("data2", email ? ContactsContract.CommonDataKinds.Email.TYPE_HOME : ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
			db.insert("data", null, d);
			// Set as soon as the contact has one number.
			if (!email) db.execSQL("update contacts set has_phone_number = 1 where _id = ?", new Object[] { id });
		}
		return id;
	}

	/** The _id of a phone row, as the phonebook picker returns it. */
	public long phoneId(String number) {
		Cursor c = db.rawQuery("select _id from phones where data1 = ?", new String[] { number });
		try {
			// Returns -1 when no phone row has this number.
			return c.moveToFirst() ? c.getLong(0) : -1;
		} finally {
			c.close();
		}
	}

	// ---- helpers the job tests share

	/** The preferences a log-in as alice leaves; the caller may add more and commits. */
	public static SharedPreferences.Editor login() {
		// Nothing is committed here; the caller commits.
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("registrationstatus", "yes").putString("username", "alice").putString("password", "secret");
	}

	/** Idles the main looper until done, for up to 10 s. */
	public static void waitFor(BooleanSupplier done) {
		// The check runs after each idle, so a condition that is already met returns after one
		// pass. Past 10 s it fails with "timed out".
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean()) return;
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
			try {
				// The sleep gives background threads time to post work for the next idle.
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** The texts of the text views in a view tree, one a line. */
	public static String texts(View v) {
		StringBuilder b = new StringBuilder();
		// Each TextView adds a line, an empty one too. Recursion continues into ViewGroups.
		if (v instanceof TextView) b.append(((TextView) v).getText()).append('\n');
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) b.append(texts(((ViewGroup) v).getChildAt(i)));
		return b.toString();
	}

	/** The first view of this type in a view tree, or null. */
	public static View find(View v, Class<?> type) {
		if (type.isInstance(v)) return v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View found = find(((ViewGroup) v).getChildAt(i), type);
			if (found != null) return found;
		}
		return null;
	}

	public static String col(Cursor c, String name) {
		// Throws IllegalArgumentException when the column is absent. The cursor must be on a row.
		return c.getString(c.getColumnIndexOrThrow(name));
	}
}
