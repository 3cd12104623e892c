/*
 * Lists this device's team records, the rows of type 'T', by description, and queries them again
 * each time the list resumes. Tapping a team offers three actions. Bearings and members replace
 * the list in the same container and receive the team's identifier and a creator flag as
 * arguments. The third action broadcasts the team's identifier locally under "show_traxteam" and
 * then finishes the activity.
 */
package com.welmeto.sigtrax.ui;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ListFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

import com.welmeto.sigtrax.R;
import com.welmeto.sigtrax.content.SigTraxContract.TraxColumns;
import com.welmeto.sigtrax.util.Keychain;

/**
 * Lists the teams on this device; a team opens its bearings or its members, or goes onto the map.
 */
public class TraxTeamActivity extends SinglePaneActivity {

	@Override
	protected Fragment createFragment() {
		return new TeamListFragment();
	}

	public static class TeamListFragment extends ListFragment {

		@Override
		public void onResume() {
			super.onResume();
			// Querying in onResume refreshes the list when the user comes back from a team's
			// bearings or members screen.
			Cursor cursor = getActivity().getContentResolver().query(TraxColumns.contentUri,
					TraxColumns.fullProjection, "type='T'", null, null);
			setListAdapter(new SimpleCursorAdapter(getActivity(), android.R.layout.simple_list_item_1,
					cursor, new String[] {"description"}, new int[] {android.R.id.text1}, 0));
		}

		@Override
		public void onListItemClick(ListView list, View view, int position, long id) {
			// The adapter's item is the cursor itself, moved to this row, so the values are read
			// into finals before the dialog opens.
			Cursor cursor = (Cursor) list.getItemAtPosition(position);
			final String identifier = cursor.getString(cursor.getColumnIndex("identifier"));
			// True only when the stored username equals the row's creator_name; a null
			// creator_name gives false.
			final boolean isCreator = Keychain.getUsername().equals(
					cursor.getString(cursor.getColumnIndex("creator_name")));
			new AlertDialog.Builder(getActivity())
					.setTitle(cursor.getString(cursor.getColumnIndex("description")))
					.setItems(R.array.traxteam_actions, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Bundle args = new Bundle();
							args.putString("identifier", identifier);
							args.putBoolean("is_creator", isCreator);
							if (which == 0) {
								open(new TraxteamBearingsFragment(), args);
							} else if (which == 1) {
								open(new TraxteamMembersFragment(), args);
							} else {
								Bundle parms = new Bundle();
								parms.putString("record_id", identifier);
								Intent intent = new Intent("show_traxteam");
								intent.putExtra("extra_parms", parms);
								LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
								getActivity().finish();
							}
						}
					}).show();
		}

		private void open(Fragment fragment, Bundle args) {
			fragment.setArguments(args);
			// The transaction goes on the back stack, so Back returns to the team list.
			getFragmentManager().beginTransaction().replace(R.id.root_container, fragment)
					.addToBackStack(null).commit();
		}
	}
}
