/*
 * Builds the app's information screen: it shows the installed version name and wires six buttons.
 * Four buttons launch intents: the user guide, the store, the support web page and the EULA. One
 * button shows a compass help dialog read from an HTML asset. The last shows the open-source
 * license text in an alert dialog. The click listeners rely on the context captured in onCreate.
 */
package com.welmeto.sigtrax.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.welmeto.sigtrax.R;
import com.welmeto.sigtrax.util.AppUtils;

public class InfoFragment extends Fragment {
	
	/**
	 * Host activity, stored in onCreate and used by the click listeners.
	 */
	private Context context;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		context = getActivity();
		
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {		
		
		ViewGroup rootView = (ViewGroup) inflater
				.inflate(R.layout.info_page, container, false);
		
		rootView.setBackgroundDrawable(AppUtils.createTiledBackground(context));

		// Lets the fragment take part in options item selection, where home closes the activity.
		setHasOptionsMenu(true);

		AppUtils.setupActionBar(getActivity());
		
		// set the application version number
		TextView tv = (TextView)rootView.findViewById(R.id.version_text);
		// If the package lookup fails, the version view keeps the text set in the layout.
		try {
			PackageInfo pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
			String version = pInfo.versionName;
			tv.setText(version);
		} catch (PackageManager.NameNotFoundException e) {}
	    
		// The variable b is reused for each button; each listener is bound before b moves on to
		// the next button.
		Button b = (Button)rootView.findViewById(R.id.user_guide_button);
		b.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(context, UserGuideActivity.class);
				startActivity(i);				
			}
		});

		b = (Button)rootView.findViewById(R.id.compass_button);
		b.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The one-argument constructor stores the context, but onCreateDialog builds the
				// dialog from getActivity().
				CompassDialogFragment dlg = new CompassDialogFragment(context);
		        // The tag names this dialog inside the fragment manager.
		        dlg.show(getFragmentManager(), "MyDialog");
			}
		});

		b = (Button)rootView.findViewById(R.id.store_button);
		b.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(getActivity(), IabStoreActivity.class);
				startActivity(i);				
			}
		});

	    b = (Button)rootView.findViewById(R.id.support_button);
		b.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens the support page in whichever app handles a view intent for this URL.
				Uri uriUrl = Uri.parse("http://www.vendor.example#support");
				Intent i = new Intent(Intent.ACTION_VIEW, uriUrl);
				startActivity(i);				
			}
		});
		
	    b = (Button)rootView.findViewById(R.id.eula_button);
		b.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(context, EulaActivity.class);
				startActivity(i);				
			}
		});
		
	    b = (Button)rootView.findViewById(R.id.license_button);
		b.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				com.google.android.gms.common.GoogleApiAvailability availability = com.google.android.gms.common.GoogleApiAvailability.getInstance();
				// Any result other than SUCCESS makes the click do nothing.
				int resultCode = availability.isGooglePlayServicesAvailable(context);
				if (resultCode == com.google.android.gms.common.ConnectionResult.SUCCESS)  {
					// The license text comes from Google Play services and is shown as plain
					// message text.
					String licenseInfo = availability.getOpenSourceSoftwareLicenseInfo(context.getApplicationContext());
			        AlertDialog.Builder licenseDialog = new AlertDialog.Builder(
			        		getActivity());
			        licenseDialog.setPositiveButton(
			            getString(R.string.ok), 
			            new DialogInterface.OnClickListener() {
						              // OK closes only this dialog.
						              public void onClick(DialogInterface dialog,
						                  int which) {
						            	  dialog.dismiss();
						              }
						          });
			        // The title is a fixed string, not a string resource.
			        licenseDialog.setTitle("Legal Notices");
			        licenseDialog.setMessage(licenseInfo);
			        licenseDialog.show();
			    } 
			}
		});
	    
		return rootView;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// Home closes the host activity; other items return false so other handlers may take
			// them.
			getActivity().finish();
			return true;
		default:
			return false;
		}
	}
	
	// a dialog to display compass help.
	public static class CompassDialogFragment extends DialogFragment {

		private Context context;

		/**
		 * Fragments must have a public no-argument constructor so the framework can re-create
		 * them. On that path context is never set, so the dialog is built on getActivity().
		 */
		public CompassDialogFragment() {
		}
		
		// Constructor that is called when the object is created
		public CompassDialogFragment(Context context) {
			this.context = context;
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			// Reads the help HTML from assets each time the dialog is created, and Html.fromHtml
			// turns it into styled text for the message.
			String textHelp = AppUtils.readAsset(getActivity(), "www/compass_help.html");

			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setMessage(Html.fromHtml(textHelp));
			builder.setPositiveButton(getString(R.string.ok),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
						}
					});
			return builder.create();
		}
	}
		
}
