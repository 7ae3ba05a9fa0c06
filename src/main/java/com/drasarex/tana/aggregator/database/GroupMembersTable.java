package com.drasarex.tana.aggregator.database;

import android.database.sqlite.SQLiteDatabase;

/**
 * Schema of the group members table; every column apart from _id is stored as text. The
 * member-name columns are the ones the provider's groups join matches messages against.
 */
public class GroupMembersTable {

    private static final String TABLE_NAME = "aggregate_user_groupmembers";

    /**
     * No foreign key ties groupname to the groups table. Deleting a group leaves its member rows
     * here, and no column is required.
     */
    private static final String DATABASE_CREATE = "create table "
            + TABLE_NAME
            + " (_id integer primary key autoincrement, "
            + "groupname text, "
            + "groupcolor text, "
            + "membername text, "
            + "othermembernames1 text, "
            + "othermembernames2 text, "
            + "othermembernames3 text, "
            + "othermembernames4 text "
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
