/*
 * Tests the app's local message store through the application's ContentResolver, so every request
 * passes through the provider the manifest registers. The tests cover the set of tables the
 * database helper creates, insert, query, update and delete on row and collection URIs for each
 * table, and two join URIs that add contact names and group names to messages. They also check
 * change notifications on the contact join and the rejection of unknown columns and unmatched
 * paths. The helpers values and column build ContentValues from string pairs and read one column
 * of a query into a list.
 */
package com.drasarex.tana.aggregator.contentprovider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.drasarex.tana.aggregator.database.AggregatorDatabaseHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * The local message store as the app reaches it: the manifest's provider under its authority.
 */
@RunWith(RobolectricTestRunner.class)
public class AggregatorContentProviderTest {

	private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

	/**
	 * Reads kv as column, value pairs. Because the loop needs i + 1 < length, an odd trailing key
	 * is dropped.
	 */
	private static ContentValues values(String... kv) {
		ContentValues v = new ContentValues();
		for (int i = 0; i + 1 < kv.length; i += 2) v.put(kv[i], kv[i + 1]);
		return v;
	}

	/**
	 * Reads one column of every returned row, in cursor order. With no args it passes null rather
	 * than an empty array.
	 */
	private List<String> column(Uri uri, String column, String selection, String... args) {
		List<String> l = new ArrayList<String>();
		Cursor c = resolver.query(uri, new String[] { column }, selection, args.length == 0 ? null : args, null);
		while (c.moveToNext()) l.add(c.getString(0));
		c.close();
		return l;
	}

	@Test
	public void databaseHasTheSevenTables() {
		// Queries through the provider first, so its database has been opened before the helper
		// reads the table list.
		resolver.query(AggregatorContentProvider.GCMTOKENS_CONTENT_URI, null, null, null, null).close();
		SQLiteDatabase db = new AggregatorDatabaseHelper(RuntimeEnvironment.getApplication()).getReadableDatabase();
		// Leaves out SQLite's internal tables and android_metadata, and sorts by name so the list
		// can be compared as one string.
		Cursor c = db.rawQuery("select name from sqlite_master where type = 'table' and name not like 'sqlite%' and name != 'android_metadata' order by name", null);
		List<String> tables = new ArrayList<String>();
		while (c.moveToNext()) tables.add(c.getString(0));
		c.close();
		assertEquals("[aggregate_hashtags_groups, aggregate_user_groupmembers, aggregate_user_groups, aggregatordetails, contactlist, contactsyncpayload, messenger_gcmtokens]",
				tables.toString());
	}

	@Test
	public void everyTableTakesInsertQueryUpdateAndDelete() {
		// Each entry pairs a collection URI with a text column its table accepts.
		Object[][] tables = {
				{ AggregatorContentProvider.AGGREGATORDETAILS_CONTENT_URI, "msg" },
				{ AggregatorContentProvider.CONTACTSYNCPAYLOAD_CONTENT_URI, "payload" },
				{ AggregatorContentProvider.CONTACTLIST_CONTENT_URI, "name" },
				{ AggregatorContentProvider.GROUPS_CONTENT_URI, "name" },
				{ AggregatorContentProvider.GROUPMEMBERS_CONTENT_URI, "membername" },
				{ AggregatorContentProvider.HASHTAG_CONTENT_URI, "name" },
				{ AggregatorContentProvider.GCMTOKENS_CONTENT_URI, "gcmtoken" } };
		for (Object[] t : tables) {
			Uri uri = (Uri) t[0];
			String col = (String) t[1];
			// The returned URI ends in the new row's _id, which then builds the single-row URI.
			String id = resolver.insert(uri, values(col, "one")).getLastPathSegment();
			resolver.insert(uri, values(col, "two"));
			Uri row = Uri.withAppendedPath(uri, id);
			// The failure message names the URI of the table under test.
			assertEquals(uri.toString(), "[one]", column(row, col, null).toString());
			// A row URI needs no selection to hit exactly one row. The collection URI below relies
			// on the selection instead, which leaves [uno, dos].
			assertEquals(1, resolver.update(row, values(col, "uno"), null, null));
			assertEquals(1, resolver.update(uri, values(col, "dos"), col + " = ?", new String[] { "two" }));
			assertEquals("[uno, dos]", column(uri, col, null).toString());
			// Deletes once through each URI form, so the table is empty again.
			assertEquals(1, resolver.delete(row, null, null));
			assertEquals(1, resolver.delete(uri, col + " = ?", new String[] { "dos" }));
			assertEquals("[]", column(uri, col, null).toString());
		}
	}

	@Test
	public void joinsAddContactAndGroupToMessages() {
		// The first message's username equals Bob's phone, and the second's equals the group
		// member dan. So the contact join gives [Bob, null], the group join gives [null, friends],
		// and filtering on friends leaves only yo.
		resolver.insert(AggregatorContentProvider.AGGREGATORDETAILS_CONTENT_URI, values("username", "+254700000001", "msg", "hi"));
		resolver.insert(AggregatorContentProvider.AGGREGATORDETAILS_CONTENT_URI, values("username", "dan", "msg", "yo"));
		resolver.insert(AggregatorContentProvider.CONTACTLIST_CONTENT_URI, values("username", "bob", "phone", "+254700000001", "name", "Bob"));
		resolver.insert(AggregatorContentProvider.GROUPMEMBERS_CONTENT_URI,
				values("groupname", "friends", "groupcolor", "-16711936", "membername", "dan"));
		assertEquals("[Bob, null]", column(AggregatorContentProvider.AGGREGATORDETAILS_WITHCHATCONTACTDETAILS_CONTENT_URI, "name", null).toString());
		assertEquals("[null, friends]", column(AggregatorContentProvider.AGGREGATORDETAILS_WITHGROUPS_CONTENT_URI, "groupname", null).toString());
		assertEquals("[yo]", column(AggregatorContentProvider.AGGREGATORDETAILS_WITHGROUPS_CONTENT_URI, "msg", "groupname = ?", "friends").toString());
	}

	@Test
	public void contactsJoinGivesOneMessageAndFollowsChanges() {
		// A one-element array lets the anonymous observer count.
		final int[] changes = { 0 };
		resolver.registerContentObserver(AggregatorContentProvider.AGGREGATORDETAILS_WITHCHATCONTACTDETAILS_CONTENT_URI, true, new ContentObserver(null) {
			@Override
			public void onChange(boolean selfChange) {
				changes[0]++;
			}
		});
		String id = resolver.insert(AggregatorContentProvider.AGGREGATORDETAILS_CONTENT_URI, values("username", "+254700000001", "msg", "hi")).getLastPathSegment();
		resolver.insert(AggregatorContentProvider.CONTACTLIST_CONTENT_URI, values("username", "bob", "phone", "+254700000001", "name", "Bob"));
		// Both inserts, into messages and into the contact list, reach an observer registered on
		// the join URI.
		assertEquals(2, changes[0]);
		Uri row = Uri.withAppendedPath(AggregatorContentProvider.AGGREGATORDETAILS_WITHCHATCONTACTDETAILS_CONTENT_URI, id);
		// Appending the message id to the join URI yields that single message, joined to Bob.
		assertEquals("[" + id + "] [+254700000001] [Bob]", column(row, "_id", null) + " " + column(row, "username", null) + " " + column(row, "name", null));
	}

	@Test
	public void unknownColumnsAndPathsAreRefused() {
		Uri[] uris = { AggregatorContentProvider.AGGREGATORDETAILS_CONTENT_URI, AggregatorContentProvider.CONTACTSYNCPAYLOAD_CONTENT_URI,
				AggregatorContentProvider.CONTACTLIST_CONTENT_URI, AggregatorContentProvider.GROUPS_CONTENT_URI,
				AggregatorContentProvider.GROUPMEMBERS_CONTENT_URI, AggregatorContentProvider.HASHTAG_CONTENT_URI,
				AggregatorContentProvider.GCMTOKENS_CONTENT_URI, AggregatorContentProvider.AGGREGATORDETAILS_WITHCHATCONTACTDETAILS_CONTENT_URI,
				AggregatorContentProvider.AGGREGATORDETAILS_WITHGROUPS_CONTENT_URI };
		for (Uri uri : uris) {
			try {
				// A column the table lacks must throw IllegalArgumentException. fail names the URI
				// that returned a cursor instead.
				resolver.query(uri, new String[] { "_id", "nosuchcolumn" }, null, null, null);
				fail(uri.toString());
			} catch (IllegalArgumentException expected) {
			}
		}
		try {
			// A URI the provider does not match must throw as well.
			resolver.query(AggregatorContentProvider.CONTACTLIST_REQUESTS_CONTENT_URI, null, null, null, null);
			fail();
		} catch (IllegalArgumentException expected) {
		}
	}
}
