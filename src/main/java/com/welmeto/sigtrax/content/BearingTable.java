/*
 * Defines the bearing table's name, its column names and the SQL that creates it.
 * DatabaseHelper.onCreate calls createTable after TraxTable.createTable, and FixMigration calls it
 * only after the older bearing rows have been copied aside and their table dropped.
 */
package com.welmeto.sigtrax.content;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

public class BearingTable implements BaseColumns {
    public final static String TABLE_BEARING = "bearing_table";
    /**
     * Several column strings differ from their constant names. FixMigration writes the literal
     * strings "latitude", "heading" and "datetime", and SigTraxProvider selects on "traxteam=?"
     * and "trax_id=?", so renaming a column here means changing those strings too.
     */
    public final static String STARTING_LAT =  "latitude";
    public final static String STARTING_LNG =  "longitude";
    public final static String BEARING =  "heading";
    public final static String WAND_DECLINATION = "declination";
    public final static String MILLISECONDS = "datetime";
    public final static String IDENTIFIER = "identifier";
    public final static String MEMBER_NAME = "creator_name";
    public final static String TRAX_TEAM = "traxteam";

    public final static String TRAX_ID = "trax_id";

    static void createTable(SQLiteDatabase db) {

        // Every row must carry a trax_id, and the foreign key names trax_table's _id, so both
        // callers create trax_table before this table.
        String tableCreator = "CREATE TABLE " + TABLE_BEARING + " (" +
                BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                STARTING_LAT + " REAL, " +
                STARTING_LNG + " REAL, " +
                BEARING + " REAL, " +
                WAND_DECLINATION + " REAL, " +
                MILLISECONDS + " INTEGER, " +
                IDENTIFIER + " TEXT, " +
                MEMBER_NAME + " TEXT, " +
                TRAX_TEAM + " TEXT, " +

                TRAX_ID + " INTEGER NOT NULL, " +
                "FOREIGN KEY (" + TRAX_ID + ") REFERENCES " +
                TraxTable.TABLE_TRAX + " (" +
                BaseColumns._ID + ") );";
        db.execSQL(tableCreator);
    }

    static void upgradeTable(SQLiteDatabase db, int oldVersion, int newVersion, Context context) {

    }

}
