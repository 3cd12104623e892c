/*
 * At launch it checks whether any welcome step still applies; if so it hands over to
 * WelcomeActivity and finishes. Otherwise it shows the map fragment and starts GCM registration. A
 * notification intent, whether it arrives at creation or later through onNewIntent, goes through
 * handleNotification, which cancels that notification and may show a team invitation.
 */
package com.welmeto.sigtrax.ui;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.welmeto.sigtrax.R;
import com.welmeto.sigtrax.classes.TraxTeamApi;
import com.welmeto.sigtrax.gcm.GcmRegistrationIntentService;
import com.welmeto.sigtrax.welcome.WelcomeActivity;

/**
 * The launcher: sends the user through the welcome steps first, then hosts the map and takes
 * the intents of tapped notifications.
 */
public class MapActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (WelcomeActivity.hasApplicableStep(this)) {
			startActivity(new Intent(this, WelcomeActivity.class));
			// Returning before setContentView means the map is never built for a launch that is
			// handed to the welcome steps.
			finish();
			return;
		}
		setContentView(R.layout.activity_singlepane_empty);
		// On recreation the fragment manager restores the map fragment by itself, and registration
		// runs only on a fresh start.
		if (savedInstanceState == null) {
			getFragmentManager().beginTransaction()
					.add(R.id.root_container, new MapFragment(), "map").commit();
			startService(new Intent(this, GcmRegistrationIntentService.class));
		}
		handleNotification(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent makes getIntent return this newest intent from now on.
		setIntent(intent);
		handleNotification(intent);
	}

	private void handleNotification(Intent intent) {
		Bundle extras = intent.getExtras();
		if (extras == null || !extras.containsKey("notification_id")) {
			return;
		}
		((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE))
				.cancel(extras.getInt("notification_id"));
		if (extras.containsKey("member_invite")) {
			TraxTeamApi.showInvitationDialog(this, extras);
		}
		// Taken once: a later recreation does not show the dialog again.
		intent.removeExtra("notification_id");
	}
}
