/*
 * Holds the trax table's name, columns and creation SQL. It also holds the match codes that
 * SigTraxProvider registers with its UriMatcher for the three content paths.
 */
package com.welmeto.sigtrax.content;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

public class TraxTable implements BaseColumns {

    public final static String TABLE_TRAX = "trax_table";
    /**
     * FixMigration stores "A" here for each converted entry, and SigTraxProvider.deleteTraxById
     * removes a row only when its type is 'A'.
     */
    public final static String TRAX_TYPE = "type";
    public final static String MILLISECONDS = "date_time";
    public final static String DESCRIPTION = "description";
    public final static String BEARING_COUNT =  "bearing_count";
    public final static String IDENTIFIER = "identifier";
    public final static String MEMBER_NAME = "creator_name";
    /**
     * These codes must stay distinct, because the provider's query, insert and delete switch on
     * them to choose trax_table, bearing_table or member_table.
     */
    public final static int traxItems  = 1000;
    public final static int traxBearings  = 1001;
    public final static int teamMembers  = 1002;


    static void createTable(SQLiteDatabase db) {

        String tableCreator = "CREATE TABLE " + TABLE_TRAX + " (" +
                BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                TRAX_TYPE + " TEXT, " +
                MILLISECONDS + " INTEGER,  " +

                BEARING_COUNT + " INTEGER, " +
                DESCRIPTION + " TEXT,  " +

                IDENTIFIER + " TEXT, "  +
                MEMBER_NAME + " TEXT "+ " );";
          db.execSQL(tableCreator);
    }




    static void upgradeTable(SQLiteDatabase db, int oldVersion, int newVersion, Context context) {

    }
}
