/*
 * Opens the TanaMeAggregator SQLite database and hands table creation and upgrades to the table
 * classes, one after another in a fixed order. SQLiteOpenHelper calls onCreate when the database
 * file is first created and onUpgrade when the stored version is lower than DATABASE_VERSION.
 */
package com.drasarex.tana.aggregator.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class AggregatorDatabaseHelper extends SQLiteOpenHelper{

    private static final String DATABASE_NAME = "TanaMeAggregator";
    /**
     * Raising this number makes the next open run onUpgrade for every table listed below.
     */
    private static final int DATABASE_VERSION = 45;
    private Context mContext;

    public AggregatorDatabaseHelper(Context context){
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.mContext = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db){
        AggregatorDetailsTable.onCreate(db);
        ContactListTable.onCreate(db);
        ContactSyncPayloadTable.onCreate(db);
        GroupsTable.onCreate(db);
        GroupMembersTable.onCreate(db);
        HashTagsTable.onCreate(db);
        GCMTokensTable.onCreate(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        // Each table class decides what an upgrade does; AggregatorDetailsTable and
        // ContactListTable drop and recreate their tables.
        AggregatorDetailsTable.onUpgrade(db, oldVersion, newVersion);
        ContactListTable.onUpgrade(db, oldVersion, newVersion);
        ContactSyncPayloadTable.onUpgrade(db, oldVersion, newVersion);
        GroupsTable.onUpgrade(db, oldVersion, newVersion);
        GroupMembersTable.onUpgrade(db, oldVersion, newVersion);
        HashTagsTable.onUpgrade(db, oldVersion, newVersion);
        GCMTokensTable.onUpgrade(db, oldVersion, newVersion);
    }

}
