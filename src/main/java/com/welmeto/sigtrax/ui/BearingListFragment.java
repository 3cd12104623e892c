/*
 * Lists the bearings held by the CrosspointManager singleton and lets the user act on them. Rows
 * come from a MatrixCursor rebuilt from the store on every resume, and each row's _id is the
 * bearing's store index rather than its row position. A row checkbox toggles one of two flags,
 * chosen by editMode: whether the bearing is active, which also adds or removes its crosspoints,
 * or whether it is pinned, which marks it for deletion. selectedCount, selectedPosition and the
 * reusable dialog field are shared by the click handlers. Map display and deletion are reported to
 * other components through local broadcasts; sharing and adding to a team go through KmlExporter
 * and TraxTeamApi.
 */
package com.welmeto.sigtrax.ui;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.ListFragment;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.welmeto.sigtrax.R;
import com.welmeto.sigtrax.classes.CrosspointManager;
import com.welmeto.sigtrax.classes.KmlExporter;
import com.welmeto.sigtrax.classes.MapConstants;
import com.welmeto.sigtrax.classes.NavigationPoint;
import com.welmeto.sigtrax.classes.TraxTeamApi;
import com.welmeto.sigtrax.content.SigTraxContract.TraxColumns;
import com.welmeto.sigtrax.settings.SettingsActivity;
import com.welmeto.sigtrax.util.AppUtils;
import com.welmeto.sigtrax.util.Keychain;
import com.welmeto.sigtrax.util.SigTraxLog;
import com.google.android.gms.maps.model.LatLng;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.ListIterator;

/**
 * The fragment reads and changes NavigationPoint flags in place, so the store, not the cursor, is
 * the source of truth for every checkbox state.
 */
public class BearingListFragment extends ListFragment {

	private static final String TAG = SigTraxLog.classTag(BearingListFragment.class);
	
	// data
	private MatrixCursor cursor = null;
	/**
	 * Its bindView and getView are overridden, so row text and checkbox state are set by hand
	 * rather than by the column-to-view mapping passed to the constructor.
	 */
	private SimpleCursorAdapter cursorAdapter;
	/**
	 * The same singleton instance is also reached through CrosspointManager.getInstance() in other
	 * methods.
	 */
	private CrosspointManager bearingStore = CrosspointManager.getInstance();
	/**
	 * Store index (the cursor _id) of the highlighted row, or -1 for none; it is compared against
	 * getItemId, not against list positions.
	 */
	private int selectedPosition = -1;
	/**
	 * Number of rows checked in edit mode; the delete button is enabled only while it is above
	 * zero.
	 */
	private int selectedCount = 0;

	// ui
	private Context context;
	private SharedPreferences preferences;
	private ListView listView;
	private MenuItem editMenuItem;
	private Button editButton;
	private Button deleteButton;

	// flags
	private boolean editMode = false;
	/**
	 * Coordinate style from preferences; buildCursor knows the values 0 to 4 and leaves the text
	 * empty for any other value.
	 */
	private int coordinateFormat = 0;
	/**
	 * When true, a row click shows a toast warning that the map will not stay centred on the
	 * bearing.
	 */
	private boolean followLocation = false;

	// dialog
	private AlertDialog dialog; // multi-purpose
	/**
	 * Kept in a field because the team list's item-click listener must cancel this dialog, and
	 * that listener is created before the dialog is built.
	 */
	private AlertDialog traxTeamDialog;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// the returned fragment view
		ViewGroup root = (ViewGroup) inflater.inflate(R.layout.bearing_list, container, false);

		// The empty-state layout goes inside the android.R.id.empty container, which ListFragment
		// shows in place of the list when the cursor has no rows.
		inflater.inflate(R.layout.empty_bearings_list, (ViewGroup) root.findViewById(android.R.id.empty), true);

		// context is set in onCreate, which the fragment lifecycle runs before onCreateView, so it
		// is non-null here.
		root.setBackgroundDrawable(AppUtils.createTiledBackground(context));
		
		listView = (ListView) root.findViewById(android.R.id.list);
		listView.setItemsCanFocus(true);
		listView.setSelector(ContextCompat.getDrawable(context, R.drawable.selection_light_blue));
		// Single choice mode sets up the selector; the persistent row highlight is drawn
		// separately in getView from selectedPosition.
		listView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
		
		ColorDrawable dividerColor = new ColorDrawable(Color.LTGRAY);
		
		listView.setDivider(dividerColor);
		listView.setDividerHeight(4);

		// Without this call onCreateOptionsMenu is never invoked, and editMenuItem stays null.
		setHasOptionsMenu(true);

		// setup action bar
		ActionBar actionBar = AppUtils.setupActionBar(getActivity());
 
		// get action bar custom view
		LayoutInflater layoutInflater = (LayoutInflater) actionBar.getThemedContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = layoutInflater.inflate(R.layout.bearing_list_actionbar, null);
		
		// set action bar title
		TextView title = (TextView) layout.findViewById(R.id.title);
		title.setText(getResources().getString(R.string.bearings_title));

        // setup event listeners for select and deselect buttons
        Button deselectButton = (Button) root.findViewById(R.id.deselect_all_button);
		// Clears whichever flag the current mode controls for every bearing in the store,
		// including highlighted ones that have no row.
		deselectButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
	            for (NavigationPoint point : bearingStore.getBearings()) {
	            	// Edit mode only unpins; pinning has no side effects in the store, so nothing
	            	// else is undone.
	            	if (editMode) {
	            		point.setPinned(false);
	            	} else {
		            	// Only bearings that were active have crosspoints to remove, so inactive
		            	// ones are skipped.
		            	if (point.isActive()) {
		            		point.setActive(false);
		                		bearingStore.removeCrosspointsFor(point);
		            	}
	            	}
	            }
	            // Every pin was just cleared, so the counter returns to zero instead of being
	            // decremented row by row.
	            if (editMode) {
	            	selectedCount = 0;
	            	deleteButton.setEnabled(false);
	            	deleteButton.setTextColor(Color.GRAY);
	            }
	            
	            // invalidateViews makes getView run again, which resyncs every checkbox with the
	            // flags without firing the change listener.
	            listView.invalidateViews();
			}   	
        });
        
        Button selectButton = (Button) root.findViewById(R.id.select_all_button);
        // Mirror of deselect: pins every bearing in edit mode, or activates inactive ones and
        // inserts them into the store in normal mode.
        selectButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				for (NavigationPoint point : bearingStore.getBearings()) {
					if (editMode) {
						// Rows are redrawn with listeners detached, so the marks are counted here.
						if (!point.isPinned() && !point.isHighlighted()) {
							selectedCount++;
						}
						point.setPinned(true);
					} else {
						// Skipping already active bearings keeps insertBearing from being called
						// twice for the same point.
						if (!point.isActive()) {
							point.setActive(true);
							bearingStore.insertBearing(point);
						}
					}
	            }
				// If every visible row was already pinned, selectedCount does not grow and the
				// button keeps its current state.
				if (editMode && selectedCount > 0) {
					deleteButton.setEnabled(true);
					deleteButton.setTextColor(Color.RED);
				}
	            
				listView.invalidateViews();
			}   	
        });
        
        deleteButton = (Button) root.findViewById(R.id.delete_button);
        deleteButton.setOnClickListener(new View.OnClickListener() { 
        	@Override
			public void onClick(View v) {
				confirmDelete();
			}
        });
        
        // The edit button lives in the action bar's custom view, not in the fragment layout, so it
        // is looked up in layout.
        editButton = (Button) layout.findViewById(R.id.editButton);
        editButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Leaving edit mode hides delete but leaves the pinned flags set; entering edit
				// mode is what clears them.
				if (editMode) {
					editButton.setText(getString(R.string.edit));
					editMode = false;
					deleteButton.setVisibility(View.GONE);
				} else {
					// The counter is reset together with the unpin loop below, so both start empty
					// at the same moment.
					selectedCount = 0;
					editButton.setText(getString(R.string.done));
					editMode = true;
					
					deleteButton.setVisibility(View.VISIBLE);
					deleteButton.setEnabled(false);
					deleteButton.setTextColor(Color.GRAY);
					
		            // deselect all items
		            for (NavigationPoint point : bearingStore.getBearings()) {
		            	point.setPinned(false);
		            }
				}
				
				listView.invalidateViews();
			}   	
        });
        
        // display custom view
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM, ActionBar.DISPLAY_SHOW_HOME
				| ActionBar.DISPLAY_SHOW_TITLE
				| ActionBar.DISPLAY_SHOW_CUSTOM);
		// The custom view fills the action bar and its content sits at the right edge, vertically
		// centred.
		ActionBar.LayoutParams layoutParams = new ActionBar.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.RIGHT | Gravity.CENTER_VERTICAL);
	    actionBar.setCustomView(layout, layoutParams);
		
	    // Restores the list's own saved state and the highlighted store index written in
	    // onSaveInstanceState.
	    if (savedInstanceState != null) {
	    	listView.onRestoreInstanceState(savedInstanceState.getParcelable("instance_state"));
			selectedPosition = savedInstanceState.getInt("selected_item");
	    }
	    
	    return root;
	}
	
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }
	
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 1 is handled; a result code of 0 shows the success message and any
        // other value shows the failure message.
        switch (requestCode) {
        case 1:
            if (resultCode == 0) {
            	Toast.makeText(context, getString(R.string.send_bearing_successful), Toast.LENGTH_LONG).show();
            } else {
            	Toast.makeText(context, getString(R.string.send_email_failed), Toast.LENGTH_LONG).show();
            }
            
            break;
        }
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);

    	context = getActivity();

		// The adapter starts with the field cursor, which is null; onResume supplies the real
		// cursor through changeCursor(buildCursor()).
		cursorAdapter = new SimpleCursorAdapter(context,	R.layout.bearing_list_item, cursor, 
			new String[] {
				"coordinates",
				"magnetic",
				"true_north",
				"datetime",
				"_id"
			},
			new int[] {
				R.id.latlong,
				R.id.magnetic_bearing,
				R.id.true_north_bearing,
				R.id.datetime
			}, 0) {
                	
                // Stores the row's _id, its store index, as the checkbox tag, which is how getView
                // and the change listener find the matching NavigationPoint.
                @Override
				public void bindView(View itemView, Context itemContext, Cursor c) {
					c.moveToPosition(c.getPosition());
				
					TextView latLongView = (TextView) itemView.findViewById(R.id.latlong);
					TextView magBearingView = (TextView) itemView.findViewById(R.id.magnetic_bearing);
					TextView trueBearingView = (TextView) itemView.findViewById(R.id.true_north_bearing);
					TextView datetimeView = (TextView) itemView.findViewById(R.id.datetime);

					latLongView.setText(c.getString(c.getColumnIndex("coordinates")));
					magBearingView.setText(c.getString(c.getColumnIndex("magnetic")));
					trueBearingView.setText(c.getString(c.getColumnIndex("true_north")));
					datetimeView.setText(c.getString(c.getColumnIndex("datetime")));			

		            RelativeLayout rightContainer = (RelativeLayout) itemView.findViewById(R.id.right_container);
		            
	                CheckBox checkBox= (CheckBox) rightContainer.findViewById(R.id.select);
	                checkBox.setTag(c.getInt(c.getColumnIndex("_id")));
	            	checkBox.setOnCheckedChangeListener(checkedChangeListener);
				}

                // super.getView runs bindView first, so by this point the checkbox tag holds the
                // store index for this row.
                @Override 
                public View getView(int position, View convertView, ViewGroup parent) {
                    View view = super.getView(position, convertView, parent);
                     
                    // getItemId returns the row's _id column, so this compares store indices: a
                    // selectedPosition of 2 highlights the row built from store entry 2, even when
                    // hidden rows make it the second row.
                    if (getItemId(position) == selectedPosition) {
                        view.setBackgroundDrawable(ContextCompat.getDrawable(context, R.drawable.selection_light_blue));
                    } else {
                    	view.setBackgroundColor(Color.TRANSPARENT);
                    }
                	
		            RelativeLayout rightContainer = (RelativeLayout) view.findViewById(R.id.right_container);  
		            rightContainer.setOnClickListener(null);
		           
	                //CheckBox holds the tag
	                CheckBox checkBox= (CheckBox) rightContainer.findViewById(R.id.select);
	                int bearingId = (Integer) checkBox.getTag();

	                // The listener is removed before setChecked; otherwise each redraw would count
	                // as a user toggle, changing selectedCount or inserting and removing
	                // crosspoints.
	                checkBox.setOnCheckedChangeListener(null);
	               
	                NavigationPoint point = bearingStore.getBearing(bearingId);
                    // The checkbox shows the pinned flag in edit mode and the active flag
                    // otherwise, so switching modes and redrawing swaps what every box means.
                    checkBox.setChecked(editMode ? point.isPinned() : point.isActive());

	            	// wire the event listener
	                checkBox.setOnCheckedChangeListener(checkedChangeListener);
	                
	                return view;
                }
		};

		setListAdapter(cursorAdapter);
		
		preferences = context.getSharedPreferences("com.sigtrax.preferences", Context.MODE_PRIVATE);
        
		loadPreferences();
        
		// incoming arguments
		Bundle args = getArguments();
		
		// getArguments() must return a bundle here; the optional "position" entry is a store index
		// for the row to highlight.
		if (args.containsKey("position")) {
			selectedPosition = args.getInt("position");
		}
    }		
    
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
	    super.onCreateOptionsMenu(menu, inflater);
	    inflater.inflate(R.menu.bearing_list_menu, menu);
	    
	    editMenuItem = menu.findItem(R.id.menu_edit);
	}

	@Override
	public void onListItemClick(ListView listView, View view, int position, long id) {
        // The base class receives the listView field rather than the parameter.
        super.onListItemClick(this.listView, view, position, id);

        if (followLocation) {
            Toast.makeText(context, "Turn off 'Map Tracks Device' in Settings to keep map centered on the bearing", Toast.LENGTH_LONG).show();
        }
        
        // id is the cursor _id, so the highlight and the lookup below both use the store index.
        selectedPosition = (int) id;
        
        NavigationPoint point = bearingStore.getBearing((int) id);
        
        // In normal mode only active bearings open the options dialog; in edit mode only pinned
        // ones open the editor.
        if (!editMode) {
        	if (!point.isActive()) {
        		return;
        	}
        
        	showBearingOptions(id, position);
        } else {
        	if (!point.isPinned()) {
        		return;
        	}
    		
        	openBearingEditor(id);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
		Intent i;
		
        switch (item.getItemId()) {
        // Finishes the hosting activity, yet returns false, so the event is not reported as
        // consumed.
        case android.R.id.home:
        	getActivity().finish();
            return false;
        // This branch changes only the flag and the menu title; the action-bar edit button's text
        // and the delete button's visibility are left as they are.
        case R.id.menu_edit:
            if (editMode) {
            	editMenuItem.setTitle(getString(R.string.edit));
            	editMode = false;
            } else {
            	editMenuItem.setTitle(getString(R.string.done));
            	editMode = true;
            }
            
            return true;
		case R.id.menu_settings:
			//
			// preferences
			//
			i = new Intent(getActivity(), SettingsActivity.class);
			startActivity(i);
			
            return true;
		case R.id.menu_info:
			//
			// user guide
			//
			i = new Intent(getActivity(), UserGuideActivity.class);
			startActivity(i);
			
            return true;
        }
    
        return false;
    }
    
    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
	public void onPrepareOptionsMenu(Menu menu) {
	    super.onPrepareOptionsMenu(menu);
	}

    @Override
    public void onResume() {
    	super.onResume();
    	
    	// Preferences are reloaded before the cursor is rebuilt, because buildCursor formats
    	// coordinates with coordinateFormat.
    	loadPreferences();

    	// rebuild list view
    	cursorAdapter.changeCursor(buildCursor());
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
    	super.onSaveInstanceState(outState);

    	// listView is null if the view was never created; in that case neither key is written and
    	// onCreateView skips the restore.
    	if (listView != null) {
	    	outState.putParcelable("instance_state", listView.onSaveInstanceState());
	    	outState.putInt("selected_item", selectedPosition);	
    	}
    }
    
    private void confirmDelete() {
        // Store indices of the bearings to delete, collected in ascending order; deleteBearings
        // relies on that order when it walks the list backwards.
        final ArrayList<Integer> selectedIndices = new ArrayList<Integer>();
    	String messageStr = null;
        
        //
        // see if bearings are selected
        //
        int i = 0;
        // i counts every store entry, highlighted ones included, so each value is a true store
        // index and not a row position.
        for (NavigationPoint point : bearingStore.getBearings()) {
	        	
        	Integer pos = new Integer(i); 
	        	
        	if (!point.isHighlighted() && point.isPinned() && !selectedIndices.contains(pos)) {
    				selectedIndices.add(pos);
        	}
        		
        	i++;
        }
        
        // With nothing pinned, no dialog is shown and the method returns.
        if (selectedIndices.size() > 0) {
    			messageStr = getString(R.string.delete_bearings_message) + " ";	
        } else {
        	return;
        }
        	
    	// The count and the singular or plural word are added to the message, so three pinned
    	// bearings give the count 3 followed by the plural string.
    	messageStr += String.format("%d", selectedIndices.size()) + " ";
    	messageStr += (selectedIndices.size() == 1) ? getString(R.string.bearing) : getString(R.string.bearings);

    	messageStr += "'";
    	
        //
        // confirm delete
        //
    	AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(getString(R.string.delete_bearings_title))
		.setMessage(messageStr)
		.setCancelable(true)
		.setNegativeButton(context.getString(R.string.cancel),
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			}
		)
		.setPositiveButton(context.getString(R.string.delete),
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();

					// The final selectedIndices list was captured when the dialog was built; pins
					// changed while the dialog is open do not affect it.
					deleteBearings(selectedIndices);
				}
			}
		);
		
		// This overwrites the shared dialog field, so any earlier dialog held there can no longer
		// be reached through it.
		dialog = builder.create();
		dialog.getWindow().setGravity(Gravity.BOTTOM);
		
		// hitting the back key or touching elsewhere will cancel the dialog
		dialog.setCanceledOnTouchOutside(true);
		
		dialog.show();
    }

    private void openBearingEditor(long id) {
    	Bundle bundle = new Bundle();
    	bundle.putInt("bearing_set_index", (int) id);

		Intent intent = new Intent(getActivity(), BearingEntryActivity.class);
		
		intent.putExtra("extra_parms", bundle);
		startActivity(intent);
    }
    
    private void showBearingOptions(final long id, final int position) {
    	LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.bearing_selection, null, false);
        
        // get buttons and add listeners
        Button showButton = (Button) view.findViewById(R.id.showButton);
        
    		showButton.setOnClickListener(new View.OnClickListener() { 
    			@Override
			public void onClick(View v) {
				dialog.cancel();
	            	
            		// show bearing on the map 
            		showBearingOnMap(id, position);
			}
        });
        
    		Button addToButton = (Button) view.findViewById(R.id.addToButton);
    		ContentResolver contentResolver = getActivity().getContentResolver();
    		
		Cursor c = contentResolver.query(TraxColumns.contentUri, TraxColumns.idOnlyProjection, null, null, null);
		
		if (c != null) {
			// The add button is disabled when the provider has no rows, when
			// Keychain.getIabTtCount() is zero, or when the stored email address is empty.
			if ((c.getCount() == 0) || (Keychain.getIabTtCount() == 0) || Keychain.getEmailAddress().isEmpty()) {
				addToButton.setEnabled(false); 	
			}
		}
		
		c.close();
		
        // dialog.cancel() runs before anything else because this handler may assign a new dialog
        // to the same field; at this point the field still holds the options dialog.
        addToButton.setOnClickListener(new View.OnClickListener() { 
			@Override
			public void onClick(View v) {
				dialog.cancel();

				// Collects every active, non-highlighted bearing; the contains check keeps a point
				// from being listed twice.
				final ArrayList<NavigationPoint> points = new ArrayList<NavigationPoint>();
				
	        for (NavigationPoint point : bearingStore.getBearings()) {

        		if (!point.isHighlighted() && point.isActive() && !points.contains(point)) {
        			points.add(point);
        		}
	        }
	        
	        // copy of the selected points for the confirmation dialog
				final ArrayList<NavigationPoint> pointsCopy = new ArrayList<NavigationPoint>(points);
				
				// A confirmation that leads to team selection is shown only when at least one
				// bearing is active.
				if (points.size() == 0) {
					NavigationPoint point = bearingStore.getBearing((int) id);
					
					points.add(point);
				} else {
		        	AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder .setTitle("Add all selected bearings to the TraxTeam?")
				.setMessage("")
				.setCancelable(true)
				.setNegativeButton(context.getString(R.string.no),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					}
				)
				.setPositiveButton(context.getString(R.string.continue_string),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
		
							// pointsCopy is a snapshot taken before the points list is touched
							// again, so the selection passed on stays as it was when the user
							// confirmed.
							showTraxTeamSelect(pointsCopy);
						}
					}
				);
		
				dialog = builder.create();
				dialog.getWindow().setGravity(Gravity.BOTTOM);
		
				// hitting the back key or touching elsewhere will cancel the dialog
				dialog.setCanceledOnTouchOutside(true);
		
				dialog.show();
				}
			}
        });
        
        Button shareButton = (Button) view.findViewById(R.id.shareButton);
        // Sharing is available only when Keychain.getIabStFlag() is true.
        if (!Keychain.getIabStFlag()) {
            shareButton.setEnabled(false);
        }
        shareButton.setOnClickListener(new View.OnClickListener() { 
			@Override
			public void onClick(View v) {
				dialog.cancel();
	            
				final ArrayList<NavigationPoint> points = new ArrayList<NavigationPoint>();

	            for (NavigationPoint point : bearingStore.getBearings()) {
            		if (!point.isHighlighted() && point.isActive() && !points.contains(point)) {
            			points.add(point);
            		}
	            }
	            
				// When no bearing is active, the bearing whose row was clicked is shared alone, so
				// the exporter always receives at least one point.
				if (points.size() == 0) {
					points.add(bearingStore.getBearing((int) id));
				}

				KmlExporter exporter = new KmlExporter();
				exporter.shareBearings(getActivity(), points);
			}
        });

        //
        // show dialog
        //
    	AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder
	      .setTitle("")
	      .setView(view)
		.setCancelable(true)
		.setNegativeButton(getString(R.string.cancel),
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			}
		);
		
		// The options dialog is stored in the shared field so its three button handlers can close
		// it before they start their own actions.
		dialog = builder.create();
		dialog.getWindow().setGravity(Gravity.BOTTOM);
		
		// hitting the back key or touching elsewhere will cancel the dialog
		dialog.setCanceledOnTouchOutside(true);
		
		dialog.show();
    }

    private void deleteBearings(ArrayList<Integer> indices) {
        // walk the indices from the end so removals don't shift the remaining ones
        ListIterator li = indices.listIterator(indices.size());
     
        // Iterate backwards
        while (li.hasPrevious()) {
        	// The store index is read before any removal, and removals run from the highest index
        	// down; for indices [1, 3], removing 3 first leaves entry 1 where it was.
        	int i = (Integer) li.previous();
        	
    			// The start point must be read before removeBearing, because afterwards index i
    			// refers to a different bearing or none.
    			LatLng startPoint = CrosspointManager.getInstance().getBearing(i).getStartPoint();

    			Bundle bundle = new Bundle();
			bundle.putDouble("latitude", startPoint.latitude);
			bundle.putDouble("longitude", startPoint.longitude);
                
			// notify the main map activity that the bearing has been deleted
			Intent intent = new Intent("delete_bearing");
			intent.putExtra("extra_parms", bundle);
                
			// The broadcast carries only the start coordinates; receivers have no store index,
			// which would be out of date after the removal anyway.
			LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

			// remove the bearing
        		CrosspointManager.getInstance().removeBearing(i);
        }
        
        // Once the last bearing is deleted the activity is finished rather than showing an empty
        // list.
        if (CrosspointManager.getInstance().getBearingCount() == 0) {
        	getActivity().finish();
        } else {
        	// Store indices shift after deletion, so a kept highlight could point at the wrong
        	// bearing; it is cleared instead.
        	selectedPosition = -1;
    	
        	setListAdapter(cursorAdapter);
        	cursorAdapter.changeCursor(buildCursor());

        	listView.invalidateViews();
        }
    }

	private MatrixCursor buildCursor() {
		CrosspointManager store = CrosspointManager.getInstance();

		// Column names match those read in bindView; "_id" is required for CursorAdapter and
		// carries the store index.
		MatrixCursor cursor = new MatrixCursor(new String[] { "coordinates", "magnetic", "true_north", "datetime", "_id" });

		// getBearingCount is called on every pass, so the bound follows the store size.
		for (int i = 0; i < store.getBearingCount(); i++) {
			NavigationPoint point = store.getBearings().get(i);

			// Highlighted bearings get no row, but i still advances, so a store of [A, B
			// highlighted, C] yields rows A with _id 0 and C with _id 2.
			if (!point.isHighlighted()) {
				LatLng geoPoint = point.getStartPoint();
				String latLongStr = "";
				AppUtils.FormattedPosition position = AppUtils.formatCoordinates(geoPoint.latitude, geoPoint.longitude, coordinateFormat);

				// Styles 0 to 2 use the first two formatted parts; style 3 joins the third and
				// fourth parts before the fifth and sixth; style 4 leaves out the fourth.
				switch (coordinateFormat) {
				case 0:
				case 1:
				case 2:
					latLongStr += position.getFirst() + ",  " + position.getSecond();
					break;
				case 3:
					latLongStr += position.getThird() + position.getFourth() + "  " + position.getFifth() + "  " + position.getSixth();

					break;
				case 4:
					latLongStr += position.getThird() + "  " + position.getFifth() + "  " + position.getSixth();

					break;
				}

				// One decimal place in MapConstants.DEFAULT_LOCALE, with a degree sign appended,
				// so a normalized heading of 12.34 is shown as 12.3°.
				String trueBearingStr = String.format(MapConstants.DEFAULT_LOCALE, "%2.1f", AppUtils.normalizeDegrees(point.getHeading())) + "\u00b0";
				// Magnetic bearing is the heading minus the declination, normalized and formatted
				// the same way as the true bearing.
				String magBearingStr = String.format(MapConstants.DEFAULT_LOCALE, "%2.1f", AppUtils.normalizeDegrees(AppUtils.subtract(point.getHeading(), point.getDeclination()))) + "\u00b0";

				// A time of 0 is treated as not recorded; any other value is read as epoch
				// milliseconds and formatted with the device's default locale and time zone.
				String time = point.getDateTime() == 0L ? getString(R.string.unknown) : new SimpleDateFormat( "MM/dd/yyyy  HH:mm:ss").format(new Date(point.getDateTime()));
				
				// The order of values must match the column order declared above.
				cursor.addRow(new Object[] { latLongStr, magBearingStr, trueBearingStr, time, i });
			}
		}

		return cursor;
	}

	/**
	 * Hands the bearing's position, declination and store index to broadcast receivers, then
	 * closes this screen so the map is visible.
	 */
	private void showBearingOnMap(long id, int position) {
    		// id is the store index taken from the row's _id, not the row position.
    		NavigationPoint point = CrosspointManager.getInstance().getBearing((int) id);
    		Bundle bundle = new Bundle();
    		bundle.putDouble("latitude", point.getStartPoint().latitude);
    		bundle.putDouble("longitude", point.getStartPoint().longitude);
    		bundle.putFloat("declination", point.getDeclination());
    		bundle.putInt("position", (int) id);
                
    		// show bearing on map in the background
    		Intent intent = new Intent("show_bearing");
    		intent.putExtra("extra_parms", bundle);

    		// The broadcast goes out before finish so receivers get the bearing's data while this
    		// screen closes.
    		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    		
    		getActivity().finish();
	}
	
    private void showTraxTeamSelect(final ArrayList<NavigationPoint> points) {
    	LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.traxteam_select_list, null, false);
        
        // This local list view holds the team choices and hides the fragment's listView field
        // inside this method.
        ListView listView = (ListView) view.findViewById(R.id.listview);
        
        listView.setItemsCanFocus(true);
        listView.setSelector(ContextCompat.getDrawable(context, R.drawable.selection_light_blue));
        listView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
	    listView.setDivider(new ColorDrawable(Color.LTGRAY));
	    listView.setDividerHeight(4);
	    
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        	@Override
        	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        		// Cancelling first closes the picker before the provider query and the API calls
        		// run.
        		traxTeamDialog.cancel();
        		
        		// look up the chosen TraxTeam
        		ContentResolver contentResolver = getActivity().getContentResolver();

        		// id is the team row's _id taken from the picker cursor, so this reads back the
        		// full record for that team.
        		Cursor teamCursor = contentResolver.query(TraxColumns.contentUri, 
        			TraxColumns.fullProjection, 
        			"_id=?", 
        			TraxColumns.idSelectionArgs(id), 
        			null);

        		// The identifier column is read only if the lookup found a row; each selected
        		// bearing is then added to that team one call at a time.
        		if ((teamCursor != null) && teamCursor.moveToFirst()) {
        			String identifier = teamCursor.getString(teamCursor.getColumnIndex("identifier"));
        			
        			for (NavigationPoint point : points) {
        				TraxTeamApi.addBearing(getActivity(), identifier, point);
				}
        		}
        		
				teamCursor.close();
        	}
        });
        
    	// The "_id" column makes the adapter report each team's provider id as the item id used in
    	// the click handler above.
    	MatrixCursor cursor = new MatrixCursor(new String[] { "description", "_id" });

    	SimpleCursorAdapter adapter = new SimpleCursorAdapter(context, 
     	    R.layout.traxteam_select_list_item, 
     	    cursor, 
     	    new String[] { 
     	    	"description" 
     	    }, 
     	    new int[] { 
     	    	R.id.description 
     	    },
     	    0);
     	    	    
       listView.setAdapter(adapter);

		ContentResolver contentResolver = context.getContentResolver();
		
		// Only rows whose type is 'T' become choices in the picker.
		Cursor c = contentResolver.query(TraxColumns.contentUri, TraxColumns.searchProjection, "type='T'", null, null);
		
		// If the query returns null, no dialog is shown.
		if (c != null) {
			if (c.moveToFirst()) {
				do {
            		String description = c.getString(c.getColumnIndex("description"));
            		long teamId = c.getLong(c.getColumnIndex("_id"));

            		cursor.addRow(new Object[] { description, teamId });
				} while (c.moveToNext());
			}
    		 
			c.close();
			
			// All rows are added to the cursor before it is handed to the adapter, so the list is
			// complete when the dialog opens.
			adapter.changeCursor(cursor);
		
	    	AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder
		      .setTitle(getResources().getString(R.string.traxteam_active))
			.setView(view)
			.setCancelable(true)
			.setNegativeButton(getString(R.string.cancel),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				}
			);
			
			// The field is assigned before show(), so the item-click listener finds this dialog
			// when it calls cancel.
			traxTeamDialog = builder.create();
			traxTeamDialog.getWindow().setGravity(Gravity.BOTTOM);
			
			// hitting the back key or touching elsewhere will cancel the dialog
			traxTeamDialog.setCanceledOnTouchOutside(true);
			
			traxTeamDialog.show();
		}
    }
    
    private void loadPreferences() {
    	// load preferences
    	followLocation = preferences.getBoolean("follow_location", false);
    	// The coordinate style is stored as a string; a value that is not an integer makes
    	// parseInt throw NumberFormatException.
    	coordinateFormat = Integer.parseInt(preferences.getString("coordinates", "0"));
    }

    /**
     * Reached only through real toggles, because getView detaches it while it sets each checkbox;
     * the tag is the store index written in bindView.
     */
    private CompoundButton.OnCheckedChangeListener checkedChangeListener = new CompoundButton.OnCheckedChangeListener() {
    	@Override
    	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
	    	//
	    	// persist selection change
	    	//
	    	int bearingId = (Integer) buttonView.getTag();
	    	// The point is looked up by store index, so the change is made to the same object the
	    	// rest of the fragment uses.
	    	NavigationPoint point = CrosspointManager.getInstance().getBearing(bearingId);

	    	if (!editMode) {
	    		if (isChecked) {
	    			if (!point.isActive()) {
	    				bearingStore.insertBearing(point);
	    			}
	    		} else {
	    			if (point.isActive()) {
	    				bearingStore.removeCrosspointsFor(point);
	    			}
	    		}
	    		
	    		// The flag is set after the checks above, because those checks read the previous
	    		// active state to decide between insertBearing and removeCrosspointsFor.
	    		point.setActive(isChecked);
	    	} else {
	    		if (isChecked) {
	    			// One per toggle: checking two rows and then unchecking one leaves
	    			// selectedCount at 1, so the delete button stays enabled.
	    			selectedCount++;
	    		} else {
	    			selectedCount--;
	    		}

	    		if (selectedCount > 0) {
	    			deleteButton.setEnabled(true);
	    			deleteButton.setTextColor(Color.RED);
	    		} else {
	    			deleteButton.setEnabled(false);
	    			deleteButton.setTextColor(Color.GRAY);
	    		}
	    		
	    		point.setPinned(isChecked);
	    	}
    	}
    };
}
