/*
 * Lists every crosspoint from the CrosspointManager singleton, with formatted coordinates and a
 * line giving distance plus true and magnetic bearing from a reference location. Display
 * preferences are read in onCreate and again on every onResume. The reference location and
 * declination come from the fragment arguments in onCreateView. Each onResume builds a fresh
 * MatrixCursor and swaps it into the adapter. Tapping a row broadcasts that row's position locally
 * under the "show_crosspoint" action, then finishes the host activity.
 */
package com.welmeto.sigtrax.ui;

import android.app.ListFragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.MatrixCursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.Toast;

import com.welmeto.sigtrax.R;
import com.welmeto.sigtrax.classes.Crosspoint;
import com.welmeto.sigtrax.classes.CrosspointManager;
import com.welmeto.sigtrax.classes.GeoMath;
import com.welmeto.sigtrax.settings.SettingsActivity;
import com.welmeto.sigtrax.util.AppUtils;
import com.google.android.gms.maps.model.LatLng;

public class CrosspointListFragment extends ListFragment {

    private Context context;
    private SharedPreferences preferences;
    private ListView listView;
    /**
     * Each true bearing is passed with this value to AppUtils.subtract to get the magnetic figure;
     * it comes from the arguments and reads as 0 when the key is absent.
     */
    private float declination;
    private boolean useMetric;
    private boolean followLocation;
    private int coordinateType;
    /**
     * Origin for every distance and bearing; it is assigned in onCreateView, so buildCursor must
     * not run before the view exists, which the onResume ordering guarantees.
     */
    private LatLng location;
    /**
     * Never assigned after construction; the adapter starts with this null and only ever receives
     * cursors built by buildCursor.
     */
    private MatrixCursor cursor = null;
    private SimpleCursorAdapter cursorAdapter;

    public CrosspointListFragment() {
        cursor = null;
        coordinateType = 0;
        followLocation = false;
    }

    /**
     * Any units value other than "0" selects miles; the coordinates value must parse as an int or
     * parseInt throws NumberFormatException. Needs preferences assigned first, which onCreate does
     * just before calling it.
     */
    private void loadPreferences() {
        String unitsPref = preferences.getString("units", "0");
        if (unitsPref.compareTo("0") == 0) {
            useMetric = true;
        } else {
            useMetric = false;
        }

        followLocation = preferences.getBoolean("follow_location", false);
        coordinateType = Integer.parseInt(preferences.getString("coordinates", "0"));
    }

    /**
     * One row per crosspoint in the manager's iteration order; CursorAdapter requires the "_id"
     * column, and since id is incremented before use ids run 1, 2, 3 while list positions run 0,
     * 1, 2.
     */
    private MatrixCursor buildCursor() {
        int id = 0;
        CrosspointManager mgr = CrosspointManager.getInstance();

        MatrixCursor c = new MatrixCursor(new String[]{"coordinates", "description", "_id"});
        AppUtils.FormattedPosition fp;
        String coordinateLine;
        String strDistance;
        float fBearing;
        float fBearingMagnetic;


        for (Crosspoint cp : mgr.getCrosspoints()) {
            ++id;
            fp = AppUtils.formatCoordinates(cp.getPosition().latitude, cp.getPosition().longitude, coordinateType);
            // Types 3 and 4 join the third to sixth parts of the formatted position; every other
            // type shows the first and second parts separated by a comma.
            if (coordinateType == 3 || coordinateType == 4) {
                coordinateLine = fp.getThird() + fp.getFourth() + " ";
                coordinateLine += fp.getFifth() + " " + fp.getSixth();
            } else {
                coordinateLine = fp.getFirst() + ", " + fp.getSecond();
            }

            float fDistance = GeoMath.distanceKm(location, cp.getPosition());
            // Distance is always computed in km and converted only for display, e.g. 10 km becomes
            // 6.213712 and prints as "6.2" followed by a space; the decimal separator follows the
            // default locale.
            strDistance = String.format("%2.1f", useMetric ? fDistance : fDistance * 0.6213712F) + " ";
            if (useMetric) {
                strDistance += getString(R.string.km);
            } else {
                strDistance += getString(R.string.mi);
            }
            strDistance += " " + getString(R.string.at);
            strDistance += " ";

            fBearing = GeoMath.initialBearing(location, cp.getPosition());
            // A bearing of exactly 360 is shown as 0 so due north reads the same however GeoMath
            // returns it.
            if (fBearing == 360f) {
                fBearing = 0f;
            }
            strDistance += String.format("%2.1f", fBearing) + "\u00b0";
            strDistance += " (";

            // The magnetic figure starts from the already normalised true bearing, so a 360 result
            // never reaches the subtraction.
            fBearingMagnetic = AppUtils.subtract(fBearing, declination);
            strDistance += String.format("%2.1f", fBearingMagnetic);
            strDistance += "\u00b0";
            strDistance += " ";
            DisplayMetrics metrics = new DisplayMetrics();
            this.getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
            // Displays at most 600 pixels wide get the short north label so the description line
            // stays compact.
            if (metrics.widthPixels <= 600) {
                strDistance += getString(R.string.mn);
            } else {
                strDistance += getString(R.string.magnetic_north);
            }
            strDistance += ")";

            c.addRow(new Object[]{coordinateLine, strDistance, id});
        }

        return c;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context = this.getActivity();

        // Built with a null cursor, so the list is empty until onResume calls changeCursor; only
        // the coordinates and description columns are bound to views, and _id has no target view.
        cursorAdapter =
                new SimpleCursorAdapter(
                        context,
                        R.layout.crosspoint_list_item,
                        cursor,
                        new String[]{"coordinates", "description", "_id"},
                        new int[]{R.id.coordinates, R.id.description},
                        0) {

                    @Override
                    public View getView(int position, View convertView, ViewGroup parent) {
                        return super.getView(position, convertView, parent);
                    }

                };

        // Assign adapter to ListView
        setListAdapter(cursorAdapter);

        // The preferences file is opened by name in private mode; loadPreferences below reads from
        // it, so this assignment must come first.
        preferences = context.getSharedPreferences("com.sigtrax.preferences", Context.MODE_PRIVATE);

        loadPreferences();

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.crosspoint_list_menu, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        ViewGroup rootView = (ViewGroup) inflater.inflate(
                R.layout.crosspoint_list, container, false);

        rootView.setBackgroundDrawable(AppUtils.createTiledBackground(context));

        // ListFragment finds its list by android.R.id.list, so the layout must use that id for the
        // adapter set in onCreate to appear.
        listView = (ListView) rootView.findViewById(android.R.id.list);
        listView.setItemsCanFocus(true);
        listView.setCacheColorHint(Color.WHITE);
        listView.setSelector(ContextCompat.getDrawable(context, R.drawable.selection_light_blue));
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listView.setDivider(new ColorDrawable(Color.LTGRAY));
        listView.setDividerHeight(4);

        this.setHasOptionsMenu(true);

        AppUtils.setupActionBar(getActivity());

        Bundle parms = getArguments();

        // getArguments must not be null here; callers have to pass a "location" parcelable for
        // buildCursor to compute distances and bearings.
        location = parms.getParcelable("location");
        declination = parms.getFloat("declination");

        return rootView;
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {

        super.onListItemClick(listView, v, position, id);

        if (followLocation) {
            Toast.makeText(context, getString(R.string.tracking_warning), Toast.LENGTH_LONG).show();
        }

        Bundle parms = new Bundle();
        // position is the zero-based row index, which equals the crosspoint's index in
        // getCrosspoints because buildCursor adds rows in that order.
        parms.putInt("position", position);

        Intent intent = new Intent("show_crosspoint");
        intent.putExtra("extra_parms", parms);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

        // The broadcast is sent before finishing, while getActivity and context are still valid.
        getActivity().finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            // Respond to the action bar's Up/Home button
            case android.R.id.home: {
                // Up/Home closes the host activity rather than navigating within it.
                getActivity().finish();
                return false;
            }
            // Respond to the action bar's Settings button
            case R.id.menu_settings: {
                Intent i = new Intent(getActivity(), SettingsActivity.class);
                startActivity(i);
                return true;
            }
            // Respond to the action bar's Info button
            case R.id.menu_info: {
                Intent i = new Intent(getActivity(), UserGuideActivity.class);
                startActivity(i);
                return true;
            }
            default:
                return false;
        }
    }

    @Override
    public void onPause() {
        super.onPause();

    }

    @Override
    public void onResume() {
        super.onResume();
        // Preferences are reread so changes made in SettingsActivity show on return; changeCursor
        // also closes the previously shown cursor.
        loadPreferences();
        cursorAdapter.changeCursor(buildCursor());

    }

}
