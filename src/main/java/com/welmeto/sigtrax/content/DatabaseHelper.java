package com.welmeto.sigtrax.content;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper {
    private static final String DB_NAME = "sigtrax.db";
    // Increase this when changes are made to the database schema.
    private static final int DB_VERSION = 5;


    // Also keep a reference to the application Context so we can access resources.
    private final Context context;

    public DatabaseHelper(Context context) {
        // onUpgrade runs only when the stored version is below 5.
        super(context, DB_NAME, null, DB_VERSION);
        // Save the context for later.
        this.context = context;
    }



    /**
     * This method is called automatically the first time someone asks for the
     * database. It creates the necessary tables.
     */
    @Override
    public void onCreate(SQLiteDatabase db)
    {
        TraxTable.createTable(db);
        BearingTable.createTable(db);
        MemberTable.createTable(db);


    }


    /**
     * An upgrade from version 4 runs the fix migration instead of the per-table hooks. Every other
     * old version goes to the hooks, which are empty, so the schema is left unchanged.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        /*
        Version 4 databases are migrated from the old Fix Table and Fix Bearings Tables to a single Trax Table and a Trax Bearing Table.
         */
        if (oldVersion == 4) {
              FixMigration.migrateToVersion5(db);
        }

        else {
            TraxTable.upgradeTable(db,  oldVersion,  newVersion, context);
            BearingTable.upgradeTable(db,  oldVersion,  newVersion, context);
            MemberTable.upgradeTable(db,  oldVersion,  newVersion, context);

        }



    }
}
