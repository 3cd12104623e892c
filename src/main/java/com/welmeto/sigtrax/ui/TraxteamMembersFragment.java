/*
 * Lists the members of one trax team from the content provider, leaving out the signed-in user,
 * and lets the team's creator invite or delete members. A CursorLoader with id 555 queries member
 * rows for the team identifier in the fragment arguments; its result flows through onLoadFinished
 * into showMembers, which swaps the cursor into the SimpleCursorAdapter built in onCreate.
 * Invitations and deletions are sent through TraxTeamApi, and the list is reloaded when certain
 * local broadcasts arrive while the fragment is resumed. The custom action bar holds the add and
 * edit buttons, and the edit button toggles editMode, which decides whether tapping a row offers
 * deletion.
 */
package com.welmeto.sigtrax.ui;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.ListFragment;
import android.app.LoaderManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.Loader;
import android.database.Cursor;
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
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.welmeto.sigtrax.R;
import com.welmeto.sigtrax.classes.TraxTeamApi;
import com.welmeto.sigtrax.content.SigTraxContract;
import com.welmeto.sigtrax.settings.SettingsActivity;
import com.welmeto.sigtrax.util.AppUtils;
import com.welmeto.sigtrax.util.Keychain;

public class TraxteamMembersFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor> {
	private ListView memberList;
	private SimpleCursorAdapter memberAdapter;
	private SwipeRefreshLayout refreshLayout;
	private Context hostContext;
	/**
	 * Team identifier taken from the "identifier" argument; used for invites, swipe-to-refresh
	 * downloads and deletions.
	 */
	private String teamIdentifier = "";
	private int selectedPosition = -1;
	/**
	 * Kept so reloadMembers can hand the same bundle to restartLoader, whose onCreateLoader reads
	 * "identifier" from it.
	 */
	private Bundle arguments;
	private LocalBroadcastManager broadcastManager;
	private IntentFilter refreshFilter;
	private Button editButton;
	/**
	 * True while the edit button reads "done"; in that state a row tap opens the delete
	 * confirmation. showMembers resets it to false when the list comes back empty.
	 */
	private boolean editMode = false;
	/**
	 * From the "is_creator" argument, false when absent; decides the list's choice mode and
	 * whether the edit button starts hidden and disabled.
	 */
	private boolean isCreator = false;

	/**
	 * Registered in onResume and unregistered in onPause, so these broadcasts are handled only
	 * while the fragment is resumed.
	 */
	private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			if (action.equals("refresh_activity")) {
				// A "refresh_activity" intent must carry an "extra_parms" bundle with a "success"
				// flag; the list reloads only on success, but the refresh spinner is stopped
				// either way.
				Bundle parms = intent.getBundleExtra("extra_parms");
				boolean success = parms.getBoolean("success");

				if (success)
					reloadMembers();

				refreshLayout.setRefreshing(false);
			}

			if (action.equals("refresh_bearings"))
				reloadMembers();

			// A "terminated" broadcast closes the whole host activity, not just this fragment.
			if ( action.equals("terminated") ) 
				getActivity().finish();
		}
	};



	/**
	 * Restarts loader 555 so onCreateLoader builds a fresh query and the new cursor reaches the
	 * adapter through onLoadFinished. The id matches the one given to initLoader in onCreate, so
	 * the existing loader is replaced rather than a second one started.
	 */
	private void reloadMembers() {
		LoaderManager loaderManager = getLoaderManager();
		loaderManager.restartLoader(555, arguments, this);
		memberList.invalidate();
	}



	/**
	 * This is an invitation dialog where user must enter a name to invite to join
	 * a trax.
	 */
	private void showInviteDialog(final String traxIdentifier) {
		// A fresh layout is inflated on every call, so when the error dialogs reopen this dialog
		// the input field starts empty.
		LayoutInflater inflater = getActivity().getLayoutInflater();
		View dialogLayout = inflater.inflate(R.layout.traxteam_member_invite, null, false);
		final EditText inputField = (EditText) dialogLayout.findViewById(R.id.input);
		AlertDialog.Builder builder = new AlertDialog.Builder(hostContext);
		builder.setTitle(getString(R.string.traxteam_member_invite)).setView(dialogLayout)
			.setCancelable(true).setPositiveButton(hostContext.getString(R.string.add), new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int id) {
					String name = inputField.getText().toString().trim();

					// A name is rejected when it is empty after trimming, longer than 8
					// characters, or equal to the signed-in user's name; for example "  bob  "
					// trims to "bob" (3 characters) and passes, while "robertson" (9) fails. The
					// own-name check is needed here because the loader query excludes the user, so
					// hasMember would never find it.
					if ( name.length() == 0 || name.length() > 8 || name.compareTo(Keychain.getUsername()) == 0 )
						showMemberError(traxIdentifier, name);
					else if ( hasMember(name) )
						showDuplicateMemberError(traxIdentifier, name);
					else {
						// The request is sent with the trimmed name and the trax identifier this
						// dialog was opened for.
						TraxTeamApi.inviteMember(getActivity(), name, traxIdentifier);
						dialog.cancel();
					}

				}
			}).setNegativeButton(hostContext.getString(R.string.cancel), new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});

		AlertDialog dialog = builder.create();
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
	}


	/**
	 * Show message letting user know that this member is already 
	 * in the trax.
	 * @param traxIdentifier The identifier of this trax.
	 * @param memberName The username of the team member that the user 
	 * has already added.
	 */
	private void showDuplicateMemberError(final String traxIdentifier, String memberName) {
		// Pressing OK reopens the invite dialog for the same trax so another name can be tried;
		// cancelling or touching outside ends the invite flow.
		AlertDialog.Builder  builder = new AlertDialog.Builder(hostContext);
		builder.setTitle(hostContext.getResources().getString(R.string.traxteam_member_error_title))
		.setMessage(hostContext.getResources().getString(R.string.traxteam_duplicate_member_error_message, memberName))
		.setCancelable(true)
		.setPositiveButton(hostContext.getString(R.string.ok), new DialogInterface.OnClickListener() {    			 
			public void onClick(DialogInterface dialog, int which) {       
				showInviteDialog(traxIdentifier);
				dialog.cancel();
			}
		});

		AlertDialog dialog = builder.create();
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
	}


	/**
	 * Same flow as showDuplicateMemberError, but shows the invalid-name message formatted with the
	 * rejected name, which may be empty.
	 */
	private void showMemberError(final String traxIdentifier, String memberName) {
		AlertDialog.Builder  builder = new AlertDialog.Builder(hostContext);
		builder.setTitle(hostContext.getResources().getString(R.string.traxteam_member_error_title))
		.setMessage(hostContext.getResources().getString(R.string.traxteam_member_error_message, memberName))
		.setCancelable(true)
		.setPositiveButton(hostContext.getString(R.string.ok), new DialogInterface.OnClickListener() {    			 
			public void onClick(DialogInterface dialog, int which) {       
				showInviteDialog(traxIdentifier);
				dialog.cancel();
			}
		});

		AlertDialog dialog = builder.create();
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
	}


	/**
	 * Walks every row of the adapter's current cursor looking for an exact, case-sensitive match
	 * on the "name" column and stops at the first hit. Before the first load there is no cursor,
	 * and it returns false.
	 */
	private boolean hasMember(String memberName) {
		boolean hasName = false;
		Cursor cursor = memberAdapter.getCursor();

		if ( cursor != null ) {
			cursor.moveToFirst();

			while ( !cursor.isAfterLast() ) {
				String name = cursor.getString(cursor.getColumnIndex("name"));

				if ( name.equals(memberName) ) {
					hasName = true;
					break;
				}

				cursor.moveToNext();
			}
		}				

		return hasName;
	}


	public void showMembers(Loader<Cursor> loader, Cursor data) {	
		// Load results that arrive after the fragment has left its activity are dropped.
		if ( getActivity() == null ) return;

		// With rows present, the edit button is shown. With none, it is hidden, and edit mode is
		// switched off with its label reset, so later results never start in delete mode.
		if ( data.getCount() > 0 ) {
			editButton.setVisibility(View.VISIBLE);
		}
		else {
			editButton.setVisibility(View.GONE);
			editMode = false;
			editButton.setText(getString(R.string.edit));
		}
		
		SimpleCursorAdapter adapter = (SimpleCursorAdapter) getListAdapter();
		// swapCursor, unlike changeCursor, does not close the previous cursor, which stays under
		// the CursorLoader's management.
		adapter.swapCursor(data);		
	}



	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The activity captured here is the context used for the adapter, dialogs, backgrounds and
		// the broadcast manager.
		hostContext = getActivity();

		// Mapping to the fields in the layout.
		final String[] mapFields = new String[] {
				"name",
				"status"
		};

		// And the UI elements which need their fields set.
		final int[] mapViews = new int[] { 
				R.id.member_name,
				R.id.status
		};

		// The adapter starts with no cursor, and rows appear once the loader delivers. The "name"
		// column it maps is also what hasMember and the delete dialog read.
		memberAdapter = new SimpleCursorAdapter(getActivity(), R.layout.traxteam_member_list_item, null, mapFields, mapViews, 0);
		setListAdapter(memberAdapter);

		// Arguments must be set and contain "identifier"; "is_creator" defaults to false and
		// "position" is optional.
		arguments = getArguments();
		teamIdentifier = arguments.getString("identifier");
		isCreator = arguments.getBoolean("is_creator");
		
		// Uses the same id 555 that reloadMembers later restarts.
		getLoaderManager().initLoader(555, arguments, this);

		if ( arguments.containsKey("position") )
			selectedPosition = arguments.getInt("position");

		/* Define an intent filter for the local broadcasts that 
		 * tell this list to refresh. */
		broadcastManager = LocalBroadcastManager.getInstance(hostContext);
		// Only the filter is built here; the receiver is registered against it in onResume.
		refreshFilter = new IntentFilter();
		refreshFilter.addAction("refresh_activity");
		refreshFilter.addAction("refresh_bearings");
		refreshFilter.addAction("terminated");
	}



	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		CursorLoader cursorLoader = null;

		// Selects the team's member rows except the one named after the signed-in user, so the
		// user never appears in their own list. The team identifier comes from the loader's args
		// bundle, not the field.
		cursorLoader = new CursorLoader(getActivity(), 
				SigTraxContract.MemberColumns.contentUri, 
				SigTraxContract.MemberColumns.projection,
				"traxteam=? AND name!=?",
				SigTraxContract.MemberColumns.pairSelectionArgs(args.getString("identifier"), Keychain.getUsername()),
				null );

		return cursorLoader;		
	}


	@Override
	public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.bearing_entry_menu, menu);
	}



	@Override	
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.refresh_list_with_empty_container, container, false);
		
		// The empty-state layout goes into the android.R.id.empty container, which ListFragment
		// shows in place of the list when the adapter has no rows.
		inflater.inflate(R.layout.empty_members_list, (ViewGroup) rootView.findViewById(android.R.id.empty), true);

		rootView.setBackgroundDrawable(AppUtils.createTiledBackground(hostContext));

		memberList = (ListView) rootView.findViewById(android.R.id.list);
		memberList.setItemsCanFocus(true);
		memberList.setSelector(ContextCompat.getDrawable(hostContext, R.drawable.selection_light_blue));

		// Only a creator's list allows a row to be marked as chosen.
		if ( isCreator ) 
			memberList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		else
			memberList.setChoiceMode(ListView.CHOICE_MODE_NONE);
		
		memberList.setDivider(new ColorDrawable(Color.LTGRAY));
		memberList.setDividerHeight(4);
		
		refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_container);
		refreshLayout.setColorSchemeResources(android.R.color.holo_blue_bright, 
				android.R.color.holo_green_light, 
				android.R.color.holo_orange_light, 
				android.R.color.holo_red_light);
		// A pull asks TraxTeamApi to download the team's members; the spinner is turned off only
		// in the refresh_activity branch of refreshReceiver.
		refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				TraxTeamApi.downloadTraxMembers(getActivity(), teamIdentifier, true);
			}
		});

		ActionBar actionBar = AppUtils.setupActionBar(getActivity());
		// Inflating with the action bar's themed context makes the custom view pick up the bar's
		// theme.
		LayoutInflater inflator = (LayoutInflater) actionBar.getThemedContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = inflator.inflate(R.layout.traxteam_actionbar, null);

		TextView title = (TextView) v.findViewById(R.id.title);
		title.setText(getResources().getString(R.string.traxteam_members_title));

		// ===========================================
		// Add button
		// ===========================================
		ImageButton addButton = (ImageButton) v.findViewById(R.id.addButton);
		addButton.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View view) {
				showInviteDialog(teamIdentifier);
			}
		});

		// ===========================================
		// Edit button
		// ===========================================
		editButton = (Button) v.findViewById(R.id.editButton);
		editButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if ( editMode == false ) {
					((Button) v).setText(getString(R.string.done));
					editMode = true;
				}
				else {
					((Button) v).setText(getString(R.string.edit));
					editMode = false;
				}				
			}
		});

		// The mask covers custom, title and home, but only custom is set, so the title and home
		// icon are hidden and the inflated view fills the bar.
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM,
				ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_SHOW_HOME);
		ActionBar.LayoutParams layoutParams = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT);
		actionBar.setCustomView(v, layoutParams);

		// Hidden and disabled for non-creators, so its click listener cannot switch editMode on.
		if ( isCreator == false ) {
			editButton.setVisibility(View.GONE);
			editButton.setEnabled(false);
		}

		// Needed for onCreateOptionsMenu and onOptionsItemSelected to be called for this fragment.
		setHasOptionsMenu(true);
		return rootView;
	}


	@Override
	public void onListItemClick(ListView l, final View v, int position, final long id) {
		super.onListItemClick(memberList, v, position, id);

		// Rows are redrawn on every tap, whether or not edit mode is on.
		memberList.invalidateViews();

		if ( editMode ) {
			TextView nameField = (TextView) v.findViewById(R.id.member_name);
			String name = nameField.getText().toString();

			AlertDialog.Builder  builder = new AlertDialog.Builder(hostContext);
			builder.setTitle(getString(R.string.traxteam_member_delete_title))
			.setMessage(getString(R.string.traxteam_member_delete_message, name))
			.setCancelable(true)
			.setPositiveButton(getString(R.string.delete), new DialogInterface.OnClickListener() {					 
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The adapter's row id (_id) is used to fetch the member's "identifier"
					// column, which is what deleteMember receives; if no row matches, nothing is
					// sent, and the cursor is closed in both cases.
					Cursor cursor = getActivity().getContentResolver().query(SigTraxContract.MemberColumns.contentUri, 
							SigTraxContract.MemberColumns.projection, 
							"_id=?", 
							SigTraxContract.MemberColumns.idSelectionArgs(id), null);

					if ( cursor != null ) {
						if ( cursor.moveToFirst() ) {
							String identifier = cursor.getString(cursor.getColumnIndex("identifier"));
							TraxTeamApi.deleteMember(getActivity(), teamIdentifier, identifier);
						}

						cursor.close();
					}
				}
			})
			.setNegativeButton(hostContext.getString(R.string.cancel), new DialogInterface.OnClickListener() {				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
				}
			});

			AlertDialog dialog = builder.create();
			dialog.setCanceledOnTouchOutside(true);
			dialog.show();
		}
	}


	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		showMembers(loader, data);
	}


	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent = null;
		int itemId = item.getItemId();

		// Settings and info start an activity and report the item as handled; Home finishes the
		// host activity but returns false, and any other item falls through to false.
		switch (itemId) {
		case R.id.menu_settings: {
			intent = new Intent(getActivity(), SettingsActivity.class);				
			break;
		}

		case R.id.menu_info: {
			intent = new Intent(getActivity(), UserGuideActivity.class);
			break;
		}		

		case android.R.id.home:
			getActivity().finish();
			return false;
		}

		if (intent != null) {
			startActivity(intent);
			return true;
		}

		return false;
	}	




	@Override
	public void onPause() {
		// Pairs with the registration in onResume, so no broadcast reaches the receiver while the
		// fragment is paused.
		broadcastManager.unregisterReceiver(refreshReceiver);
		super.onPause();
	}



	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
	}



	@Override
	public void onResume() {
		super.onResume();
		broadcastManager.registerReceiver(refreshReceiver, refreshFilter);	
	}


	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

}
