/*
 * Defines the column names and the create statement of the aggregatordetails table, a single wide
 * table whose columns cover messages, media, location, vcards, mail folders and bank-transfer
 * details. Other classes build queries from the COLUMN_ constants, such as the username and phone
 * clause in AggregatorTableValues. Every column except _id is declared text, so dates, flags,
 * coordinates and amounts are stored and compared as strings. An upgrade drops the table and
 * creates it again, so any version change empties it.
 */
package com.drasarex.tana.aggregator.database;

import android.database.sqlite.SQLiteDatabase;

public class AggregatorDetailsTable {

    public static final String TABLE_AGGREGATORDETAILS = "aggregatordetails";
    /**
     * Android cursor adapters expect a column named _id, which is why the key uses this name.
     */
    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_DATE = "date";
    /**
     * Stored as text, so ordering by this column compares strings: "999" sorts after "1000", and
     * millisecond values sort numerically only while they have the same number of digits.
     */
    public static final String COLUMN_DATEMILLI = "datemilli";
    public static final String COLUMN_TYPE = "type";
    public static final String COLUMN_TYPEEXTRA = "typeextra";
    public static final String COLUMN_THIRDPARTYID = "thirdpartyid";
    public static final String COLUMN_MSG = "msg";
    public static final String COLUMN_DIRECTION = "direction";
    public static final String COLUMN_MEDIA_REMOTEURL = "mediaremoteurl";
    public static final String COLUMN_MEDIA_LOCALURL = "medialocalurl";
    /**
     * The constant's name and the stored column name differ, so code must use the constant; no
     * column named mediaextension exists.
     */
    public static final String COLUMN_MEDIA_EXTENSION= "mediatype";
    public static final String COLUMN_MEDIA_SIZE = "mediasize";
    public static final String COLUMN_MEDIA_NAME = "medianame";
    public static final String COLUMN_READ = "read";
    public static final String COLUMN_LAT = "lat";
    public static final String COLUMN_LON = "lon";
    public static final String COLUMN_VCARD = "vcard";
    /**
     * Likewise stored as readdate rather than under a name matching the constant.
     */
    public static final String COLUMN_READDATEMILLIMARKED = "readdate";
    public static final String COLUMN_SUBJECT = "subject";
    public static final String COLUMN_ACCOUNT = "account";
    public static final String COLUMN_FOLDERNAME = "foldername";
    public static final String COLUMN_USERNAME = "username";
    public static final String COLUMN_PHONE = "phone";
    public static final String COLUMN_PACKETID = "packetid";
    public static final String COLUMN_THREADID = "threadid";
    public static final String COLUMN_CONTACTNAME = "contactname";
    public static final String COLUMN_STREET = "street";
    public static final String COLUMN_SUBURB = "suburb";
    public static final String COLUMN_CITY = "city";
    public static final String COLUMN_COUNTRY = "country";
    public static final String COLUMN_BANKCOUNTRY = "bankcountry";
    public static final String COLUMN_BANKBRANCH = "bankbranch";
    public static final String COLUMN_BANKBRANCHCODE = "bankbranchcode";
    public static final String COLUMN_BANKNAME = "bankname";
    public static final String COLUMN_BANKIBAN ="bankiban";
    public static final String COLUMN_BANKSWIFT ="bankswift";
    public static final String COLUMN_AMOUNT = "amount";
    public static final String COLUMN_BANKACCOUNTNAME = "bankaccountname";
    public static final String COLUMN_BANKACCOUNTNUMBER = "bankaccountnumber";
    public static final String COLUMN_RECIPREADSTATUS = "recipreadstatus";
    public static final String COLUMN_RECIPDELIVERYSTATUS ="recipdeliverystatus";
    public static final String COLUMN_SERVERRESPONSE ="serverresponse";
    public static final String COLUMN_DELIVERYSTATUS ="deliverystatus";

    /**
     * Columns appear here in a different order from the constants, for example medianame after
     * account, so reads should look columns up by name, not by index.
     */
    private static final String DATABASE_CREATE = "create table "
            + TABLE_AGGREGATORDETAILS
            + " ("+ COLUMN_ID + " integer primary key autoincrement, "
            + COLUMN_DATE + " text, "
            + COLUMN_DATEMILLI + " text, "
            + COLUMN_TYPE + " text, "
            + COLUMN_TYPEEXTRA + " text, "
            + COLUMN_THIRDPARTYID + " text, "
            + COLUMN_MSG + " text, "
            + COLUMN_DIRECTION + " text, "
            + COLUMN_MEDIA_REMOTEURL + " text, "
            + COLUMN_MEDIA_LOCALURL + " text, "
            + COLUMN_MEDIA_EXTENSION + " text, "
            + COLUMN_MEDIA_SIZE + " text, "
            + COLUMN_READ + " text, "
            + COLUMN_LAT + " text, "
            + COLUMN_LON + " text, "
            + COLUMN_VCARD + " text, "
            + COLUMN_READDATEMILLIMARKED + " text, "
            + COLUMN_SUBJECT + " text, "
            + COLUMN_ACCOUNT + " text, "
            + COLUMN_MEDIA_NAME + " text, "
            + COLUMN_FOLDERNAME + " text, "
            + COLUMN_USERNAME + " text, "
            + COLUMN_PHONE + " text, "
            + COLUMN_PACKETID + " text, "
            + COLUMN_THREADID + " text, "
            + COLUMN_CONTACTNAME + " text, "
            + COLUMN_STREET + " text, "
            + COLUMN_SUBURB + " text, "
            + COLUMN_CITY + " text, "
            + COLUMN_COUNTRY + " text, "
            + COLUMN_BANKCOUNTRY + " text, "
            + COLUMN_BANKBRANCH + " text, "
            + COLUMN_BANKBRANCHCODE + " text, "
            + COLUMN_BANKNAME + " text, "
            + COLUMN_BANKIBAN + " text, "
            + COLUMN_BANKSWIFT + " text, "
            + COLUMN_AMOUNT + " text, "
            + COLUMN_BANKACCOUNTNAME + " text, "
            + COLUMN_BANKACCOUNTNUMBER + " text, "
            + COLUMN_RECIPREADSTATUS + " text, "
            + COLUMN_RECIPDELIVERYSTATUS + " text, "
            + COLUMN_SERVERRESPONSE + " text, "
            + COLUMN_DELIVERYSTATUS + " text "
            + ");";

    public static void onCreate(SQLiteDatabase database)
    {
        // Fails if the table already exists, so this runs only on a fresh database or after the
        // drop in onUpgrade.
        database.execSQL(DATABASE_CREATE);
    }

    public static void onUpgrade(SQLiteDatabase database, int oldVersion,
                                 int newVersion)
    {
        // Ignores oldVersion and newVersion, so every stored row is lost; IF EXISTS lets this run
        // even when the table was never created.
        database.execSQL("DROP TABLE IF EXISTS " + TABLE_AGGREGATORDETAILS);
        onCreate(database);
    }

}
