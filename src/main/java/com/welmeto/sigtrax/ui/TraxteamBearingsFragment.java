/*
 * Shows the bearings stored for one Traxteam, whose id arrives in the "identifier" argument, as a
 * list built from content-provider rows. loadBearings turns each row into display strings
 * (formatted coordinates, magnetic and true-north degrees, date, creator) inside a MatrixCursor,
 * and the adapter shows it. onResume registers a local broadcast receiver and reloads the list,
 * and onPause unregisters it. While registered, "refresh_activity" and "refresh_bearings" reload
 * the list and "terminated" closes the activity. Tapping a row either sends its raw values in an
 * "add_bearing" broadcast and opens MapActivity, or, in edit mode, offers to delete it.
 */
package com.welmeto.sigtrax.ui;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.ListFragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.welmeto.sigtrax.R;
import com.welmeto.sigtrax.classes.MapConstants;
import com.welmeto.sigtrax.classes.TraxTeamApi;
import com.welmeto.sigtrax.content.SigTraxContract;
import com.welmeto.sigtrax.settings.SettingsActivity;
import com.welmeto.sigtrax.util.AppUtils;
import com.welmeto.sigtrax.util.DateUtils2;
import com.welmeto.sigtrax.util.Keychain;

public class TraxteamBearingsFragment extends ListFragment {

	private ListView listView;
	private Context context;
	private SwipeRefreshLayout swipeRefresh;
	private Button editButton;

	private SimpleCursorAdapter adapter;
	/**
	 * Stays null, so the adapter starts without data; rows only appear once changeCursor is called
	 * with loadBearings output, first in onResume.
	 */
	private MatrixCursor bearingCursor = null;
	/**
	 * Empty until onCreate reads the "identifier" argument; loadBearings filters the "traxteam"
	 * column by this value.
	 */
	private String traxteamId = "";
	/**
	 * Row index drawn with the selection highlight by the adapter's getView; -1 highlights no row.
	 */
	private int selectedPosition = -1;
	/**
	 * Decides what a row tap does: false opens the map, true asks to delete the tapped bearing.
	 */
	private boolean editMode = false;
	/**
	 * Read from the "coordinates" preference; loadBearings builds text for values 0 to 4 and
	 * leaves the coordinates column empty for any other value.
	 */
	private int coordinateFormat = 0;
	/**
	 * True when the "units" preference equals "0".
	 */
	private boolean metricUnits = true;

	private IntentFilter filter;
	private LocalBroadcastManager broadcastManager;
	private SharedPreferences prefs;

	private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context,
				Intent intent) {
			String action = intent.getAction();

			// Sent after a download; the edit button is re-enabled and edit mode left only when
			// rows exist, and the swipe spinner started in onRefresh is stopped here.
			if (action.equals("refresh_activity")) {
				adapter.changeCursor(loadBearings());
				if (adapter.isEmpty() == false) {
					editButton.setText(getString(R.string.edit));
					editMode = false;
					editButton.setEnabled(true);
				}
				swipeRefresh.setRefreshing(false);
			} else if (action.equals("refresh_bearings")) {
				MatrixCursor mc = loadBearings();
				adapter.changeCursor(mc);
				listView.invalidate();
				// With no rows left, the edit button is hidden and edit mode is dropped, so a
				// later tap cannot land in delete mode.
				if (mc.getCount() > 0) {
					editButton.setVisibility(View.VISIBLE);
				} else {
					editButton.setVisibility(View.GONE);
					editMode = false;
					editButton.setText(getString(R.string.edit));
				}
			} else if (action.equals("terminated")) {
				getActivity().finish();
			}
		}
	};

	/**
	 * Retrieves saved bearings for the selected Traxteam.
	 */
	private MatrixCursor loadBearings() {
		double latitude;
		double longitude;
		float heading;
		float declination;
		long datetime;
		long bearingId;
		String creatorName;
		String coordinates = "";
		MatrixCursor bearingCursor;

		// Column names must match the adapter's "from" list; "_id" is the column CursorAdapter
		// requires, and its value reaches onListItemClick as the row id.
		bearingCursor = new MatrixCursor(new String[] {
				"coordinates", "magnetic", "true north", "datetime", "creator", "_id" });

		// A null cursor is skipped, so the method then returns an empty MatrixCursor rather than
		// null.
		Cursor cursor = getActivity().getContentResolver().query(
				SigTraxContract.BearingColumns.contentUri,
				SigTraxContract.BearingColumns.projection, 
				"traxteam=?", 
				SigTraxContract.BearingColumns.stringSelectionArgs(traxteamId), null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				do {
					latitude = cursor.getDouble(cursor.getColumnIndex("latitude"));
					longitude = cursor.getDouble(cursor.getColumnIndex("longitude"));
					heading = cursor.getFloat(cursor.getColumnIndex("heading"));
					declination = cursor.getFloat(cursor.getColumnIndex("declination"));
					datetime = cursor.getLong(cursor.getColumnIndex("datetime"));
					creatorName = cursor.getString(cursor.getColumnIndex("creator_name"));
					bearingId = cursor.getLong(cursor.getColumnIndex("_id"));
					// Reset for each row so that an unhandled format value yields an empty string,
					// not the previous row's coordinates.
					coordinates = "";
	
					// Format coordinates
					AppUtils.FormattedPosition position = AppUtils.formatCoordinates(latitude, longitude, coordinateFormat);
	
					// Format 3 joins the third and fourth parts with no gap, then adds the fifth
					// and sixth; formats 0 to 2 show the first and second parts separated by a
					// comma; format 4 shows the third, fifth and sixth.
					switch (coordinateFormat) {
					case 3:
						coordinates = position.getThird() + position.getFourth() + "  " +
							position.getFifth() + "  " + position.getSixth();
						break;
	
					case 0:
					case 1:
					case 2:
						coordinates = position.getFirst() + ",  " + position.getSecond();
						break;
	
					case 4:
						coordinates = position.getThird() + "  " + position.getFifth() + "  " + 
							position.getSixth();
						break;
					}
	
					// Construct the array of data values for display and add to the cursor
					String trueNorth = String.format(MapConstants.DEFAULT_LOCALE, "%2.1f", 
							AppUtils.normalizeDegrees(heading)) + "\u00b0";					
					// The magnetic column is the heading less the declination, normalized; the
					// true-north column is the heading normalized. "%2.1f" keeps one decimal, so
					// 123.456 gives "123.5°", and the width 2 is only a minimum. A datetime of 0
					// shows the "unknown" string.
					Object[] dataValues = {
							coordinates,
							String.format(MapConstants.DEFAULT_LOCALE, "%2.1f",
									AppUtils.normalizeDegrees(AppUtils.subtract(heading, declination))) + "\u00b0",
							trueNorth, 
							(datetime == 0) ? getString(R.string.unknown) : DateUtils2.formatUtc(datetime),
							creatorName,
							bearingId
					};
					// Values must follow the column order given to the MatrixCursor constructor.
					bearingCursor.addRow(dataValues);
				} while (cursor.moveToNext());
			}
			cursor.close();
		}

		return bearingCursor;
	}

	/**
	 * Loads the application preferences
	 */
	private void loadPreferences() {
		// Both preferences are kept as strings. A "coordinates" value that is not numeric makes
		// parseInt throw NumberFormatException.
		String units = prefs.getString("units", "0");
		metricUnits = units.compareTo("0") == 0;
		String coordinates = prefs.getString("coordinates", "0");
		coordinateFormat = Integer.parseInt(coordinates);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = getActivity();

		// The "from" list has six columns but only five view ids; SimpleCursorAdapter binds pairs
		// up to the ids' length, so "_id" is not displayed.
		adapter = new SimpleCursorAdapter(context,
				R.layout.traxteam_bearing_list_item,
				bearingCursor, new String[] {"coordinates", "magnetic", "true north", "datetime", "creator", "_id"},
				new int[] {R.id.latlong, R.id.magnetic_bearing, R.id.true_north_bearing, R.id.datetime, R.id.creator}, 0) {
			
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// Views are recycled, so the background is set in both branches; otherwise a
				// reused view could keep an old highlight.
				View view = super.getView(position, convertView, parent);

				// Apply selected or unselected highlight color
				if (position == selectedPosition) {
					view.setBackgroundDrawable(ContextCompat.getDrawable(context, R.drawable.selection_light_blue));
				} else { 
					view.setBackgroundColor(Color.TRANSPARENT);
				}
				return view;
			}
		};
		setListAdapter(adapter);

		// Load the application preferences
		prefs = context.getSharedPreferences("com.sigtrax.preferences", Context.MODE_PRIVATE);
		loadPreferences();

		// Check for passed arguments
		Bundle args = getArguments();
		// "position" preselects the highlighted row, and "identifier" chooses which team's
		// bearings are listed.
		if (args.containsKey("position")) {
			selectedPosition = args.getInt("position");
		}
		if (args.containsKey("identifier")) {
			traxteamId = args.getString("identifier");
		}
		broadcastManager = LocalBroadcastManager.getInstance(context);
		// The actions must match the ones the receiver tests, or those broadcasts never reach it.
		filter = new IntentFilter();
		filter.addAction("refresh_bearings");
		filter.addAction("refresh_activity");
		filter.addAction("terminated");
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.bearing_entry_menu, menu);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The root view
		ViewGroup rootView = (ViewGroup) inflater.inflate(
				R.layout.refresh_list_with_empty_container, container, false);

		// Add the "empty" view associated with the list view
		inflater.inflate(R.layout.empty_bearings_list, (ViewGroup)rootView.findViewById(android.R.id.empty), true);	
		
		// Set the tiled background
		rootView.setBackgroundDrawable(AppUtils.createTiledBackground(context));
		listView = (ListView)rootView.findViewById(android.R.id.list);
		listView.setItemsCanFocus(true);
		listView.setSelector(ContextCompat.getDrawable(context, R.drawable.selection_light_blue));
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		listView.setDivider(new ColorDrawable(Color.LTGRAY));
		listView.setDividerHeight(4);

		swipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_container);
		swipeRefresh.setColorSchemeResources(android.R.color.holo_blue_bright, 
				android.R.color.holo_green_light, 
				android.R.color.holo_orange_light, 
				android.R.color.holo_red_light);
		// The spinner stays visible until a "refresh_activity" broadcast arrives, because only
		// that handler calls setRefreshing(false).
		swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh()  {
				TraxTeamApi.downloadTraxBearings(getActivity(), traxteamId, true);	
			}
		});
		
		// Without this call, onCreateOptionsMenu is not invoked for this fragment.
		setHasOptionsMenu(true);
		ActionBar actionBar = AppUtils.setupActionBar(getActivity());
		
		// Setup custom action bar view.
		LayoutInflater actionBarInflater = (LayoutInflater) actionBar.getThemedContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View customActionBarView = actionBarInflater.inflate(
				R.layout.traxteam_edit_only_actionbar, null);
		TextView titleView = (TextView)customActionBarView.findViewById(R.id.title);
		titleView.setText(getResources().getString(R.string.traxteam_bearings_title));
		editButton = (Button)customActionBarView.findViewById(R.id.editButton);
		// Toggling only changes the label and the flag; it takes effect on the next row tap.
		editButton.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Toggle the edit mode
				if (editMode) {
					editButton.setText(getString(R.string.edit));
					editMode = false;
				} else {
					editButton.setText(getString(R.string.done));
					editMode = true;
				}
			}
		});
		
		// Display custom view
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM,
				ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_SHOW_HOME);
		actionBar.setCustomView(customActionBarView, new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT));

		// Restore state if available
		if (savedInstanceState != null && savedInstanceState.containsKey("Instance_State")) {
			listView.onRestoreInstanceState(savedInstanceState.getParcelable("Instance_State"));
			selectedPosition = savedInstanceState.getInt("Selected_Item");
		}
		
		return rootView;
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(listView, v, position, id);
		listView.invalidateViews();

		// Re-reads the full provider row by the tapped row's _id, because the list cursor holds
		// only formatted display strings.
		Cursor cursor = getActivity().getContentResolver().query(
				SigTraxContract.BearingColumns.contentUri,
				SigTraxContract.BearingColumns.projection, 
				"_id=?", 
				SigTraxContract.BearingColumns.idSelectionArgs(id), null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				// The raw values go to listeners of "add_bearing" before MapActivity starts;
				// CLEAR_TOP closes any activities above an existing MapActivity in the task.
				if (editMode == false) {
					Bundle bundle = new Bundle();
					bundle.putDouble("latitude", cursor.getDouble(cursor.getColumnIndex("latitude")));
					bundle.putDouble("longitude", cursor.getDouble(cursor.getColumnIndex("longitude")));
					bundle.putFloat("declination", cursor.getFloat(cursor.getColumnIndex("declination")));
					bundle.putFloat("heading", cursor.getFloat(cursor.getColumnIndex("heading")));
					bundle.putLong("date_time", cursor.getLong(cursor.getColumnIndex("datetime")));
					Intent outgoingIntent = new Intent("add_bearing");
					outgoingIntent.putExtra("extra_parms", bundle);
					LocalBroadcastManager.getInstance(context).sendBroadcast(outgoingIntent);
					Intent intent = new Intent(getActivity(), MapActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
					getActivity().startActivity(intent);
				} else {
					// Identifier and creator are captured as final locals because the cursor is
					// closed before the dialog's buttons can run.
					final String identifier = cursor.getString(cursor.getColumnIndex("identifier"));
					final String creatorName = cursor.getString(cursor.getColumnIndex("creator_name"));
					AlertDialog dialog = new AlertDialog.Builder(context)
							.setTitle(getString(R.string.traxteam_delete_bearing_title))
							.setMessage(getString(R.string.traxteam_delete_bearing_message))
							.setCancelable(true)
							.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							// A bearing whose creator matches the current username is deleted
							// through TraxTeamApi; any other bearing is removed from the local
							// provider only, by identifier.
							if (creatorName.compareTo(Keychain.getUsername()) == 0) {
								TraxTeamApi.deleteBearing(getActivity(), identifier);
							} else {
								// If not created by the current user, delete from content
								context.getContentResolver().delete(
										SigTraxContract.BearingColumns.contentUri,
										"identifier=?", 
										SigTraxContract.BearingColumns.stringSelectionArgs(identifier));
							}
							// Reloads at once after the delete. When no rows remain, the edit
							// button is disabled until a "refresh_activity" broadcast that finds
							// rows re-enables it.
							adapter.changeCursor(loadBearings());
							listView.clearChoices();
							listView.requestLayout();
							
							// If there are no bearing remaining, cancel edit mode action on edit button
							if (adapter.isEmpty()) {
								editButton.setText(getString(R.string.edit));
								editMode = false;
								editButton.setEnabled(false);
							}
							dialog.cancel();
						}	
					})
					.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							// Cancel clears the single-choice check so no row stays marked after
							// the dialog closes.
							listView.clearChoices();
							listView.requestLayout();
							dialog.cancel();
						}
					})
					.create();
					dialog.setCanceledOnTouchOutside(true);
					dialog.show();
				}
			}
			cursor.close();
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
	    // Home closes the hosting activity but still returns false.
	    case android.R.id.home:
	    	getActivity().finish();
	    	return false;

		case R.id.menu_info:
			startActivity(new Intent(getActivity(), UserGuideActivity.class));
			return true;

		case R.id.menu_settings:
			startActivity(new Intent(getActivity(), SettingsActivity.class));
			return true;

		default:
			return false;
		}
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onPause() {
		// Unregistered before super.onPause so broadcasts stop while the fragment is not in front.
		broadcastManager.unregisterReceiver(refreshReceiver);
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Registering and reloading on each resume picks up bearings changed while the fragment
		// was paused.
		broadcastManager.registerReceiver(refreshReceiver, filter);
		adapter.changeCursor(loadBearings());
	}
}
