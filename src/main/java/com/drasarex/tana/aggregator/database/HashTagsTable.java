package com.drasarex.tana.aggregator.database;

import android.database.sqlite.SQLiteDatabase;

/**
 * Schema of the hashtag groups table that the server fills; address holds the comma-separated
 * member addresses of the tag.
 */
public class HashTagsTable {

    private static final String TABLE_NAME = "aggregate_hashtags_groups";

    /**
     * address holds several addresses in one field, so finding the tag of one address needs a
     * match within the text, not equality.
     */
    private static final String DATABASE_CREATE = "create table "
            + TABLE_NAME
            + " (_id integer primary key autoincrement, "
            + "address text, "
            + "name text, "
            + "color text "
            + ");";

    public static void onCreate(SQLiteDatabase database)
    {
        database.execSQL(DATABASE_CREATE);
    }

    /**
     * createhashtaggroup refills this table on every successful fetch, so a dropped table comes
     * back on the next fetch.
     */
    public static void onUpgrade(SQLiteDatabase database, int oldVersion,
                                 int newVersion)
    {
        // Upgrading drops every row and recreates the table empty, with no migration.
        database.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        onCreate(database);
    }

}
