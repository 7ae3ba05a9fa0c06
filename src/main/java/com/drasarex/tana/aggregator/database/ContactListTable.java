/*
 * Defines the column names and the create statement of the contactlist table, in which every
 * column except the autoincrement _id is text. onCreate builds the table and onUpgrade drops and
 * rebuilds it. As a result, every version change empties the stored contact list, whatever the old
 * and new numbers are.
 */
package com.drasarex.tana.aggregator.database;

import android.database.sqlite.SQLiteDatabase;

public class ContactListTable {

    public static final String TABLE_CONTACTLIST = "contactlist";
    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_NAME = "name";
    public static final String COLUMN_PHONE = "phone";
    public static final String COLUMN_USERNAME = "username";
    public static final String COLUMN_GROUPNAMES = "groupnames";
    public static final String COLUMN_RAWPHONE = "rawphone";
    public static final String COLUMN_AVATAR = "avatar";
    public static final String COLUMN_STATUSMSG = "statusmsg";
    public static final String COLUMN_EMAIL = "email";


    /**
     * The statement lists groupnames first, so column order differs from the constants; read
     * columns by name.
     */
    private static final String DATABASE_CREATE = "create table "
            + TABLE_CONTACTLIST
            + " ("+ COLUMN_ID + " integer primary key autoincrement, "
            + COLUMN_GROUPNAMES + " text, "
            + COLUMN_NAME + " text, "
            + COLUMN_USERNAME + " text, "
            + COLUMN_PHONE + " text, "
            + COLUMN_RAWPHONE + " text, "
            + COLUMN_AVATAR + " text, "
            + COLUMN_EMAIL + " text, "
            + COLUMN_STATUSMSG + " text "
            + ");";

    public static void onCreate(SQLiteDatabase database)
    {
        database.execSQL(DATABASE_CREATE);
    }

    public static void onUpgrade(SQLiteDatabase database, int oldVersion,
                                 int newVersion)
    {
        // IF EXISTS keeps the drop from failing on a database that never had this table.
        database.execSQL("DROP TABLE IF EXISTS " + TABLE_CONTACTLIST);
        onCreate(database);
    }

}
