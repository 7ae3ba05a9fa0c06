/*
 * Serves the app's SQLite data through content URIs under one authority: messages, contacts,
 * contact-sync payloads, user groups, group members, hashtags and push tokens, plus two query-only
 * views that join messages with contacts and with group members. query, insert, delete and update
 * each match the URI to an integer code with the static UriMatcher and switch on it. A bare path
 * addresses a whole table with the caller's selection, and a path ending in a number adds an _id
 * filter taken from that segment. query first checks the projection against a per-table column
 * list, then runs the SQL through SQLiteQueryBuilder and ties the cursor to the request URI.
 * Writes to messages, contacts or group members also notify the join URIs, so cursors over the
 * views refresh.
 */
package com.drasarex.tana.aggregator.contentprovider;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import com.drasarex.tana.aggregator.database.AggregatorDatabaseHelper;

import java.util.Arrays;
import java.util.HashSet;

/**
 * Keeps little state of its own: the open database comes from the helper, the URI table is static
 * and filled once when the class loads, and groupmemberstable is rebuilt inside query before each
 * use.
 */
public class AggregatorContentProvider extends ContentProvider{

    /**
     * Created in onCreate. query, insert, delete and update each ask it for a writable database,
     * so every read and write goes through this one helper instance.
     */
    private AggregatorDatabaseHelper database;

    /**
     * Both the public content URIs and the matcher patterns are built from this string, so a URI
     * matches only when its authority equals it exactly. Changing it changes every URI that
     * clients hold.
     */
    private static final String AUTHORITY = "com.drasarex.tana.aggregator.contentprovider";

    //messages
    private static final String AGGREGATORDETAILS_BASE_PATH = "aggregatordetails";
    /**
     * Base URI for the message table aggregatordetails; append a numeric _id, for example /42, to
     * address one row. Inserts, deletes and updates here also notify both join URIs.
     */
    public static final Uri AGGREGATORDETAILS_CONTENT_URI = Uri.parse(
            "content://" + AUTHORITY + "/" + AGGREGATORDETAILS_BASE_PATH);
    public static final String AGGREGATORDETAILS_CONTENT_TYPE =
            ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.com.tana.aggregatordetails";
    public static final String AGGREGATORDETAILS_CONTENT_ITEM_TYPE =
            ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd.com.tana.aggregatordetails";
    /**
     * Match codes only need to differ from each other and from UriMatcher.NO_MATCH (-1); their
     * values carry no meaning. A duplicate between two codes used in the same switch would fail to
     * compile as a repeated case label.
     */
    private static final int AGGREGATORDETAILS = 13224;
    private static final int AGGREGATORDETAILS_ID = 25654;

    //contact sync
    private static final String CONTACTSYNCPAYLOAD_BASE_PATH = "contactsyncpayload";
    /**
     * Contact-sync payload table contactsyncpayload, which per its column check holds only _id and
     * payload. Writes to it notify only the written URI.
     */
    public static final Uri CONTACTSYNCPAYLOAD_CONTENT_URI = Uri.parse(
            "content://" + AUTHORITY + "/" + CONTACTSYNCPAYLOAD_BASE_PATH);
    public static final String CONTACTSYNCPAYLOAD_CONTENT_TYPE =
            ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.com.tana.contactsyncpayload";
    public static final String CONTACTSYNCPAYLOAD_CONTENT_ITEM_TYPE =
            ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd.com.tana.contactsyncpayload";
    private static final int CONTACTSYNCPAYLOAD = 74801;
    private static final int CONTACTSYNCPAYLOAD_ID = 23444;

    // Contacts
    private static final String CONTACTLIST_BASE_PATH = "contactlist";
    /**
     * Contacts table contactlist. Its rows are joined onto messages by the chat-contact view, so
     * every contacts write also notifies that view's URI.
     */
    public static final Uri CONTACTLIST_CONTENT_URI = Uri.parse(
            "content://" + AUTHORITY + "/" + CONTACTLIST_BASE_PATH);
    public static final String CONTACTLIST_CONTENT_TYPE =
            ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.com.tana.messenger";
    public static final String CONTACTLIST_CONTENT_ITEM_TYPE =
            ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd.com.tana.messenger";
    private static final int CONTACTLIST = 875786;
    private static final int CONTACTLIST_ID = 97594;

    // Friend Requests
    private static final String CONTACTLIST_REQUESTS_BASE_PATH = "contactlistrequests";
    public static final Uri CONTACTLIST_REQUESTS_CONTENT_URI = Uri.parse(
            "content://" + AUTHORITY + "/" + CONTACTLIST_REQUESTS_BASE_PATH);
    public static final String CONTACTLIST_REQUESTS_CONTENT_TYPE =
            ContentResolver.CURSOR_DIR_BASE_TYPE + "/contactlistrequests";
    public static final String CONTACTLIST_REQUESTS_CONTENT_ITEM_TYPE =
            ContentResolver.CURSOR_ITEM_BASE_TYPE + "/contactlistrequests";
    private static final int CONTACTLIST_REQUESTS = 673284;
    private static final int CONTACTLIST_REQUESTSID = 7989684;

    // Groups
    private static final String GROUPS_BASE_PATH = "aggregategroups";
    /**
     * User groups table aggregate_user_groups, with columns name, color and _id. No join reads it,
     * so its writes notify only the written URI.
     */
    public static final Uri GROUPS_CONTENT_URI = Uri.parse(
            "content://" + AUTHORITY + "/" + GROUPS_BASE_PATH);
    public static final String GROUPS_CONTENT_TYPE =
            ContentResolver.CURSOR_DIR_BASE_TYPE + "/aggregategroups";
    public static final String GROUPS_CONTENT_ITEM_TYPE =
            ContentResolver.CURSOR_ITEM_BASE_TYPE + "/aggregategroups";
    private static final int GROUPS = 34563;
    private static final int GROUPS_ID = 46890;

    // Group members
    private static final String GROUPMEMBERS_BASE_PATH = "aggregategroupmembers";
    /**
     * Group members table aggregate_user_groupmembers. The groups view joins messages to its
     * member-name columns, so writes here also notify that view.
     */
    public static final Uri GROUPMEMBERS_CONTENT_URI = Uri.parse(
            "content://" + AUTHORITY + "/" + GROUPMEMBERS_BASE_PATH);
    public static final String GROUPMEMBERS_CONTENT_TYPE =
            ContentResolver.CURSOR_DIR_BASE_TYPE + "/aggregategroupmembers";
    public static final String GROUPMEMBERS_CONTENT_ITEM_TYPE =
            ContentResolver.CURSOR_ITEM_BASE_TYPE + "/aggregategroupmembers";
    private static final int GROUP_MEMBERS = 34343;
    private static final int GROUP_MEMBERS_ID = 213890;

    // Hashtags
    private static final String HASHTAG_BASE_PATH = "aggregatehashtags";
    /**
     * Backed by the table aggregate_hashtags_groups, whose checked columns are address, name,
     * color and _id; its match codes are the KEYWORDS pair below.
     */
    public static final Uri HASHTAG_CONTENT_URI = Uri.parse(
            "content://" + AUTHORITY + "/" + HASHTAG_BASE_PATH);
    public static final String HASHTAG_CONTENT_TYPE =
            ContentResolver.CURSOR_DIR_BASE_TYPE + "/aggregatehashtags";
    public static final String HASHTAG_CONTENT_ITEM_TYPE =
            ContentResolver.CURSOR_ITEM_BASE_TYPE + "/aggregatehashtags";
    private static final int KEYWORDS = 7898043;
    private static final int KEYWORDS_ID = 86534325;

    // GCM Tokens
    private static final String GCMTOKENS_BASE_PATH = "gcmtokens";
    /**
     * Backed by the table messenger_gcmtokens, with the columns gcmtoken, deliverystatus and _id.
     */
    public static final Uri GCMTOKENS_CONTENT_URI = Uri.parse(
            "content://" + AUTHORITY + "/" + GCMTOKENS_BASE_PATH);
    public static final String GCMTOKENS_CONTENT_TYPE =
            ContentResolver.CURSOR_DIR_BASE_TYPE + "/gcmtokens";
    public static final String GCMTOKENS_CONTENT_ITEM_TYPE =
            ContentResolver.CURSOR_ITEM_BASE_TYPE + "/gcmtokens";
    private static final int GCMTOKENS = 70031;
    private static final int GCMTOKENS_ID = 80421;

    // JOIN
    private static final String AGGREGATORDETAILS_WITHCHATCONTACTDETAILS_BASE_PATH = "aggregatordetailswithchatcontactdetails";
    /**
     * Query-only view of messages left-joined to contacts. insert, delete and update have no case
     * for its codes and throw IllegalArgumentException.
     */
    public static final Uri AGGREGATORDETAILS_WITHCHATCONTACTDETAILS_CONTENT_URI = Uri.parse(
            "content://" + AUTHORITY + "/" + AGGREGATORDETAILS_WITHCHATCONTACTDETAILS_BASE_PATH);
    public static final String AGGREGATORDETAILS_WITHCHATCONTACTDETAILS_CONTENT_TYPE =
            ContentResolver.CURSOR_DIR_BASE_TYPE + "/aggregatordetailswithchatcontactdetails";
    public static final String AGGREGATORDETAILS_WITHCHATCONTACTDETAILS_CONTENT_ITEM_TYPE =
            ContentResolver.CURSOR_ITEM_BASE_TYPE + "/aggregatordetailswithchatcontactdetails";
    private static final int AGGREGATORDETAILS_WITHCHATCONTACTDETAILS = 433224;
    private static final int AGGREGATORDETAILS_WITHCHATCONTACTDETAILS_ID = 8923654;

    // JOIN
    private static final String AGGREGATORDETAILS_WITHGROUPS_BASE_PATH = "aggregatordetailswithgroupmembersdetails";
    /**
     * Query-only view of messages left-joined to group members and grouped by message. Like the
     * contacts view, it refreshes through notifications sent by writes to its source tables.
     */
    public static final Uri AGGREGATORDETAILS_WITHGROUPS_CONTENT_URI = Uri.parse(
            "content://" + AUTHORITY + "/" + AGGREGATORDETAILS_WITHGROUPS_BASE_PATH);
    public static final String AGGREGATORDETAILS_WITHGROUPS_CONTENT_TYPE =
            ContentResolver.CURSOR_DIR_BASE_TYPE + "/aggregatordetailswithgroupmembersdetails";
    public static final String AGGREGATORDETAILS_WITHGROUPS_CONTENT_ITEM_TYPE =
            ContentResolver.CURSOR_ITEM_BASE_TYPE + "/aggregatordetailswithgroupmembersdetails";
    private static final int AGGREGATORDETAILS_WITHGROUPS = 46685;
    private static final int AGGREGATORDETAILS_WITHGROUPS_ID = 874685;

    /**
     * Subquery text for the groups join, assigned in query just before setTables reads it. Nothing
     * else reads it, so a value left over from an earlier call has no effect.
     */
    String groupmemberstable;

    /**
     * A URI with no registered pattern matches as NO_MATCH (-1). No case handles that code, so
     * query, insert, delete and update all throw IllegalArgumentException for it.
     */
    private static final UriMatcher sURIMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        sURIMatcher.addURI(AUTHORITY, AGGREGATORDETAILS_BASE_PATH, AGGREGATORDETAILS);
        sURIMatcher.addURI(AUTHORITY, AGGREGATORDETAILS_BASE_PATH + "/#", AGGREGATORDETAILS_ID);
        sURIMatcher.addURI(AUTHORITY, CONTACTLIST_BASE_PATH, CONTACTLIST);
        sURIMatcher.addURI(AUTHORITY, CONTACTLIST_BASE_PATH + "/#", CONTACTLIST_ID);
        sURIMatcher.addURI(AUTHORITY, CONTACTLIST_REQUESTS_BASE_PATH, CONTACTLIST_REQUESTS);
        sURIMatcher.addURI(AUTHORITY, CONTACTLIST_REQUESTS_BASE_PATH + "/#", CONTACTLIST_REQUESTSID);
        sURIMatcher.addURI(AUTHORITY, GROUPS_BASE_PATH, GROUPS);
        sURIMatcher.addURI(AUTHORITY, GROUPS_BASE_PATH + "/#", GROUPS_ID);
        sURIMatcher.addURI(AUTHORITY, GROUPMEMBERS_BASE_PATH, GROUP_MEMBERS);
        sURIMatcher.addURI(AUTHORITY, GROUPMEMBERS_BASE_PATH + "/#", GROUP_MEMBERS_ID);
        sURIMatcher.addURI(AUTHORITY, HASHTAG_BASE_PATH, KEYWORDS);
        sURIMatcher.addURI(AUTHORITY, HASHTAG_BASE_PATH + "/#", KEYWORDS_ID);
        sURIMatcher.addURI(AUTHORITY, GCMTOKENS_BASE_PATH, GCMTOKENS);
        sURIMatcher.addURI(AUTHORITY, GCMTOKENS_BASE_PATH + "/#", GCMTOKENS_ID);
        sURIMatcher.addURI(AUTHORITY, AGGREGATORDETAILS_WITHCHATCONTACTDETAILS_BASE_PATH, AGGREGATORDETAILS_WITHCHATCONTACTDETAILS);
        sURIMatcher.addURI(AUTHORITY, AGGREGATORDETAILS_WITHCHATCONTACTDETAILS_BASE_PATH + "/#", AGGREGATORDETAILS_WITHCHATCONTACTDETAILS_ID);
        sURIMatcher.addURI(AUTHORITY, AGGREGATORDETAILS_WITHGROUPS_BASE_PATH, AGGREGATORDETAILS_WITHGROUPS);
        sURIMatcher.addURI(AUTHORITY, AGGREGATORDETAILS_WITHGROUPS_BASE_PATH + "/#", AGGREGATORDETAILS_WITHGROUPS_ID);
        sURIMatcher.addURI(AUTHORITY, CONTACTSYNCPAYLOAD_BASE_PATH, CONTACTSYNCPAYLOAD);
        sURIMatcher.addURI(AUTHORITY, CONTACTSYNCPAYLOAD_BASE_PATH + "/#", CONTACTSYNCPAYLOAD_ID);
    }

    /**
     * Only constructs the helper; no SQL runs here, and each later request asks the helper for its
     * database.
     */
    @Override
    public boolean onCreate() {

        database = new AggregatorDatabaseHelper(getContext());
        return false;

    }

    /**
     * Picks the FROM clause from the match code, adds an _id filter for item URIs, checks the
     * projection, runs the query and returns a cursor that watches the request URI. Selection,
     * selectionArgs and sortOrder pass through unchanged. For item URIs, SQLiteQueryBuilder wraps
     * the appended _id condition and the caller's selection in parentheses and joins them with
     * AND.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {

        // Using SQLiteQueryBuilder instead of query() method
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        // Stays null, meaning no GROUP BY, in every case except the two groups-join cases, which
        // group by message _id.
        String groupBy = null;

        // Each case sets the table or join; any code without a case falls to default before the
        // database is touched.
        int uriType = sURIMatcher.match(uri);
        switch (uriType) {
            // Single message. The column check runs before the table is set, so an unknown column
            // throws before any SQL is built.
            case AGGREGATORDETAILS_ID:
                checkAggregatorDetailsColumns(projection);
                queryBuilder.setTables("aggregatordetails");

                // The segment is all digits because of the /# pattern, so .../aggregatordetails/42
                // adds _id=42. Since the builder ANDs this with the caller's selection, a
                // selection can narrow the result but cannot reach other rows.
                queryBuilder.appendWhere("_id=" + uri.getLastPathSegment());

                break;
            // Whole message table; only the caller's selection filters the rows.
            case AGGREGATORDETAILS:
                checkAggregatorDetailsColumns(projection);
                queryBuilder.setTables("aggregatordetails");
                break;
            // One contact-sync payload row by id, following the same pattern as the message cases.
            case CONTACTSYNCPAYLOAD_ID:
                checkContactSyncColumns(projection);
                queryBuilder.setTables("contactsyncpayload");

                queryBuilder.appendWhere("_id=" + uri.getLastPathSegment());

                break;
            case CONTACTSYNCPAYLOAD:
                checkContactSyncColumns(projection);
                queryBuilder.setTables("contactsyncpayload");
                break;
            // One contact row; its columns are checked against the contactlist list.
            case CONTACTLIST_ID:
                checkContactlistColumns(projection);
                queryBuilder.setTables("contactlist");

                queryBuilder.appendWhere("_id=" + uri.getLastPathSegment());

                break;
            case CONTACTLIST:
                checkContactlistColumns(projection);
                queryBuilder.setTables("contactlist");
                break;
            // Groups are stored in aggregate_user_groups.
            case GROUPS_ID:
                checkGroupsColumns(projection);
                queryBuilder.setTables("aggregate_user_groups");

                queryBuilder.appendWhere("_id=" + uri.getLastPathSegment());

                break;
            case GROUPS:
                checkGroupsColumns(projection);
                queryBuilder.setTables("aggregate_user_groups");
                break;
            // Group members are stored in aggregate_user_groupmembers, the same table the groups
            // join reads through its subquery.
            case GROUP_MEMBERS_ID:
                checkGroupMembersColumns(projection);
                queryBuilder.setTables("aggregate_user_groupmembers");

                queryBuilder.appendWhere("_id=" + uri.getLastPathSegment());

                break;
            case GROUP_MEMBERS:
                checkGroupMembersColumns(projection);
                queryBuilder.setTables("aggregate_user_groupmembers");
                break;
            // Hashtag URIs map to aggregate_hashtags_groups through the KEYWORDS codes.
            case KEYWORDS_ID:
                checkKeywordsColumns(projection);
                queryBuilder.setTables("aggregate_hashtags_groups");

                queryBuilder.appendWhere("_id=" + uri.getLastPathSegment());

                break;
            case KEYWORDS:
                checkKeywordsColumns(projection);
                queryBuilder.setTables("aggregate_hashtags_groups");
                break;
            // Push-token rows live in messenger_gcmtokens.
            case GCMTOKENS_ID:
                checkGCMTokensColumns(projection);
                queryBuilder.setTables("messenger_gcmtokens");

                queryBuilder.appendWhere("_id=" + uri.getLastPathSegment());

                break;
            case GCMTOKENS:
                checkGCMTokensColumns(projection);
                queryBuilder.setTables("messenger_gcmtokens");
                break;
            // LEFT OUTER JOIN keeps every message even when no contact matches, and leaves the
            // contact columns null. A contact matches when the message username equals its
            // username, or equals its phone, rawphone or email where that column is not null. This
            // case has no GROUP BY, so a message whose username is one contact's email and another
            // contact's phone comes back as two rows.
            case AGGREGATORDETAILS_WITHCHATCONTACTDETAILS_ID:
                checkAggregatorDetailswithChatContactDetailsColumns(projection);
                queryBuilder.setTables("aggregatordetails"
                        + " LEFT OUTER JOIN " + "contactlist"
                        + " ON ( "
                        + " ( " + "aggregatordetails" + "."
                            + "username" + " = "
                            + "contactlist" + "."
                            + "username" + " ) "
                        + " or ( " + "contactlist" + "."
                            + "phone" + " not null and ("
                            + "aggregatordetails" + "."
                            + "username" + " = "
                            + "contactlist" + "."
                            + "phone" + ") ) "
                        + " or ( " + "contactlist" + "."
                            + "rawphone" + " not null and ("
                            + "aggregatordetails" + "."
                            + "username" + " = "
                            + "contactlist" + "."
                            + "rawphone" + ") ) "
                        + " or ( " + "contactlist" + "."
                            + "email" + " not null and ("
                            + "aggregatordetails" + "."
                            + "username" + " = "
                            + "contactlist" + "."
                            + "email" + ") ) "
                        + " )");

                // Both tables have _id, so the message's one is named with its table.
                queryBuilder.appendWhere("aggregatordetails._id=" + uri.getLastPathSegment());

                break;
            // Same join over all messages, with no _id filter. Both tables have _id and username
            // columns, so a caller selection that names either one without a table prefix is
            // ambiguous to SQLite.
            case AGGREGATORDETAILS_WITHCHATCONTACTDETAILS:
                checkAggregatorDetailswithChatContactDetailsColumns(projection);
                queryBuilder.setTables("aggregatordetails"
                        + " LEFT OUTER JOIN " + "contactlist"
                        + " ON ( "
                        + " ( " + "aggregatordetails" + "."
                        + "username" + " = "
                        + "contactlist" + "."
                        + "username" + " ) "
                        + " or ( " + "contactlist" + "."
                        + "phone" + " not null and ("
                        + "aggregatordetails" + "."
                        + "username" + " = "
                        + "contactlist" + "."
                        + "phone" + ") ) "
                        + " or ( " + "contactlist" + "."
                        + "rawphone" + " not null and ("
                        + "aggregatordetails" + "."
                        + "username" + " = "
                        + "contactlist" + "."
                        + "rawphone" + ") ) "
                        + " or ( " + "contactlist" + "."
                        + "email" + " not null and ("
                        + "aggregatordetails" + "."
                        + "username" + " = "
                        + "contactlist" + "."
                        + "email" + ") ) "
                        + " )");
                break;

            // One message with its group: the same join and grouping as the collection case below,
            // plus an _id filter.
            case AGGREGATORDETAILS_WITHGROUPS_ID:
                checkAggregatorDetailswithGroupsColumns(projection);

                // The subquery renames the member table's _id to groupmembers_id, so the message's
                // _id is the only column of that name in this join. That lets the unqualified
                // "_id=" filter below, and a plain "_id" in the projection, refer to the message
                // without a table prefix.
                groupmemberstable = "(select " + "_id" + " as " + "groupmembers_id"
                        + "," + "groupname"
                        + "," + "othermembernames1"
                        + "," + "othermembernames2"
                        + "," + "othermembernames3"
                        + "," + "othermembernames4"
                        + "," + "membername"
                        + "," + "groupcolor"
                        + " from " + "aggregate_user_groupmembers"
                        + " ) ";

                // LIKE makes the member-name match case-insensitive for ASCII, and any % or _
                // inside a stored member name acts as a wildcard. The rows are grouped by message,
                // so a message matching several group-member rows is returned once, with one
                // of its groups (the one a caller's groupname selection names). A message with
                // no matching member is still returned, with the group columns null.
                queryBuilder.setTables("aggregatordetails"
                        + " LEFT OUTER JOIN " + groupmemberstable
                        + " ON (( " + "aggregatordetails" + "."
                        + "username" + " like "
                        + "membername" + ")"
                        + " or (" + "aggregatordetails" + "."
                        + "username" + " like "
                        + "othermembernames1" + ")"
                        + " or (" + "aggregatordetails" + "."
                        + "username" + " like "
                        + "othermembernames2" + ")"
                        + " or (" + "aggregatordetails" + "."
                        + "username" + " like "
                        + "othermembernames3" + ")"
                        + " or (" + "aggregatordetails" + "."
                        + "username" + " like "
                        + "othermembernames4" + ")"
                        + " )");
                // Passed to queryBuilder.query as GROUP BY. With it, the row count equals the
                // number of distinct messages that pass the selection, however many member rows
                // each one matched.
                groupBy = "aggregatordetails._id";

                // Resolves to aggregatordetails._id because the subquery exposes no other _id. A
                // digits-only segment such as 42 yields _id=42.
                queryBuilder.appendWhere("_id=" + uri.getLastPathSegment());

                break;
            // All messages, each returned once, with group columns from a matching member row or
            // null.
            case AGGREGATORDETAILS_WITHGROUPS:
                checkAggregatorDetailswithGroupsColumns(projection);

                groupmemberstable = "(select " + "_id" + " as " + "groupmembers_id"
                        + "," + "groupname"
                        + "," + "othermembernames1"
                        + "," + "othermembernames2"
                        + "," + "othermembernames3"
                        + "," + "othermembernames4"
                        + "," + "membername"
                        + "," + "groupcolor"
                        + " from " + "aggregate_user_groupmembers"
                        + " ) ";

                // Same ON clause as the single-message case: the message username is compared with
                // LIKE against membername and the four othermembernames columns, and a match on
                // any one of them is enough.
                queryBuilder.setTables("aggregatordetails"
                        + " LEFT OUTER JOIN " + groupmemberstable
                        + " ON (( " + "aggregatordetails" + "."
                        + "username" + " like "
                        + "membername" + ")"
                        + " or (" + "aggregatordetails" + "."
                        + "username" + " like "
                        + "othermembernames1" + ")"
                        + " or (" + "aggregatordetails" + "."
                        + "username" + " like "
                        + "othermembernames2" + ")"
                        + " or (" + "aggregatordetails" + "."
                        + "username" + " like "
                        + "othermembernames3" + ")"
                        + " or (" + "aggregatordetails" + "."
                        + "username" + " like "
                        + "othermembernames4" + ")"
                        + " )");
                groupBy = "aggregatordetails._id";
                break;
            // Reached by NO_MATCH and by any matched code without a case here; no database work
            // has happened yet.
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }

        // query asks for a writable database just as the write methods do, so reads and writes get
        // their database the same way from the helper.
        SQLiteDatabase db = database.getWritableDatabase();

        // _id, username and phone are in both tables of the contacts join; there they name the
        // message's columns. The caller's array is left as it is.
        if (projection != null && (uriType == AGGREGATORDETAILS_WITHCHATCONTACTDETAILS || uriType == AGGREGATORDETAILS_WITHCHATCONTACTDETAILS_ID)) {
            // Runs after the column check in the switch, so the check sees plain names. Rewriting
            // first would make "aggregatordetails._id as _id" fail the whitelist.
            projection = projection.clone();
            for (int i = 0; i < projection.length; i++) {
                // Example: {"_id","msg","name"} becomes {"aggregatordetails._id as
                // _id","msg","name"}, and the cursor still exposes a column called _id.
                // Contact-only names such as name or email pass through unchanged.
                if (projection[i].equals("_id") || projection[i].equals("username") || projection[i].equals("phone")) {
                    projection[i] = "aggregatordetails." + projection[i] + " as " + projection[i];
                }
            }
        }

        // Only the groups join is grouped, by message; no having is applied. A null projection
        // returns every column of the table or join, and skips the column check entirely.
        Cursor cursor = queryBuilder.query(db,projection,selection,
                selectionArgs, groupBy, null, sortOrder);

        // make sure that potential listeners are getting notified
        cursor.setNotificationUri(getContext().getContentResolver(), uri);

        // The cursor observes the exact request URI. Writes notify the URI they were given, and
        // the extra notifies in insert, delete and update cover the two join URIs, which no write
        // targets directly.
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    /**
     * Accepts only the bare table paths; item URIs and both join URIs reach default and throw. The
     * returned URI is built from the base path, not from the full content URI.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {

        int uriType = sURIMatcher.match(uri);
        SQLiteDatabase sqlDB = database.getWritableDatabase();
        // SQLiteDatabase.insert returns the new row id, or -1 if the insert failed.
        long id = 0;
        // Overwritten in every accepted case; the default case throws before this value is used.
        String basepathtemp = AGGREGATORDETAILS_BASE_PATH;
        switch (uriType) {
            case AGGREGATORDETAILS:
                // With a null nullColumnHack an empty values set cannot form a valid insert, and
                // insert then returns -1 instead of throwing.
                id = sqlDB.insert("aggregatordetails", null, values);
                basepathtemp = AGGREGATORDETAILS_BASE_PATH;

                // The joined groups and contacts views are registered under their own URIs.
                // Notifying only the aggregatordetails URI would not reach their observers,
                // because the path "aggregatordetails" is not a parent of
                // "aggregatordetailswithgroupmembersdetails" or
                // "aggregatordetailswithchatcontactdetails".
                getContext().getContentResolver().notifyChange(AGGREGATORDETAILS_WITHGROUPS_CONTENT_URI, null);
                getContext().getContentResolver().notifyChange(AGGREGATORDETAILS_WITHCHATCONTACTDETAILS_CONTENT_URI, null);
                break;
            case CONTACTSYNCPAYLOAD:
                // No join reads this table, so only the generic notify after the switch fires.
                id = sqlDB.insert("contactsyncpayload", null, values);
                basepathtemp = CONTACTSYNCPAYLOAD_BASE_PATH;
                break;
            case CONTACTLIST:
                id = sqlDB.insert("contactlist", null, values);
                basepathtemp = CONTACTLIST_BASE_PATH;
                // Contacts are joined onto messages in the contacts view.
                getContext().getContentResolver().notifyChange(AGGREGATORDETAILS_WITHCHATCONTACTDETAILS_CONTENT_URI, null);
                break;
            case GROUPS:
                // Groups are not joined anywhere in this provider, so they get only the generic
                // notify.
                id = sqlDB.insert("aggregate_user_groups", null, values);
                basepathtemp = GROUPS_BASE_PATH;
                break;
            case GROUP_MEMBERS:
                // A new member can change which messages the groups view pairs with a group, so
                // that view is notified as well.
                id = sqlDB.insert("aggregate_user_groupmembers", null, values);
                basepathtemp = GROUPMEMBERS_BASE_PATH;

                getContext().getContentResolver().notifyChange(AGGREGATORDETAILS_WITHGROUPS_CONTENT_URI, null);
                break;
            case KEYWORDS:
                // Hashtag and push-token inserts, like groups, trigger only the generic notify.
                id = sqlDB.insert("aggregate_hashtags_groups", null, values);
                basepathtemp = HASHTAG_BASE_PATH;
                break;
            case GCMTOKENS:
                id = sqlDB.insert("messenger_gcmtokens", null, values);
                basepathtemp = GCMTOKENS_BASE_PATH;
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        // Runs after every accepted case, including when insert returned -1, so observers hear of
        // a change even if no row was added.
        getContext().getContentResolver().notifyChange(uri, null);
        // A relative URI with no scheme or authority, such as "contactlist/7", or "contactlist/-1"
        // after a failed insert; the id is its last segment.
        return Uri.parse(basepathtemp + "/" + id);
    }

    /**
     * Collection URIs delete the rows matched by the caller's selection. Item URIs delete the row
     * named by the numeric segment, optionally narrowed by the selection. Returns the count
     * reported by SQLiteDatabase.delete.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {

        int uriType = sURIMatcher.match(uri);
        SQLiteDatabase sqlDB = database.getWritableDatabase();
        int rowsDeleted = 0;
        String id;
        switch (uriType) {
            // A null selection makes SQLiteDatabase.delete remove every row of the table and
            // return how many there were.
            case AGGREGATORDETAILS:
                rowsDeleted = sqlDB.delete("aggregatordetails", selection,
                        selectionArgs);

                // Deleted messages drop out of the joined groups and contacts views, so their
                // observers are notified in addition to the generic notify below.
                getContext().getContentResolver().notifyChange(AGGREGATORDETAILS_WITHGROUPS_CONTENT_URI, null);
                getContext().getContentResolver().notifyChange(AGGREGATORDETAILS_WITHCHATCONTACTDETAILS_CONTENT_URI, null);
                break;
            case AGGREGATORDETAILS_ID:
                // The id is digits only because of the /# pattern. With .../aggregatordetails/5
                // and selection "read=1", the where clause becomes "_id=5 and read=1", so the row
                // is removed only if it also meets the selection.
                id = uri.getLastPathSegment();
                // TextUtils.isEmpty is true for both null and "". In that case selectionArgs are
                // not passed on, because the where clause has no placeholders.
                if (TextUtils.isEmpty(selection)) {
                    rowsDeleted = sqlDB.delete("aggregatordetails",
                            "_id=" + id,
                            null);

                } else {
                    rowsDeleted = sqlDB.delete("aggregatordetails",
                            "_id=" + id
                                    + " and " + selection,
                            selectionArgs);
                }

                // The joined groups and contacts views read from this table, so their observers
                // need a separate notification.
                getContext().getContentResolver().notifyChange(AGGREGATORDETAILS_WITHGROUPS_CONTENT_URI, null);
                getContext().getContentResolver().notifyChange(AGGREGATORDETAILS_WITHCHATCONTACTDETAILS_CONTENT_URI, null);
                break;
            // Contact-sync payload deletes notify only the written URI.
            case CONTACTSYNCPAYLOAD:
                rowsDeleted = sqlDB.delete("contactsyncpayload", selection,
                        selectionArgs);
                break;
            case CONTACTSYNCPAYLOAD_ID:
                id = uri.getLastPathSegment();
                if (TextUtils.isEmpty(selection)) {
                    rowsDeleted = sqlDB.delete("contactsyncpayload",
                            "_id=" + id,
                            null);
                } else {
                    rowsDeleted = sqlDB.delete("contactsyncpayload",
                            "_id=" + id
                                    + " and " + selection,
                            selectionArgs);
                }
                break;
            // Removing contacts changes which messages get contact columns in the chat-contact
            // view, so that view is notified too.
            case CONTACTLIST:
                rowsDeleted = sqlDB.delete("contactlist", selection,
                        selectionArgs);
                getContext().getContentResolver().notifyChange(AGGREGATORDETAILS_WITHCHATCONTACTDETAILS_CONTENT_URI, null);
                break;
            // Same item pattern as messages, with the same extra notify as the contacts collection
            // case.
            case CONTACTLIST_ID:
                id = uri.getLastPathSegment();
                if (TextUtils.isEmpty(selection)) {
                    rowsDeleted = sqlDB.delete("contactlist",
                            "_id=" + id,
                            null);
                } else {
                    rowsDeleted = sqlDB.delete("contactlist",
                            "_id=" + id
                                    + " and " + selection,
                            selectionArgs);
                }
                getContext().getContentResolver().notifyChange(AGGREGATORDETAILS_WITHCHATCONTACTDETAILS_CONTENT_URI, null);
                break;
            // Groups have no join, so there is no extra notify.
            case GROUPS:
                rowsDeleted = sqlDB.delete("aggregate_user_groups", selection,
                        selectionArgs);
                break;
            case GROUPS_ID:
                id = uri.getLastPathSegment();
                if (TextUtils.isEmpty(selection)) {
                    rowsDeleted = sqlDB.delete("aggregate_user_groups",
                            "_id=" + id,
                            null);
                } else {
                    rowsDeleted = sqlDB.delete("aggregate_user_groups",
                            "_id=" + id
                                    + " and " + selection,
                            selectionArgs);
                }
                break;
            // Removing member rows can leave messages in the groups view without a group, so that
            // view is notified.
            case GROUP_MEMBERS:
                rowsDeleted = sqlDB.delete("aggregate_user_groupmembers", selection,
                        selectionArgs);

                getContext().getContentResolver().notifyChange(AGGREGATORDETAILS_WITHGROUPS_CONTENT_URI, null);
                break;
            case GROUP_MEMBERS_ID:
                id = uri.getLastPathSegment();
                if (TextUtils.isEmpty(selection)) {
                    rowsDeleted = sqlDB.delete("aggregate_user_groupmembers",
                            "_id=" + id,
                            null);

                } else {
                    rowsDeleted = sqlDB.delete("aggregate_user_groupmembers",
                            "_id=" + id
                                    + " and " + selection,
                            selectionArgs);
                }

                getContext().getContentResolver().notifyChange(AGGREGATORDETAILS_WITHGROUPS_CONTENT_URI, null);
                break;
            // Hashtag and push-token deletes follow the same item pattern and notify only the
            // written URI.
            case KEYWORDS:
                rowsDeleted = sqlDB.delete("aggregate_hashtags_groups", selection,
                        selectionArgs);
                break;
            case KEYWORDS_ID:
                id = uri.getLastPathSegment();
                if (TextUtils.isEmpty(selection)) {
                    rowsDeleted = sqlDB.delete("aggregate_hashtags_groups",
                            "_id=" + id,
                            null);

                } else {
                    rowsDeleted = sqlDB.delete("aggregate_hashtags_groups",
                            "_id=" + id
                                    + " and " + selection,
                            selectionArgs);
                }
                break;
            case GCMTOKENS:
                rowsDeleted = sqlDB.delete("messenger_gcmtokens", selection,
                        selectionArgs);
                break;
            case GCMTOKENS_ID:
                id = uri.getLastPathSegment();
                if (TextUtils.isEmpty(selection)) {
                    rowsDeleted = sqlDB.delete("messenger_gcmtokens",
                            "_id=" + id,
                            null);
                } else {
                    rowsDeleted = sqlDB.delete("messenger_gcmtokens",
                            "_id=" + id
                                    + " and " + selection,
                            selectionArgs);
                }
                break;
            // Join URIs land here as well, so rows cannot be removed through a view.
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        // Fires for every handled case, even when rowsDeleted is 0.
        getContext().getContentResolver().notifyChange(uri, null);
        return rowsDeleted;
    }

    /**
     * Mirrors delete: collection URIs update the rows chosen by the selection, item URIs add an
     * _id condition, and the same tables send the same extra notifies. SQLiteDatabase.update
     * throws IllegalArgumentException when values is null or empty, before any row changes.
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {

        int uriType = sURIMatcher.match(uri);
        SQLiteDatabase sqlDB = database.getWritableDatabase();
        int rowsUpdated = 0;
        // For an item URI this is the numeric segment; the AGGREGATORDETAILS_ID case uses it as
        // read here.
        String id = uri.getLastPathSegment();
        switch (uriType) {
            // Message updates can change username, which both joins match on, so both join URIs
            // are notified.
            case AGGREGATORDETAILS:
                rowsUpdated = sqlDB.update("aggregatordetails",
                        values,
                        selection,
                        selectionArgs);

                // The joined groups and contacts views read this table, so their observers are
                // notified explicitly.
                getContext().getContentResolver().notifyChange(AGGREGATORDETAILS_WITHGROUPS_CONTENT_URI, null);
                getContext().getContentResolver().notifyChange(AGGREGATORDETAILS_WITHCHATCONTACTDETAILS_CONTENT_URI, null);
                break;
            case AGGREGATORDETAILS_ID:
                // An empty or null selection updates only the row _id=<segment>. Otherwise,
                // selection "read=0" on .../aggregatordetails/9 gives "_id=9 and read=0".
                if (TextUtils.isEmpty(selection)) {
                    rowsUpdated = sqlDB.update("aggregatordetails",
                            values,
                            "_id=" + id,
                            null);

                } else {
                    rowsUpdated = sqlDB.update("aggregatordetails",
                            values,
                            "_id=" + id
                                    + " and "
                                    + selection,
                            selectionArgs);
                }

                // Same as the collection update: refresh observers of the joined views.
                getContext().getContentResolver().notifyChange(AGGREGATORDETAILS_WITHGROUPS_CONTENT_URI, null);
                getContext().getContentResolver().notifyChange(AGGREGATORDETAILS_WITHCHATCONTACTDETAILS_CONTENT_URI, null);
                break;
            // Contact-sync payload updates notify only the written URI.
            case CONTACTSYNCPAYLOAD:
                rowsUpdated = sqlDB.update("contactsyncpayload",
                        values,
                        selection,
                        selectionArgs);
                break;
            case CONTACTSYNCPAYLOAD_ID:
                id = uri.getLastPathSegment();
                if (TextUtils.isEmpty(selection)) {
                    rowsUpdated = sqlDB.update("contactsyncpayload",
                            values,
                            "_id=" + id,
                            null);
                } else {
                    rowsUpdated = sqlDB.update("contactsyncpayload",
                            values,
                            "_id=" + id
                                    + " and "
                                    + selection,
                            selectionArgs);
                }
                break;
            // Changing a contact's username, phone, rawphone or email can change which messages it
            // joins to, so the view is notified.
            case CONTACTLIST:
                rowsUpdated = sqlDB.update("contactlist",
                        values,
                        selection,
                        selectionArgs);
                getContext().getContentResolver().notifyChange(AGGREGATORDETAILS_WITHCHATCONTACTDETAILS_CONTENT_URI, null);
                break;
            case CONTACTLIST_ID:
                id = uri.getLastPathSegment();
                if (TextUtils.isEmpty(selection)) {
                    rowsUpdated = sqlDB.update("contactlist",
                            values,
                            "_id=" + id,
                            null);
                } else {
                    rowsUpdated = sqlDB.update("contactlist",
                            values,
                            "_id=" + id
                                    + " and "
                                    + selection,
                            selectionArgs);
                }
                getContext().getContentResolver().notifyChange(AGGREGATORDETAILS_WITHCHATCONTACTDETAILS_CONTENT_URI, null);
                break;
            // Group rows are not joined anywhere in this provider, so there is no extra notify.
            case GROUPS:
                rowsUpdated = sqlDB.update("aggregate_user_groups",
                        values,
                        selection,
                        selectionArgs);
                break;
            case GROUPS_ID:
                id = uri.getLastPathSegment();
                if (TextUtils.isEmpty(selection)) {
                    rowsUpdated = sqlDB.update("aggregate_user_groups",
                            values,
                            "_id=" + id,
                            null);
                } else {
                    rowsUpdated = sqlDB.update("aggregate_user_groups",
                            values,
                            "_id=" + id
                                    + " and "
                                    + selection,
                            selectionArgs);
                }
                break;
            // Changes to member names affect the LIKE matches of the groups view.
            case GROUP_MEMBERS:
                rowsUpdated = sqlDB.update("aggregate_user_groupmembers",
                        values,
                        selection,
                        selectionArgs);

                getContext().getContentResolver().notifyChange(AGGREGATORDETAILS_WITHGROUPS_CONTENT_URI, null);
                break;
            case GROUP_MEMBERS_ID:
                id = uri.getLastPathSegment();
                if (TextUtils.isEmpty(selection)) {
                    rowsUpdated = sqlDB.update("aggregate_user_groupmembers",
                            values,
                            "_id=" + id,
                            null);

                } else {
                    rowsUpdated = sqlDB.update("aggregate_user_groupmembers",
                            values,
                            "_id=" + id
                                    + " and "
                                    + selection,
                            selectionArgs);
                }

                getContext().getContentResolver().notifyChange(AGGREGATORDETAILS_WITHGROUPS_CONTENT_URI, null);
                break;
            // Hashtags and push tokens follow the plain pattern, with only the generic notify.
            case KEYWORDS:
                rowsUpdated = sqlDB.update("aggregate_hashtags_groups",
                        values,
                        selection,
                        selectionArgs);
                break;
            case KEYWORDS_ID:
                id = uri.getLastPathSegment();
                if (TextUtils.isEmpty(selection)) {
                    rowsUpdated = sqlDB.update("aggregate_hashtags_groups",
                            values,
                            "_id=" + id,
                            null);

                } else {
                    rowsUpdated = sqlDB.update("aggregate_hashtags_groups",
                            values,
                            "_id=" + id
                                    + " and "
                                    + selection,
                            selectionArgs);
                }
                break;
            case GCMTOKENS:
                rowsUpdated = sqlDB.update("messenger_gcmtokens",
                        values,
                        selection,
                        selectionArgs);
                break;
            case GCMTOKENS_ID:
                id = uri.getLastPathSegment();
                if (TextUtils.isEmpty(selection)) {
                    rowsUpdated = sqlDB.update("messenger_gcmtokens",
                            values,
                            "_id=" + id,
                            null);
                } else {
                    rowsUpdated = sqlDB.update("messenger_gcmtokens",
                            values,
                            "_id=" + id
                                    + " and "
                                    + selection,
                            selectionArgs);
                }
                break;
            // Join URIs reach here, so views cannot be updated.
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        // Also fires when rowsUpdated is 0.
        getContext().getContentResolver().notifyChange(uri, null);
        return rowsUpdated;
    }

    /**
     * Rejects a projection that contains any name outside the message table's list. Names are
     * compared exactly and case-sensitively, so "MSG" or an expression such as "count(*)" throws.
     * A null projection skips the check, and an empty array passes because an empty set is
     * contained in any set.
     */
    private void checkAggregatorDetailsColumns(String[] projection) {
        String[] available = { "_id",
                "date",
                "datemilli",
                "type",
                "typeextra",
                "thirdpartyid",
                "direction",
                "msg",
                "mediaremoteurl",
                "read",
                "readdate",
                "subject",
                "account",
                "medianame",
                "foldername",
                "username",
                "mediasize",
                "deliverystatus",
                "medialocalurl",
                "mediatype",
                "packetid",
                "threadid",
                "contactname",
                "street",
                "suburb",
                "city",
                "country",
                "bankcountry",
                "bankbranch",
                "bankbranchcode",
                "bankaccountname",
                "bankaccountnumber",
                "bankname",
                "bankiban",
                "bankswift",
                "amount",
                "lat",
                "lon",
                "vcard",
                "serverresponse",
                "recipreadstatus",
                "recipdeliverystatus" };
        if (projection != null) {
            // Turning the request into a set makes repeated names harmless: {"msg","msg"} is
            // checked once.
            HashSet<String> requestedColumns = new HashSet<String>(Arrays.asList(projection));
            HashSet<String> availableColumns = new HashSet<String>(Arrays.asList(available));
            if (!availableColumns.containsAll(requestedColumns)) {
                throw new IllegalArgumentException("Unknown columns in projection");
            }
        }
    }

    /**
     * Whitelist for the groups join: the member columns the subquery exposes, including the
     * renamed groupmembers_id, followed by message columns. Here "_id" means the message id, since
     * the subquery exposes no other _id.
     */
    private void checkAggregatorDetailswithGroupsColumns(String[] projection) {
        String[] available = { "groupcolor",
                "groupname",
                "othermembernames1",
                "othermembernames2",
                "othermembernames3",
                "othermembernames4",
                "membername",
                "groupmembers_id",

                "_id",
                "date",
                "datemilli",
                "type",
                "typeextra",
                "thirdpartyid",
                "direction",
                "msg",
                "mediaremoteurl",
                "read",
                "readdate",
                "subject",
                "account",
                "medianame",
                "foldername",
                "username",
                "phone",
                "mediasize",
                "deliverystatus",
                "medialocalurl",
                "mediatype",
                "packetid",
                "threadid",
                "contactname",
                "street",
                "suburb",
                "city",
                "country",
                "bankcountry",
                "bankbranch",
                "bankbranchcode",
                "bankaccountname",
                "bankaccountnumber",
                "bankname",
                "bankiban",
                "bankswift",
                "amount",
                "lat",
                "lon",
                "vcard",
                "serverresponse",
                "recipreadstatus",
                "recipdeliverystatus"
        };
        if (projection != null) {
            HashSet<String> requestedColumns = new HashSet<String>(Arrays.asList(projection));
            HashSet<String> availableColumns = new HashSet<String>(Arrays.asList(available));
            if (!availableColumns.containsAll(requestedColumns)) {
                throw new IllegalArgumentException("Unknown columns in projection");
            }
        }
    }

    /**
     * Columns of contactlist. query passes these names through unchanged, because only the
     * contacts join rewrites names.
     */
    private void checkContactlistColumns(String[] projection) {
        String[] available = { "email",
                "username",
                "name",
                "rawphone",
                "_id",
                "avatar",
                "phone",
                "groupnames",
                "statusmsg"};
        if (projection != null) {
            HashSet<String> requestedColumns = new HashSet<String>(Arrays.asList(projection));
            HashSet<String> availableColumns = new HashSet<String>(Arrays.asList(available));
            if (!availableColumns.containsAll(requestedColumns)) {
                throw new IllegalArgumentException("Unknown columns in projection");
            }
        }
    }

    /**
     * Only payload and _id may be requested from contactsyncpayload.
     */
    private void checkContactSyncColumns(String[] projection) {
        String[] available = { "payload",
                "_id"};
        if (projection != null) {
            HashSet<String> requestedColumns = new HashSet<String>(Arrays.asList(projection));
            HashSet<String> availableColumns = new HashSet<String>(Arrays.asList(available));
            if (!availableColumns.containsAll(requestedColumns)) {
                throw new IllegalArgumentException("Unknown columns in projection");
            }
        }
    }


    /**
     * Groups expose name, color and _id.
     */
    private void checkGroupsColumns(String[] projection) {
        String[] available = { "name",
                "color",
                "_id"
        };
        if (projection != null) {
            HashSet<String> requestedColumns = new HashSet<String>(Arrays.asList(projection));
            HashSet<String> availableColumns = new HashSet<String>(Arrays.asList(available));
            if (!availableColumns.containsAll(requestedColumns)) {
                throw new IllegalArgumentException("Unknown columns in projection");
            }
        }
    }

    /**
     * Member rows expose their group name and color, the main member name, four more member-name
     * columns and _id. These are the same columns the groups subquery selects.
     */
    private void checkGroupMembersColumns(String[] projection) {
        String[] available = { "groupname",
                "groupcolor",
                "membername",
                "othermembernames1",
                "othermembernames2",
                "othermembernames3",
                "othermembernames4",
                "_id"
        };
        if (projection != null) {
            HashSet<String> requestedColumns = new HashSet<String>(Arrays.asList(projection));
            HashSet<String> availableColumns = new HashSet<String>(Arrays.asList(available));
            if (!availableColumns.containsAll(requestedColumns)) {
                throw new IllegalArgumentException("Unknown columns in projection");
            }
        }
    }

    /**
     * Hashtag rows expose address, name, color and _id.
     */
    private void checkKeywordsColumns(String[] projection) {
        String[] available = { "address",
                "name",
                "color",
                "_id"
        };
        if (projection != null) {
            HashSet<String> requestedColumns = new HashSet<String>(Arrays.asList(projection));
            HashSet<String> availableColumns = new HashSet<String>(Arrays.asList(available));
            if (!availableColumns.containsAll(requestedColumns)) {
                throw new IllegalArgumentException("Unknown columns in projection");
            }
        }
    }

    /**
     * Token rows expose gcmtoken, deliverystatus and _id.
     */
    private void checkGCMTokensColumns(String[] projection) {
        String[] available = { "deliverystatus",
                "gcmtoken",
                "_id"
        };
        if (projection != null) {
            HashSet<String> requestedColumns = new HashSet<String>(Arrays.asList(projection));
            HashSet<String> availableColumns = new HashSet<String>(Arrays.asList(available));
            if (!availableColumns.containsAll(requestedColumns)) {
                throw new IllegalArgumentException("Unknown columns in projection");
            }
        }
    }

    /**
     * Union of message and contact columns for the contacts join; names listed twice (_id, date,
     * username, phone) collapse in the set. _id, username and phone pass here and are then
     * rewritten by query to the message's columns, so the contact's own copies of those three
     * cannot be selected by plain name. email, rawphone, name, avatar, groupnames and statusmsg
     * come from the contact.
     */
    private void checkAggregatorDetailswithChatContactDetailsColumns(String[] projection) {
        String[] available = {"date",
                "_id",
                "date",
                "datemilli",
                "type",
                "typeextra",
                "thirdpartyid",
                "direction",
                "msg",
                "mediaremoteurl",
                "read",
                "readdate",
                "subject",
                "account",
                "medianame",
                "foldername",
                "username",
                "phone",
                "mediasize",
                "deliverystatus",
                "medialocalurl",
                "mediatype",
                "packetid",
                "threadid",
                "contactname",
                "street",
                "suburb",
                "city",
                "country",
                "bankcountry",
                "bankbranch",
                "bankbranchcode",
                "bankaccountname",
                "bankaccountnumber",
                "bankname",
                "bankiban",
                "bankswift",
                "amount",
                "lat",
                "lon",
                "vcard",
                "serverresponse",
                "recipreadstatus",
                "recipdeliverystatus",

                "username",
                "name",
                "_id",
                "avatar",
                "email",
                "phone",
                "rawphone",
                "groupnames",
                "statusmsg"
        };
        // The same set test as the other checks. It runs in query before the three shared names
        // are qualified, so it compares the caller's plain names.
        if (projection != null) {
            HashSet<String> requestedColumns = new HashSet<String>(Arrays.asList(projection));
            HashSet<String> availableColumns = new HashSet<String>(Arrays.asList(available));
            if (!availableColumns.containsAll(requestedColumns)) {
                throw new IllegalArgumentException("Unknown columns in projection");
            }
        }
    }

}
