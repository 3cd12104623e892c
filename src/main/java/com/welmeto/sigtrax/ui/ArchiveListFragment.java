/*
 * Shows the archived records (rows of type 'A') in a list grouped under one header per calendar
 * day, and runs the recall, share, rename, delete and team-session actions on them. onCreate
 * builds an ArchiveCursorAdapter wrapped in an ArchiveHeaderAdapter, and onActivityCreated starts
 * a CursorLoader whose result reaches populateAdapter through onLoadFinished. populateAdapter
 * computes the day headers before handing the cursor over. Tapping a row records it in
 * selectedPosition for highlighting, then opens either the action sheet or, when editMode is on,
 * the rename/delete dialog. A long press shares the record directly. Dialog fields hold the open
 * dialogs so that their own button listeners can cancel them.
 */
package com.welmeto.sigtrax.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListFragment;
import android.app.LoaderManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.InputType;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.welmeto.sigtrax.R;
import com.welmeto.sigtrax.classes.KmlExporter;
import com.welmeto.sigtrax.classes.NavigationPoint;
import com.welmeto.sigtrax.classes.TraxTeamApi;
import com.welmeto.sigtrax.content.SigTraxContract.BearingColumns;
import com.welmeto.sigtrax.content.SigTraxContract.TraxColumns;
import com.welmeto.sigtrax.content.SigTraxProvider;
import com.welmeto.sigtrax.settings.SettingsActivity;
import com.welmeto.sigtrax.util.AppUtils;
import com.welmeto.sigtrax.util.Keychain;
import com.welmeto.sigtrax.widgets.ArchiveHeaderAdapter;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Implements the raw LoaderCallbacks type, so onLoadFinished and onLoaderReset take untyped Loader
 * and Object parameters and cast the data to Cursor themselves.
 */
public class ArchiveListFragment extends ListFragment implements LoaderManager.LoaderCallbacks {

    /**
     * The fragment's main list, set in onCreateView; click handlers use it to map a tapped view to
     * its list position and to force a redraw.
     */
    private ListView listView;
    private MenuItem editItem;
    /**
     * The action sheet built by showArchiveDialog; its button listeners read this field when
     * clicked, so it must be assigned before the sheet is shown.
     */
    private AlertDialog dialog;
	/**
	 * Set in onCreate to the host activity and used for dialogs, adapters and resources; it is
	 * null until onCreate has run.
	 */
	private Context context;
    /**
     * The session picker from showTraxteamSelectDialog, kept so a list item click can close it.
     */
    private AlertDialog traxteamDialog;
    /**
     * The adapter actually given to the list; it wraps cursorAdapter and adds day header rows, so
     * list positions differ from cursor positions once headers exist.
     */
    private ArchiveHeaderAdapter archiveAdapter;
    private ArchiveCursorAdapter cursorAdapter;

    /**
     * Cursor position of the last tapped row, or -1 for none; getView compares it with each
     * position it is asked for, to paint the highlight.
     */
    private int selectedPosition = -1;

    //	Edit mode flag to prevent inadvertent deletion of data
    private boolean editMode = false;

    /**
     * Binds one archive row per cursor row; it starts with no cursor, and populateAdapter later
     * supplies one through changeCursor.
     */
    private class ArchiveCursorAdapter extends CursorAdapter {

        public ArchiveCursorAdapter(Context context) {
            // The false argument turns off auto-requery, so the adapter only sees new data when a
            // new cursor is swapped in.
            super(context, null, false);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            Resources r = ArchiveListFragment.this.getActivity().getResources();

            // Get the Archive attributes
            long trax_id = cursor.getLong(cursor.getColumnIndex("_id"));
            String description = cursor.getString(cursor.getColumnIndex("description"));
            long inputTime = cursor.getLong(cursor.getColumnIndex("date_time"));
            int bearingCount = cursor.getInt(cursor.getColumnIndex("bearing_count"));

            // Only the time of day is shown on the row, because the date appears in the day header
            // above it.
            String date = DateUtils.formatDateTime(context, inputTime, DateUtils.FORMAT_SHOW_TIME);

            String count = ArchiveListFragment.this.formatBearingCount(bearingCount);

            TextView textBlockTime = (TextView)view.findViewById(R.id.block_time);
            TextView textBlockTitle = (TextView)view.findViewById(R.id.block_title);
            TextView textBlockSubtitle = (TextView)view.findViewById(R.id.block_subtitle);
            // Listeners go on the middle container rather than on the whole row, and are set again
            // on every bind because row views are recycled; the record id is carried in the tag
            // and read back by both listeners.
            View touchView = view.findViewById(R.id.list_item_middle_container);
            touchView.setTag(trax_id);
            touchView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onArchiveItemClick(v);
                }
            });
            touchView.setOnLongClickListener(ArchiveListFragment.this.itemLongClickListener);

            textBlockTitle.setTextColor(r.getColorStateList(R.color.body_text_crosspoint));
            textBlockTime.setText(date);
            textBlockTitle.setText(description);
            textBlockSubtitle.setText(count);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // super.getView creates or recycles the row and binds it; the background is then set
            // both ways, because a recycled view may still carry the highlight from another row.
            View rowView = super.getView(position, convertView, parent);
            if (position == selectedPosition) {
                rowView.setBackgroundDrawable(ContextCompat.getDrawable(context,R.drawable.selection_light_blue));
            } else {
                rowView.setBackgroundColor(Color.TRANSPARENT);
            }
            return rowView;
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            // Inflating with the parent but without attaching gives the row the parent's layout
            // params; CursorAdapter attaches it itself.
            return ArchiveListFragment.this.getActivity().getLayoutInflater().inflate(R.layout.archive_list_item, parent, false);
        }
    }

    // Archive details long click listener
    View.OnLongClickListener itemLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            //	highlight the row
            listView.invalidateViews();
            //	retrieve the ID from the tag and share the data
            long trax_id = ((Long)v.getTag()).longValue();
            // The record id comes back from the tag that bindView set on this container, as a
            // boxed Long.
            new KmlExporter().shareArchive(ArchiveListFragment.this.getActivity(), trax_id);
            // Returning true consumes the long press, so the ordinary click listener on the same
            // view does not fire afterwards.
            return true;
        }
    };

    /**
     * Builds the row subtitle, for example 1 gives "1 " followed by the singular string and 3
     * gives "3 " followed by the plural string; zero also takes the plural.
     */
    private String formatBearingCount(int count) {
        Resources r = ArchiveListFragment.this.getActivity().getResources();
        String result = Integer.toString(count) + " ";
        String label = count == 1 ? r.getString(R.string.bearing) : r.getString(R.string.bearings);
        result += label;
        return result;
    }

    /**
     * Builds and shows a bottom-anchored sheet with four actions for one record; each action
     * either leaves the activity or opens a follow-up dialog, and then cancels this sheet.
     */
    private void showArchiveDialog(long trax_id) {
        // Load the dialog view
        View layout = getActivity().getLayoutInflater().inflate(R.layout.archive_selection, null, false);
        // The query has no selection, so n counts records of every type, not only archives; it is
        // used only to enable or disable the add button.
        Cursor cursor = getActivity().getContentResolver().query(
                TraxColumns.contentUri, TraxColumns.idOnlyProjection,
                null, null, null);
        // Determine how many trax records exist
        int n = 0;
        if (cursor != null) n = cursor.getCount();
        cursor.close();

        // Show selected archive
        final long archive_id = trax_id;
        Button btnRecall = (Button)layout.findViewById(R.id.recallButton);
        btnRecall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The recall request goes out as a local broadcast: the action "show_archive",
                // with a Bundle under "extra_parms" holding the id under "record_id"; a receiver
                // must use exactly these keys.
                Bundle parms = new Bundle();
                parms.putLong("record_id", archive_id);
                Intent intent = new Intent("show_archive");
                intent.putExtra("extra_parms", parms);
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                dialog.cancel();
                // The archive screen is finished after the broadcast, and
                // overridePendingTransition(0, 0) suppresses the exit animation.
                ArchiveListFragment.this.getActivity().finish();
                ArchiveListFragment.this.getActivity().overridePendingTransition(0, 0);
            }
        });

        // Add selected archive to active TraxTeam
        Button btnAdd = (Button)layout.findViewById(R.id.addToButton);
        // Disable the button if there are no records, the user is not in an IAB or not registered
        if (n == 0 || Keychain.getIabTtCount() == 0 || Keychain.getUsername().isEmpty())
            btnAdd.setEnabled(false);
        btnAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Select the target TraxTeam session
                ArchiveListFragment.this.showTraxteamSelectDialog(archive_id);
                // The picker opened just above is a separate dialog stored in traxteamDialog, so
                // cancelling this sheet afterwards does not close it.
                dialog.cancel();
            }
        });

        // Create TraxTeam from selected archive
        Button btnCreate = (Button)layout.findViewById(R.id.createButton);
        // Disable the button if user is not in an IAB or not registered
        if (Keychain.getIabTtCount() == 0 || Keychain.getUsername().isEmpty())
            btnCreate.setEnabled(false);
        btnCreate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Name the new TraxTeam session
                ArchiveListFragment.this.showCreateTraxteamDialog(archive_id);
                // The naming dialog is created as its own local dialog, so cancelling the sheet
                // leaves it open.
                dialog.cancel();
            }
        });

        // Share selected archive
        Button btnShare = (Button)layout.findViewById(R.id.shareButton);
        // Disable the button if sharing is not enabled
        if (!Keychain.getIabStFlag())
            btnShare.setEnabled(false);
        btnShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sharing is delegated to KmlExporter, with the activity as context and the
                // selected record id.
                new KmlExporter().shareArchive(ArchiveListFragment.this.getActivity(), archive_id);
                dialog.cancel();
            }
        });

        // Create the dialog
        AlertDialog.Builder dlgAlert = new AlertDialog.Builder(context);
        // The title is empty, so only the custom layout and the cancel button appear.
        dlgAlert.setTitle("").
                setView(layout).
                setCancelable(true).
                setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        // Assigned to the field before show; every button listener above cancels the dialog
        // through this field at click time.
        dialog = dlgAlert.create();
        // The window exists once create has run; bottom gravity makes the dialog sit at the screen
        // bottom as an action sheet.
        dialog.getWindow().setGravity(Gravity.BOTTOM);
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    // Determine whether this is a recall or a delete
    private void onArchiveItemClick(View v) {
        // The tapped view's list position counts header rows too, so the header adapter converts
        // it to a cursor position before it is stored for getView to compare.
        selectedPosition = archiveAdapter.getCursorPosition(
                listView.getPositionForView(v));
        // Redraws all visible rows so getView moves the highlight to the new selection at once.
        listView.invalidateViews();
        long trax_id = ((Long)v.getTag()).longValue();
        // The description is re-read from the provider by _id instead of from the list cursor; the
        // dialogs below use it as their title and as the rename default.
        Cursor cursor = getActivity().getContentResolver().query(
                TraxColumns.contentUri, TraxColumns.fullProjection,
                "_id=?", TraxColumns.idSelectionArgs(trax_id), null);
        cursor.moveToFirst();
        final String description = cursor.getString(cursor.getColumnIndex("description"));
        cursor.close();
        final long archive_id = trax_id;
        // editMode, toggled from the options menu, decides between the non-destructive action
        // sheet and the rename/delete dialog.
        if (editMode == false) {
            // If not in edit mode, display recall/share options
            showArchiveDialog(archive_id);
        } else {
            //	this section provides access to two actions
            //  rename or delete the archive selected
            //
            AlertDialog.Builder dlgAlert = new AlertDialog.Builder(context).
                    setTitle(description).
                    setCancelable(true);
            // add a rename button to the alert dialog box
            dlgAlert.setPositiveButton(getString(R.string.rename), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface imdialog, int id) {
                    // open the dialog to rename the selected archive
                    final EditText dialogText = new EditText(context);
                    dialogText.setText(description);
                    dialogText.setHint(ArchiveListFragment.this.getString(R.string.archive_description_hint));
                    dialogText.setRawInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
                    dialogText.setMaxWidth(100);
                    dialogText.setMaxLines(1);
                    AlertDialog.Builder builderRename = new AlertDialog.Builder(context);
                    builderRename.setTitle(getString(R.string.edit_description));
                    builderRename.setCancelable(true);
                    builderRename.setView(dialogText);
                    builderRename.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // The update runs only when the text changed; for example leaving
                            // "North Ridge" untouched writes nothing.
                            if (dialogText.getText().toString().compareTo(description)!=0) {
                                ContentValues values = new ContentValues();
                                values.put("description", dialogText.getText().toString());
                                // Only the row with the selected _id is updated; invalidate then
                                // just redraws the list with the data the adapter already holds.
                                getActivity().getContentResolver().update(
                                        TraxColumns.contentUri, values,
                                        "_id=?", TraxColumns.idSelectionArgs(archive_id));
                                listView.invalidate();
                            }
                            //	close this edit description dialog
                            dialog.cancel();
                        }
                    });
                    builderRename.show();
                }
            });

            // add a delete button to the alert dialog box
            dlgAlert.setNegativeButton(getString(R.string.delete), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface imdialog, int id) {
                    // open a confirmation dialog box
                    AlertDialog.Builder builderDelete = new AlertDialog.Builder(context);
                    builderDelete.setTitle(getString(R.string.confirm_delete_title));
                    builderDelete.setMessage(getString(R.string.confirm_delete_text));
                    builderDelete.setCancelable(true);
                    builderDelete.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            //	no means don't do anything and close this confirmation dialog
                            dialog.cancel();
                        }
                    });
                    builderDelete.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            //	delete the selected archive
                            SigTraxProvider.deleteTraxById(context, archive_id);
                            //	redraw the list and remove the deleted archive
                            listView.invalidate();
                            //	close this confirmation dialog
                            dialog.cancel();
                            // If there are no archives left, finish this Activity
                            Cursor cursor = getActivity().getContentResolver().query(
                                    TraxColumns.contentUri, TraxColumns.idOnlyProjection,
                                    "type='A'", null, null);
                            if (null != cursor) {
                                if (cursor.getCount() == 0) {
                                    ArchiveListFragment.this.getActivity().finish();
                                }
                                cursor.close();
                            }
                        }
                    });
                    builderDelete.show();
                }
            });
            // A local dialog that shadows the field, so the field keeps pointing at the last
            // action sheet rather than at this edit dialog.
            AlertDialog dialog = dlgAlert.create();
            dialog.setCanceledOnTouchOutside(true);
            dialog.getWindow().setGravity(Gravity.BOTTOM);
            dialog.show();
        }
    }

    // determine if the two ms-since-epoch dates are for the same day
    private static boolean isSameDay(long date1, long date2) {
        Calendar calendar1 = Calendar.getInstance();
        Calendar calendar2 = Calendar.getInstance();
        calendar1.setTimeInMillis(date1);
        calendar2.setTimeInMillis(date2);

        if (calendar1.get(Calendar.YEAR) !=	calendar2.get(Calendar.YEAR)) return false;
        if (calendar1.get(Calendar.DAY_OF_YEAR) != calendar2.get(Calendar.DAY_OF_YEAR)) return false;
        return true;
    }

    /**
     * Lists every record of type 'T' in a picker; choosing one copies all bearings of the archive
     * trax_id into that session, addressed by the session's "identifier" column.
     */
    private void showTraxteamSelectDialog(long trax_id) {
        // Load the dialog view
        View layout = getActivity().getLayoutInflater().inflate(R.layout.traxteam_select_list, null, false);
        // A local list that shadows the listView field; only this picker uses it.
        ListView listView = (ListView)layout.findViewById(R.id.listview);
        listView.setItemsCanFocus(true);
        listView.setSelector(ContextCompat.getDrawable(context,R.drawable.selection_light_blue));
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listView.setDivider(new ColorDrawable(Color.LTGRAY));
        listView.setDividerHeight(4);
        // A final copy of the archive id, for capture by the item click listener.
        final long targetTraxId = trax_id;
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The picker is closed first; the queries and uploads that follow then run on the
                // main thread.
                traxteamDialog.cancel();
                // The id here is the _id column of the MatrixCursor row, which is the provider _id
                // of the chosen session, so it is looked up again to read its identifier.
                Cursor parentCursor = getActivity().getContentResolver().query(
                        TraxColumns.contentUri, TraxColumns.fullProjection,
                        "_id=?", TraxColumns.idSelectionArgs(id), null);
                if (parentCursor != null && parentCursor.moveToFirst()) {
                    String identifier = parentCursor.getString(
                            parentCursor.getColumnIndex("identifier"));
                    Cursor bearingCursor = getActivity().getContentResolver().query(
                            BearingColumns.contentUri, BearingColumns.projection,
                            "trax_id=?",
                            BearingColumns.idSelectionArgs(targetTraxId), null);
                    // Walks from the last bearing row back to the first, so bearings are sent in
                    // reverse of the provider's default order; an empty result sends nothing.
                    if (bearingCursor.moveToLast()) {
                        SharedPreferences sharedPref = context.getSharedPreferences(
                                "com.sigtrax.preferences", Context.MODE_PRIVATE);
                        // One color, read from the stored preferences with a default of 0, is
                        // applied to every point sent.
                        int color = sharedPref.getInt("4", 0);
                        do {
                            LatLng latlng = new LatLng(
                                    bearingCursor.getDouble(bearingCursor.getColumnIndex("latitude")),
                                    bearingCursor.getDouble(bearingCursor.getColumnIndex("longitude")));
                            float heading = bearingCursor.getFloat(
                                    bearingCursor.getColumnIndex("heading"));
                            float dec = bearingCursor.getFloat(
                                    bearingCursor.getColumnIndex("declination"));
                            long datetime = bearingCursor.getLong(
                                    bearingCursor.getColumnIndex("datetime"));
                            // Each row becomes a point carrying its position, heading,
                            // declination, timestamp and the shared color.
                            NavigationPoint point = new NavigationPoint(latlng, heading, dec, datetime, color);
                            // Add bearings to TraxTeam session
                            TraxTeamApi.addBearing(getActivity(), identifier, point);
                        } while (bearingCursor.moveToPrevious());
                    }
                    bearingCursor.close();
                }
                parentCursor.close();
            }
        });

        // Populate the list with TraxTeams
        final String[] projection = { "description", "_id" };
        final int[] viewIDs = { R.id.description };
        MatrixCursor cursor = new MatrixCursor(projection);
        // Flag 0 registers no content observer, so the list changes only through rows added to
        // this MatrixCursor.
        SimpleCursorAdapter traxteamSources = new SimpleCursorAdapter(context, R.layout.traxteam_select_list_item, cursor, new String[] { "description" }, viewIDs, 0);
        listView.setAdapter(traxteamSources);
        // Find the TraxTeam session and display
        Cursor traxTable = context.getContentResolver().query(
                TraxColumns.contentUri, TraxColumns.searchProjection,
                "type='T'",null, null);
        // If the provider returns no cursor, the method returns before the dialog is built and
        // nothing is shown.
        if (traxTable == null) return;
        if (traxTable.moveToFirst()) {
            do {
                // Rows are copied into the in-memory cursor, so the provider cursor can be closed
                // right after the loop.
                cursor.addRow(new Object[] {
                        traxTable.getString(traxTable.getColumnIndex("description")),
                        traxTable.getLong(traxTable.getColumnIndex("_id"))
                });
            } while (traxTable.moveToNext());
        }
        traxTable.close();
        traxteamSources.changeCursor(cursor);

        AlertDialog.Builder dlgAlert = new AlertDialog.Builder(context);
        dlgAlert.setTitle(getResources().getString(R.string.traxteam_active)).
                setView(layout).
                setCancelable(true).
                setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        // Stored in the field so the item click listener can cancel it.
        traxteamDialog = dlgAlert.create();
        traxteamDialog.getWindow().setGravity(Gravity.BOTTOM);
        traxteamDialog.setCanceledOnTouchOutside(true);

        traxteamDialog.show();
    }

    /**
     * Asks for a name for a new team session, pre-filled with the archive's description, and
     * passes the archive id and the name to TraxTeamApi on "create".
     */
    private void showCreateTraxteamDialog(final long trax_id) {
        Cursor parentCursor = getActivity().getContentResolver().query(
                TraxColumns.contentUri, TraxColumns.fullProjection,
                "_id=?", TraxColumns.idSelectionArgs(trax_id), null);
        parentCursor.moveToFirst();
        final String description = parentCursor.getString(parentCursor.getColumnIndex("description"));
        parentCursor.close();

        AlertDialog.Builder alert = new AlertDialog.Builder(context);
        final EditText input = new EditText(context);
        input.setRawInputType(InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        input.setText(description);
        alert.setMessage(R.string.create_traxteam);
        alert.setView(input);
        alert.setCancelable(true);
        alert.setPositiveButton(getString(R.string.create), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // The text is passed exactly as typed, an empty name included; the dialog
                        // closes by itself after a button click.
                        TraxTeamApi.createTraxTeam(getActivity(), trax_id, input.getText().toString());
                    }
                });
        alert.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        AlertDialog dialog = alert.create();
        dialog.getWindow().setGravity(Gravity.BOTTOM);
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    /**
     * Makes one pass over the cursor and adds a header wherever the calendar day changes from the
     * previous row; for example rows at Mon 9:00, Mon 14:00 and Tue 8:00 give headers at cursor
     * positions 0 and 2. This assumes rows of one day are adjacent in the cursor.
     */
    public void populateAdapter(Loader<Cursor> loader, Cursor cursor) {
        // Loader results can arrive when the fragment has no activity, and the date formatting
        // below needs one.
        if (getActivity()==null) return;

        // create a list of day section headers
        List<ArchiveHeaderAdapter.SectionHeader> sections = new ArrayList<ArchiveHeaderAdapter.SectionHeader>();

        // set the previous time to a value that won't match any actual day
        long prevInputTime = -1;
        // With an empty cursor, moveToFirst fails, isAfterLast is true, the loop is skipped and an
        // empty section list is set.
        cursor.moveToFirst();
        while(!cursor.isAfterLast()) {
            long inputTime = cursor.getLong(cursor.getColumnIndex("date_time"));
            if (!isSameDay(prevInputTime, inputTime)) {
                // if adding a day add a new section as well
                String date = DateUtils.formatDateTime(getActivity(), inputTime,
                        DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_YEAR
                                | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
                // add the section to the sections list
                sections.add(new ArchiveHeaderAdapter.SectionHeader(cursor.getPosition(), date));
            }
            cursor.moveToNext();
            // Holds the time of the row just examined, so the next row is compared with its
            // immediate predecessor.
            prevInputTime = inputTime;
        }
        // give the adapter this new cursor
        cursorAdapter.changeCursor(cursor);
        // set the sections in the header adapter
        ArchiveHeaderAdapter.SectionHeader[] sectionArray = new ArchiveHeaderAdapter.SectionHeader[sections.size()];
        // Sections are set after the cursor swap, so the header adapter gets positions that match
        // the new cursor.
        archiveAdapter.setSections(sections.toArray(sectionArray));
    }

    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Starts loader id 0 with this fragment as the callbacks; onCreateLoader builds the query
        // and onLoadFinished receives the result.
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Only request code 1 is handled; any other code is ignored.
        switch (requestCode) {
            // result of sending the archive by e-mail
            case 1:
                if(resultCode == Activity.RESULT_CANCELED){
                    Toast.makeText(context, getString(R.string.send_archive_successful), Toast.LENGTH_LONG).show();
                }else{
                    Toast.makeText(context, getString(R.string.send_email_failed), Toast.LENGTH_LONG).show();
                }
                break;
        }
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onCreate runs after the fragment is attached, so getActivity is non-null here and the
        // stored context can be used in onCreateView.
        context = this.getActivity();
        // set up a new cursor adapter
        cursorAdapter = new ArchiveCursorAdapter(getActivity());
        // create the section header adapter around the cursor adapter
        archiveAdapter = new ArchiveHeaderAdapter(getActivity(), R.layout.archive_list_header, cursorAdapter);
        setListAdapter(archiveAdapter);
    }

    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Loads only archive rows ("type='A'") with the full projection and no sort order, so row
        // order is the provider's default.
        return new CursorLoader(getActivity(),
                TraxColumns.contentUri, TraxColumns.fullProjection,
                "type='A'", null, null);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        //	run the menu item XML to inflate the menu
        inflater.inflate(R.menu.archive_menu, menu);
        //	get access to the Edit menu item
        editItem = menu.findItem(R.id.menu_edit);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // setup the layout to display the view
        ViewGroup v = (ViewGroup) inflater.inflate(R.layout.list_with_empty_container, container, false);
        // The empty-state layout is attached inside the android.R.id.empty container, which
        // ListFragment shows while the adapter has no rows.
        inflater.inflate(R.layout.empty_archive_list, (ViewGroup)v.findViewById(android.R.id.empty), true);
        v.setBackgroundDrawable(AppUtils.createTiledBackground(context));
        listView = (ListView)v.findViewById(android.R.id.list);
        listView.setItemsCanFocus(true);
        listView.setCacheColorHint(Color.WHITE);
        // The built-in selector is transparent; getView paints the highlight through row
        // backgrounds instead.
        listView.setSelector(android.R.color.transparent);
        listView.setDivider(ContextCompat.getDrawable(context, R.drawable.horizontal_bar));
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        // Needed for onCreateOptionsMenu and onOptionsItemSelected to be called for this fragment.
        setHasOptionsMenu(true);

        AppUtils.setupActionBar(getActivity());
        return v;
    }

    /**
     * The loader delivers an untyped Object because of the raw callback type; it is the Cursor
     * from the CursorLoader in onCreateLoader.
     */
    public void onLoadFinished(Loader loader, Object data) {
        // Swap the new cursor in.
        populateAdapter(loader, (Cursor)data);
    }

    public void onLoaderReset(Loader loader) {
    }

    /**
     * Home finishes the activity; the other items toggle edit mode or open the guide and settings
     * screens, and unknown ids return false.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        //  determine which item was selected and act accordingly
        switch (item.getItemId()) {
            case android.R.id.home:
                getActivity().finish();
                return false;

            case R.id.menu_edit:
                //	set the current state to the opposite value
                if (editMode == true) {
                    editItem.setTitle(getString(R.string.edit));
                    editMode = false;
                } else {
                    editItem.setTitle(getString(R.string.done));
                    editMode = true;
                }
                return true;

            case R.id.menu_info:
                Intent helpIntent = new Intent(getActivity(), UserGuideActivity.class);
                startActivity(helpIntent);
                return true;

            case R.id.menu_settings:
                Intent settingsIntent = new Intent(getActivity(), SettingsActivity.class);
                startActivity(settingsIntent);
                return true;
        }

        return false;
    }

    /**
     * Only delegates to the superclass; the menu is not changed here.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
    }
}
