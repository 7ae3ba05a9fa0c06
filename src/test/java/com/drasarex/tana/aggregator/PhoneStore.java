package com.drasarex.tana.aggregator;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

import org.robolectric.Robolectric;

/**
 * Test helper: one of the phone's own stores (content://sms, the call log, the phonebook's phones),
 * which Robolectric does not have, as an in-memory table under its authority and base path. A row
 * is addressed by a numeric last path segment; changes notify the observers of the URI.
 */
public class PhoneStore extends ContentProvider {

	private SQLiteDatabase db;
	private String basePath;

	public static final String SMS_COLUMNS = "_id integer primary key autoincrement, address text, body text, date text, type text, read text";
	public static final String CALL_COLUMNS = "_id integer primary key autoincrement, number text, name text, date text, type integer, new text";
	public static final String PHONE_COLUMNS = "_id integer primary key autoincrement, data1 text, display_name text";

	/** content://sms */
	public static PhoneStore sms() {
		return register("sms", "", SMS_COLUMNS);
	}

	/** content://call_log/calls */
	public static PhoneStore calls() {
		return register("call_log", "calls", CALL_COLUMNS);
	}

	/** content://com.android.contacts/data/phones */
	public static PhoneStore phones() {
		return register("com.android.contacts", "data/phones", PHONE_COLUMNS);
	}

	private static PhoneStore register(String authority, String basePath, String columns) {
		PhoneStore store = Robolectric.buildContentProvider(PhoneStore.class).create(authority).get();
		store.basePath = basePath;
		store.db.execSQL("create table t (" + columns + ")");
		return store;
	}

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		return true;
	}

	private boolean mine(Uri uri) {
		String path = TextUtils.join("/", uri.getPathSegments());
		String last = uri.getLastPathSegment();
		return path.equals(basePath) || (last != null && TextUtils.isDigitsOnly(last)
				&& path.equals((basePath.isEmpty() ? "" : basePath + "/") + last));
	}

	/** The selection, narrowed to the row when the URI names one. */
	private String where(Uri uri, String selection) {
		if (TextUtils.join("/", uri.getPathSegments()).equals(basePath)) return selection;
		return "_id=" + uri.getLastPathSegment() + (TextUtils.isEmpty(selection) ? "" : " and (" + selection + ")");
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		if (!mine(uri)) return null;
		return db.query("t", projection, where(uri, selection), selectionArgs, null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		long id = db.insert("t", null, values);
		getContext().getContentResolver().notifyChange(uri, null);
		return Uri.withAppendedPath(uri, String.valueOf(id));
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		if (!mine(uri)) return 0;
		int n = db.update("t", values, where(uri, selection), selectionArgs);
		getContext().getContentResolver().notifyChange(uri, null);
		return n;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		if (!mine(uri)) return 0;
		int n = db.delete("t", where(uri, selection), selectionArgs);
		getContext().getContentResolver().notifyChange(uri, null);
		return n;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	/** Adds a row directly (as the phone itself would) and returns its _id. */
	public String add(Object... columnsAndValues) {
		ContentValues v = new ContentValues();
		for (int i = 0; i + 1 < columnsAndValues.length; i += 2) {
			v.put((String) columnsAndValues[i], String.valueOf(columnsAndValues[i + 1]));
		}
		return String.valueOf(db.insert("t", null, v));
	}

	/** One column of the row with this _id, or null. */
	public String get(String id, String column) {
		Cursor c = db.query("t", new String[] { column }, "_id=?", new String[] { id }, null, null, null);
		try {
			return c.moveToFirst() ? c.getString(0) : null;
		} finally {
			c.close();
		}
	}
}
