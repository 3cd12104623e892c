package com.welmeto.sigtrax.content;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.welmeto.sigtrax.classes.GeoMath;
import com.google.android.gms.maps.model.LatLng;

/**
 * One-shot migration from the old "fix" tables to the single Trax table and trax bearings table.
 */

public class FixMigration {

    /**
     * Moves the old fix entries and their bearings into the trax table and the new bearing table,
     * then drops the old tables.
     */
    public static final void migrateToVersion5(SQLiteDatabase db) {
        // Uses CREATE TABLE without IF NOT EXISTS, so these tables must not already exist in a
        // version 4 database.
        TraxTable.createTable(db); //Creating the correct tables in the Database.
        MemberTable.createTable(db); //Creating the correct Member table for storing members for future use.
        /*
        The old bearing table is copied into temporary holding and dropped, so the new bearing table
        can be created and filled with the converted entries later.
         */
        db.beginTransaction();
        // The old rows are parked under another name because the new bearing table reuses the name
        // bearing_table.
        String fixBearingTable="CREATE TABLE temp_bearing_table (_id INTEGER PRIMARY KEY AUTOINCREMENT, start_latitude FLOAT, " +
                "end_latitude FLOAT, start_longitude FLOAT, end_longitude FLOAT, bearing FLOAT, bearing_color INTEGER," +
                "declination FLOAT, datetime INTEGER, fix_id INTEGER NOT NULL, FOREIGN KEY (fix_id) REFERENCES fix_table (_id) );";
        db.execSQL(fixBearingTable);

        // The INSERT names no target columns, so this SELECT list must keep the exact column order
        // of temp_bearing_table. SQLite table names ignore case, so bearing_Table is the table
        // dropped below.
        fixBearingTable="INSERT INTO temp_bearing_table Select _id, start_latitude, end_latitude, start_longitude, end_longitude, bearing, " +
                "bearing_color, declination, datetime, fix_id FROM bearing_Table;";
        db.execSQL(fixBearingTable);

        // Must come before BearingTable.createTable, which would otherwise fail on the existing
        // name.
        fixBearingTable="DROP TABLE bearing_table";
        db.execSQL(fixBearingTable);

        db.setTransactionSuccessful();
        db.endTransaction();

        /*
        Now that we have the data, we can create the bearing table, and go back and fill in the bearings for the old
        fix entries, and add them to the trax table.
         */

        BearingTable.createTable(db);



        // Each fix row becomes one trax row of type 'A', and its bearings are copied across with
        // it.
        Cursor fixTableFetcher = db.rawQuery("SELECT * FROM fix_table" , null);

        if (fixTableFetcher != null ) {
            if  (fixTableFetcher.moveToFirst()) {
                do {
                    long fixId = fixTableFetcher.getLong(fixTableFetcher.getColumnIndex("_id"));
                    String fixDescription  = fixTableFetcher.getString(fixTableFetcher.getColumnIndex("description"));
                    long fixMillis  = fixTableFetcher.getLong(fixTableFetcher.getColumnIndex("date_time"));
                    int fixBearingCount = fixTableFetcher.getInt(fixTableFetcher.getColumnIndex("bearing_count"));
                    ContentValues fixAsTrax = new ContentValues();
                    fixAsTrax.put("description", fixDescription);
                    fixAsTrax.put("date_time", fixMillis);
                    fixAsTrax.put("bearing_count", fixBearingCount);
                    fixAsTrax.put("type", "A");
                    // The trax row gets a new _id, so its bearings are relinked through
                    // fixAsTraxID rather than the old fix_id.
                    long fixAsTraxID = db.insert(TraxTable.TABLE_TRAX, null, fixAsTrax);
                    Cursor fixBearings = db.rawQuery("Select * From temp_bearing_table WHERE fix_id = ?", new String[]{Long.toString(fixId)});
                    if (fixBearings != null) {
                        if (fixBearings.moveToFirst()) {
                            do {
                                double fromLat = fixBearings.getDouble(fixBearings.getColumnIndex("start_latitude"));

                                double toLat = fixBearings.getDouble(fixBearings.getColumnIndex("end_latitude"));

                                double fromLng = fixBearings.getDouble(fixBearings.getColumnIndex("start_longitude"));

                                double toLng = fixBearings.getDouble(fixBearings.getColumnIndex("end_longitude"));

                                double declination = fixBearings.getDouble(fixBearings.getColumnIndex("declination"));

                                long millis = fixBearings.getLong(fixBearings.getColumnIndex("datetime"));
                                LatLng fromPoint = new LatLng(fromLat, fromLng);
                                LatLng toPoint = new LatLng(toLat, toLng);
                                // The heading is recomputed as the initial bearing from the start
                                // point to the end point. The old bearing value, end point and
                                // bearing_color are not carried over.
                                double bearing = GeoMath.initialBearing(fromPoint, toPoint);

                                 /*
      Create a ContentValue of bearing records to re-insert from the old FixBearing table. In the table, they are linked to trax using the trax_id integer
      */

                                ContentValues bearingItemValues = new ContentValues();
                                bearingItemValues.put("latitude", fromLat);
                                bearingItemValues.put("longitude", fromLng);
                                bearingItemValues.put("heading", bearing);
                                bearingItemValues.put("declination", declination);
                                bearingItemValues.put("datetime", millis);
                                // identifier, creator_name and traxteam stay null for migrated
                                // bearings.
                                bearingItemValues.put("trax_id", fixAsTraxID);

                                db.insert(BearingTable.TABLE_BEARING, null, bearingItemValues);
                            }
                            while (fixBearings.moveToNext());  //Process the next bearing record.
                        }
                        // Closed for each fix so the cursors do not pile up across the outer loop.
                        fixBearings.close();
                    }
                } while (fixTableFetcher.moveToNext());  //Process the next fix record.
            }
            fixTableFetcher.close();
           /*
            We are done with everything except getting rid of the two tables that are no longer needed:
            temp_bearing_table and fix_table
             */
            db.beginTransaction();
            // Runs only after every fix and bearing has been copied, and only if the fix cursor
            // was non-null. Otherwise both old tables stay in place.
            String destroyTable="DROP TABLE temp_bearing_table";
            db.execSQL(destroyTable);

            destroyTable="DROP TABLE fix_table";
            db.execSQL(destroyTable);
            db.setTransactionSuccessful();
            db.endTransaction();
        }

    }
}
