/*
 * Holds the member table's name, its _id and four text columns, and the statement that creates it.
 * DatabaseHelper and FixMigration both call createTable.
 */
package com.welmeto.sigtrax.content;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

public class MemberTable implements BaseColumns {

    public final static String TABLE_MEMBER =  "member_table";
    public final static String IDENTIFIER = "identifier";
    public final static String NAME =  "name";
    public final static String STATUS =  "status";

    /**
     * The bearing table uses the same "traxteam" column text, so SigTraxProvider deletes a team's
     * members and its bearings with the same "traxteam=?" selection.
     */
    public final static String TRAX_TEAM = "traxteam";


    static void createTable(SQLiteDatabase db) {

        String tableCreator = "CREATE TABLE " + TABLE_MEMBER  + " (" +
                BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                IDENTIFIER + " TEXT, " +
                NAME + " TEXT, " +
                STATUS +" TEXT, " +
                TRAX_TEAM + " TEXT " + " );";
          db.execSQL(tableCreator);
    }




    static void upgradeTable(SQLiteDatabase db, int oldVersion, int newVersion, Context context) {

    }
}
