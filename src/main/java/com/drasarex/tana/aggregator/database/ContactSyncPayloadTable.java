package com.drasarex.tana.aggregator.database;

import android.database.sqlite.SQLiteDatabase;

/**
 * Schema of the contact sync payload table: one row per phonebook payload waiting to be posted,
 * held as JSON text.
 */
public class ContactSyncPayloadTable {

    /**
     * synccontacts deletes every row before it inserts, so the table holds at most one payload.
     */
    private static final String TABLE_NAME = "contactsyncpayload";

    private static final String DATABASE_CREATE = "create table "
            + TABLE_NAME
            + " (_id integer primary key autoincrement, "
            + "payload text "
            + ");";

    public static void onCreate(SQLiteDatabase database)
    {
        database.execSQL(DATABASE_CREATE);
    }

    /**
     * The version numbers are not read, so an upgrade from any version takes this same path.
     */
    public static void onUpgrade(SQLiteDatabase database, int oldVersion,
                                 int newVersion)
    {
        // Upgrading drops every row and recreates the table empty, with no migration.
        database.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        onCreate(database);
    }

}
