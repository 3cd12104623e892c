/*
 * Exercises the content provider through the app's ContentResolver on Robolectric's database,
 * covering plain insert, query, update, delete and bulk insert on the trax, bearing and member
 * tables. It also checks the static delete helpers on SigTraxProvider, the URIs and operations the
 * provider refuses, and the DatabaseHelper upgrade of a hand-built version-4 database. insertTrax
 * and bearing build the rows the tests store, and count wraps a query and closes its cursor.
 * Robolectric gives each test a fresh application, so every test starts from empty tables and a
 * count of 0 means nothing was left behind.
 */
package com.welmeto.sigtrax.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SigTraxProviderTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = context.getContentResolver();

    /**
     * Stores one trax row with a fixed milliseconds value, bearing count and member name, and
     * returns its id. The id is parsed from the last path segment of the URI that insert returns,
     * so a null or non-numeric URI fails the test here.
     */
    private long insertTrax(String type, String description, String identifier) {
        ContentValues values = new ContentValues();
        values.put(TraxTable.TRAX_TYPE, type);
        values.put(TraxTable.DESCRIPTION, description);
        values.put(TraxTable.MILLISECONDS, 1000L);
        values.put(TraxTable.BEARING_COUNT, 2);
        values.put(TraxTable.IDENTIFIER, identifier);
        values.put(TraxTable.MEMBER_NAME, "alice");
        Uri uri = resolver.insert(SigTraxContract.TraxColumns.contentUri, values);
        return Long.parseLong(uri.getLastPathSegment());
    }

    /**
     * Builds a bearing row for traxId without inserting it. team may be null for rows that belong
     * to no team, and heading is the only value that changes between calls.
     */
    private ContentValues bearing(long traxId, String team, double heading) {
        ContentValues values = new ContentValues();
        values.put(BearingTable.STARTING_LAT, 45.0);
        values.put(BearingTable.STARTING_LNG, -75.0);
        values.put(BearingTable.BEARING, heading);
        values.put(BearingTable.WAND_DECLINATION, -13.0);
        values.put(BearingTable.MILLISECONDS, 2000L);
        values.put(BearingTable.TRAX_TEAM, team);
        values.put(BearingTable.TRAX_ID, traxId);
        return values;
    }

    /**
     * An empty args array is passed as null selection arguments, so count(uri, null) counts every
     * row of the table.
     */
    private int count(Uri uri, String selection, String... args) {
        try (Cursor c = resolver.query(uri, null, selection, args.length == 0 ? null : args, null)) {
            return c.getCount();
        }
    }

    @Test
    public void tablesAnswerInsertQueryUpdateDeleteAndBulkInsert() {
        long id = insertTrax("A", "First", "trax-1");
        // Reads the row back by id with the full projection, to check that the inserted values
        // survived the round trip.
        try (Cursor c = resolver.query(SigTraxContract.TraxColumns.contentUri,
                SigTraxContract.TraxColumns.fullProjection, "_id=?",
                SigTraxContract.TraxColumns.idSelectionArgs(id), null)) {
            assertTrue(c.moveToFirst());
            assertEquals("First", c.getString(c.getColumnIndexOrThrow(TraxTable.DESCRIPTION)));
            assertEquals(2, c.getInt(c.getColumnIndexOrThrow(TraxTable.BEARING_COUNT)));
            assertEquals("alice", c.getString(c.getColumnIndexOrThrow(TraxTable.MEMBER_NAME)));
        }

        ContentValues rename = new ContentValues();
        rename.put(TraxTable.DESCRIPTION, "Renamed");
        // The update must report exactly one changed row, and the count that follows confirms the
        // new description is stored.
        assertEquals(1, resolver.update(SigTraxContract.TraxColumns.contentUri, rename, "_id=?",
                SigTraxContract.TraxColumns.idSelectionArgs(id)));
        assertEquals(1, count(SigTraxContract.TraxColumns.contentUri, "description=?", "Renamed"));

        int inserted = resolver.bulkInsert(SigTraxContract.BearingColumns.contentUri,
                new ContentValues[] {bearing(id, null, 10), bearing(id, null, 20)});
        assertEquals(2, inserted);
        assertEquals(2, count(SigTraxContract.BearingColumns.contentUri, "trax_id=?", Long.toString(id)));
        // a row that cannot be stored rolls the whole batch back, and the count says so
        ContentValues bad = bearing(id, null, 30);
        // This key names no column of the bearing table, so the row cannot be stored.
        bad.put("no_such_column", 1);
        assertEquals(0, resolver.bulkInsert(SigTraxContract.BearingColumns.contentUri,
                new ContentValues[] {bearing(id, null, 40), bad}));
        // Still only the two rows of the first batch, so the good row at heading 40 was not kept
        // either.
        assertEquals(2, count(SigTraxContract.BearingColumns.contentUri, "trax_id=?", Long.toString(id)));

        ContentValues member = new ContentValues();
        member.put(MemberTable.NAME, "bob");
        member.put(MemberTable.TRAX_TEAM, "team-1");
        resolver.insert(SigTraxContract.MemberColumns.contentUri, member);
        // Deleting by name removes the one member row, which leaves the member table empty.
        assertEquals(1, resolver.delete(SigTraxContract.MemberColumns.contentUri, "name=?",
                new String[] {"bob"}));
        assertEquals(0, count(SigTraxContract.MemberColumns.contentUri, null));
    }

    @Test
    public void deleteTraxByIdKeepsTeamsAndDeleteByIdentifierTakesTeamRows() {
        // One row of type "A" and one of type "T", each with one bearing at heading 10 and 20, and
        // bob joins team-1 as a member.
        long archive = insertTrax("A", "Archive", "a-1");
        long team = insertTrax("T", "Team", "team-1");
        resolver.bulkInsert(SigTraxContract.BearingColumns.contentUri,
                new ContentValues[] {bearing(archive, null, 10), bearing(team, "team-1", 20)});
        ContentValues member = new ContentValues();
        member.put(MemberTable.NAME, "bob");
        member.put(MemberTable.TRAX_TEAM, "team-1");
        resolver.insert(SigTraxContract.MemberColumns.contentUri, member);

        // Deleting by id removes the "A" row but keeps the "T" row, as the two counts by id show.
        SigTraxProvider.deleteTraxById(context, archive);
        SigTraxProvider.deleteTraxById(context, team);
        assertEquals(0, count(SigTraxContract.TraxColumns.contentUri, "_id=?", Long.toString(archive)));
        assertEquals(1, count(SigTraxContract.TraxColumns.contentUri, "_id=?", Long.toString(team)));

        // Deleting by identifier takes the team trax together with its bearing and member rows.
        // Afterwards all three tables are empty, so the bearing of the deleted "A" row is gone by
        // now as well.
        SigTraxProvider.deleteTraxByIdentifier(context, "team-1");
        assertEquals(0, count(SigTraxContract.TraxColumns.contentUri, null));
        assertEquals(0, count(SigTraxContract.BearingColumns.contentUri, null));
        assertEquals(0, count(SigTraxContract.MemberColumns.contentUri, null));
    }

    @Test
    public void unknownUrisAndBearingUpdatesAreRefused() {
        // Both a trax URI with an appended id and a path the provider does not know must make
        // query throw IllegalArgumentException. fail runs only when no exception came.
        Uri[] refused = {
                Uri.withAppendedPath(SigTraxContract.TraxColumns.contentUri, "1"),
                SigTraxContract.baseUri.buildUpon().appendPath("fixes").build()};
        for (Uri uri : refused) {
            try {
                resolver.query(uri, null, null, null, null);
                fail("query " + uri);
            } catch (IllegalArgumentException expected) {
            }
        }
        try {
            // Bearings are refused for update, whatever the values and the selection.
            resolver.update(SigTraxContract.BearingColumns.contentUri, bearing(1, null, 1), null, null);
            fail("bearing update");
        } catch (IllegalArgumentException expected) {
        }
        try {
            // Bulk insert is refused on the trax table even for an empty array, so the refusal
            // does not depend on any row.
            resolver.bulkInsert(SigTraxContract.TraxColumns.contentUri, new ContentValues[0]);
            fail("trax bulk insert");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void versionFourDatabaseBecomesArchivesWithRecomputedHeadings() {
        // Writes the version-4 layout straight into sigtrax.db, the file the DatabaseHelper below
        // opens. Setting the version to 4 is what makes the helper upgrade the file rather than
        // create a new one.
        SQLiteDatabase old = context.openOrCreateDatabase("sigtrax.db", Context.MODE_PRIVATE, null);
        old.execSQL("CREATE TABLE fix_table (_id INTEGER PRIMARY KEY AUTOINCREMENT, description TEXT,"
                + " date_time INTEGER, bearing_count INTEGER)");
        old.execSQL("CREATE TABLE bearing_table (_id INTEGER PRIMARY KEY AUTOINCREMENT, start_latitude FLOAT,"
                + " end_latitude FLOAT, start_longitude FLOAT, end_longitude FLOAT, bearing FLOAT,"
                + " bearing_color INTEGER, declination FLOAT, datetime INTEGER, fix_id INTEGER NOT NULL)");
        old.execSQL("INSERT INTO fix_table VALUES (7, 'Old fix', 1234, 2)");
        // Due east along the equator, then due north.
        old.execSQL("INSERT INTO bearing_table VALUES (1, 0, 0, 10, 11, 999, 1, -5, 111, 7)");
        old.execSQL("INSERT INTO bearing_table VALUES (2, 0, 1, 10, 10, 999, 1, -5, 222, 7)");
        old.setVersion(4);
        old.close();

        // Opening the database through the helper runs the upgrade. The fix_table row becomes a
        // single trax row of type "A" that keeps its description and date_time.
        SQLiteDatabase db = new DatabaseHelper(context).getWritableDatabase();
        try (Cursor trax = db.rawQuery("SELECT _id, type, description, date_time FROM trax_table", null)) {
            assertEquals(1, trax.getCount());
            trax.moveToFirst();
            assertEquals("A", trax.getString(1));
            assertEquals("Old fix", trax.getString(2));
            assertEquals(1234, trax.getLong(3));
            // Bearings are matched by the new trax id rather than the old fix_id 7. They are
            // ordered by datetime, so row 1 (111) is read before row 2 (222).
            try (Cursor bearings = db.rawQuery("SELECT heading, datetime, declination FROM bearing_table"
                    + " WHERE trax_id=? ORDER BY datetime", new String[] {trax.getString(0)})) {
                assertEquals(2, bearings.getCount());
                bearings.moveToFirst();
                // Expect 90 for the eastward row and 0 for the northward one, each within 0.01.
                // The declination of -5 is carried over unchanged.
                assertEquals(90.0, bearings.getDouble(0), 0.01);
                assertEquals(-5.0, bearings.getDouble(2), 0.001);
                bearings.moveToNext();
                assertEquals(0.0, bearings.getDouble(0), 0.01);
            }
        }
        // Neither fix_table nor temp_bearing_table may remain once the upgrade is done.
        try (Cursor tables = db.rawQuery("SELECT name FROM sqlite_master WHERE name IN"
                + " ('fix_table', 'temp_bearing_table')", null)) {
            assertEquals(0, tables.getCount());
        }
        db.close();
    }
}
