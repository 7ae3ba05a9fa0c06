package com.drasarex.tana.aggregator.database;

import android.database.sqlite.SQLiteDatabase;

/**
 * Schema of the push token table; every column apart from _id is stored as text.
 */
public class GCMTokensTable {

    private static final String TABLE_NAME = "messenger_gcmtokens";

    /**
     * No column is unique or required, so the same token can be stored in more than one row.
     */
    private static final String DATABASE_CREATE = "create table "
            + TABLE_NAME
            + " (_id integer primary key autoincrement, "
            + "gcmtoken text, "
            + "deliverystatus text "
            + ");";

    public static void onCreate(SQLiteDatabase database)
    {
        database.execSQL(DATABASE_CREATE);
    }

    /**
     * The version numbers are not read, so an upgrade from any version empties the table.
     */
    public static void onUpgrade(SQLiteDatabase database, int oldVersion,
                                 int newVersion)
    {
        // Upgrading drops every row and recreates the table empty, with no migration.
        database.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        onCreate(database);
    }

}
