package com.welmeto.sigtrax.content;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

/**
 * Serves the trax, bearing and member tables through one content URI each. Every URI stands for a
 * whole table, and rows are picked only by the caller's selection.
 */
public class SigTraxProvider extends ContentProvider{

    private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        // The match codes are the TraxTable constants 1000 to 1002. A URI with an extra path
        // segment, such as a row id, matches nothing, so every method rejects it.
        uriMatcher.addURI(SigTraxContract.authority, "traxs", TraxTable.traxItems);
        uriMatcher.addURI(SigTraxContract.authority, SigTraxContract.BearingColumns.BEARINGS, TraxTable.traxBearings);
        uriMatcher.addURI(SigTraxContract.authority, SigTraxContract.MemberColumns.MEMBERS, TraxTable.teamMembers);

    }

    private DatabaseHelper dbHelper;
    private SQLiteDatabase database;

    /**
     * Opens the database on first use rather than in onCreate. It is synchronized so concurrent
     * callers share one handle, and the first call may run the helper's onCreate or onUpgrade.
     */
    private synchronized SQLiteDatabase getDatabase() {
        if (database==null)
            database = dbHelper.getWritableDatabase();
        return database;
    }

    @Override
    public boolean onCreate() {
        // The application context is kept because the helper holds on to it for the provider's
        // lifetime.
        dbHelper = new DatabaseHelper(getContext().getApplicationContext());
        // Assumes that any failures will be reported by a thrown exception.
        return dbHelper == null ? false : true;
    }

     // @param uri The URI to query. This will be the full URI sent by the client;
     // if the client is requesting a specific record, the URI will end in a record number
     // that the implementation should parse and add to a WHERE or HAVING clause, specifying
     // that _id value.
     // @param projection The list of columns to put into the cursor. If null all columns are
     // included.
     // @param selection A selection criteria to apply when filtering rows. If null then all
     // rows are included.
     // @param selectionArgs You may include ?s in selection, which will be replaced by
     // the values from selectionArgs, in order that they appear in the selection.
     // The values will be bound as Strings.
     // @param sortOrder How the rows in the cursor should be sorted.
     // If null then the provider is free to define the sort order.
     //
    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {

        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();

        String table;

        // Each operation resolves the URI to a table name the same way, but each accepts its own
        // set of URIs.
        switch (uriMatcher.match(uri)) {
            case  TraxTable.traxItems :
                table = TraxTable.TABLE_TRAX;
                break;
            case TraxTable.traxBearings:
                table = BearingTable.TABLE_BEARING;
                break;
            case TraxTable.teamMembers:
                table = MemberTable.TABLE_MEMBER;
                break;

            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);

        }

        // Selection, arguments and sort order reach SQLite unchanged. A null selection returns
        // every row of the table.
        qb.setTables(table);

        // do the query
        Cursor c = qb.query(
                getDatabase(),
                projection,
                selection,
                selectionArgs,
                null, // Don't group the rows
                null, // Don't filter by row groups
                sortOrder
        );
        // Tell the cursor to register itself to listen for URI changes
        // Notifications of changes to this URI will cause it to refresh its data.
        c.setNotificationUri(getContext().getContentResolver(), uri);

        return c;
    }

    @Override
    public String getType(Uri uri) {
        switch (uriMatcher.match(uri)) {
            case TraxTable.traxItems :
                return "vnd.android.cursor.dir/vnd.sigtrax.archives";
            case TraxTable.traxBearings:
                return "vnd.android.cursor.dir/vnd.sigtrax.bearings";
            case TraxTable.teamMembers:
                return "vnd.android.cursor.dir/vnd.sigtrax.traxteam.members";
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);

        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String table;
        switch (uriMatcher.match(uri)) {
            case TraxTable.traxItems :
                table = TraxTable.TABLE_TRAX;
                break;
            case TraxTable.traxBearings:
                table = BearingTable.TABLE_BEARING;
                break;
            case TraxTable.teamMembers:
                table = MemberTable.TABLE_MEMBER;
                break;

            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);

        }


        // replace overwrites a row whose _id conflicts instead of failing, so callers can upsert
        // by passing _id. It returns -1 on failure, and AUTOINCREMENT ids start at 1, so any value
        // above zero means success.
        long result = getDatabase().replace(table, null, values);
        if (result > 0) {
            Uri rowUri = ContentUris.withAppendedId(uri, result);
            // Observers are notified on the table URI, not on the row URI returned to the caller.
            getContext().getContentResolver().notifyChange(uri, null);

            return rowUri;
        }
        throw new SQLException("Failed to insert row into " + uri);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {

        String table;
        switch (uriMatcher.match(uri)) {
            case TraxTable.traxItems :
                table = TraxTable.TABLE_TRAX;
                break;
            case TraxTable.traxBearings:
                table = BearingTable.TABLE_BEARING;
                break;
            case TraxTable.teamMembers:
                table = MemberTable.TABLE_MEMBER;
                break;

            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);

        }
        // A null selection deletes every row in the table. The change is announced even when no
        // row matched.
        int num = getDatabase().delete(table,
                selection,
                selectionArgs);
        getContext().getContentResolver().notifyChange(uri, null);

        return num;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {

        String table;
        // Only trax and member rows can be updated; the bearings URI falls to the default and
        // throws.
        switch (uriMatcher.match(uri)) {
            case TraxTable.traxItems :
                table = TraxTable.TABLE_TRAX;
                break;
            case TraxTable.teamMembers:
                table = MemberTable.TABLE_MEMBER;
                break;

            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);

        }

        int num =  getDatabase().update(table,
                values,
                selection,
                selectionArgs);

        getContext().getContentResolver().notifyChange(uri, null);

        return num;
    }

    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        String table;
        // Only bearings may be bulk inserted.
        switch (uriMatcher.match(uri)) {

            case TraxTable.traxBearings:
                table = BearingTable.TABLE_BEARING;
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);

        }
        SQLiteDatabase db = getDatabase();
        int inserted = 0;
        try
        {
            // If endTransaction runs without setTransactionSuccessful, every row in the batch is
            // rolled back, so a failure on one row leaves none of them stored.
            db.beginTransaction();

            for (ContentValues value : values)
            {


                long id =  db.replace(table, null, value);
                if (id == -1) {

                    // This is caught below, so the caller gets no exception; the batch is rolled
                    // back instead.
                    throw new SQLException("Failed to insert row into " + uri);
                }
            }
            db.setTransactionSuccessful();
            inserted = values.length;

        }
        catch (SQLException e)
        {
            e.printStackTrace();
        }
        finally
        {
            db.endTransaction();
        }
        // The result is values.length when the batch committed and 0 when it was rolled back.
        // Observers are notified either way.
        getContext().getContentResolver().notifyChange(uri, null);
        return inserted;

    }

    /**
     * Removes one trax row only if its type is 'A', then removes every bearing whose trax_id
     * equals id, even if no trax row matched. The two deletes are separate calls and do not form
     * one transaction.
     */
    public static void deleteTraxById(Context context,  long id) {
        context.getContentResolver().delete(
                SigTraxContract.TraxColumns.contentUri,
                "type='A' AND _id=?",
                SigTraxContract.TraxColumns.idSelectionArgs(id));
        context.getContentResolver().delete(
                SigTraxContract.BearingColumns.contentUri,
                "trax_id=?",
                SigTraxContract.BearingColumns.idSelectionArgs(id));

    }

    /**
     * Concatenating with "" turns a null identifier into the text "null" for the trax delete,
     * while the team deletes receive the identifier as passed.
     */
    public static void deleteTraxByIdentifier(Context context, String identifier) {
        context.getContentResolver().delete(
                SigTraxContract.TraxColumns.contentUri,

                "identifier = ?",
                SigTraxContract.TraxColumns.stringSelectionArgs("" + identifier));

        // Bearings and members are matched by team identifier in traxteam, not by trax_id.
        deleteBearingsForTeam(context, identifier);
        deleteMembersForTeam(context, identifier);
    }

    public static void deleteBearingsForTeam(Context context, String identifier) {
        context.getContentResolver().delete(
                SigTraxContract.BearingColumns.contentUri,

                "traxteam=?",
               SigTraxContract.BearingColumns.stringSelectionArgs(identifier));


    }
    public static void deleteMembersForTeam(Context context, String identifier) {
        context.getContentResolver().delete(
                SigTraxContract.MemberColumns.contentUri,

                "traxteam=?",
                SigTraxContract.MemberColumns.stringSelectionArgs(identifier));


    }

}
