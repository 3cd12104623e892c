/*
 * Runs whole TraxTeam flows under Robolectric against a local TraxTeamServer: the app registers
 * through TraxTeamApi, and the tests drive its activities, dialogs and content provider, then
 * check both the local tables and the server's own answers over HTTP. Setup points server_url at
 * the server, records a team purchase and refreshes billing so that Keychain counts one team
 * subscription. Server replies arrive off the main thread, so helpers poll with await, which
 * sleeps and idles the main looper until a condition holds. Pushes are never sent over a network:
 * push() reads the ids the server recorded and hands each one to GcmMsgListenerService.
 */
package com.welmeto.sigtrax.classes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.android.vending.billing.InAppBillingService;
import com.welmeto.sigtrax.R;
import com.welmeto.sigtrax.content.SigTraxContract;
import com.welmeto.sigtrax.gcm.GcmMsgListenerService;
import com.welmeto.sigtrax.gcm.GcmRegistrationIntentService;
import com.welmeto.sigtrax.iab.IabManager;
import com.welmeto.sigtrax.settings.SettingsActivity;
import com.welmeto.sigtrax.ui.ArchiveActivity;
import com.welmeto.sigtrax.ui.MapActivity;
import com.welmeto.sigtrax.ui.MapScreens;
import com.welmeto.sigtrax.ui.TraxTeamActivity;
import com.welmeto.sigtrax.util.Keychain;
import com.welmeto.sigtrax.welcome.WelcomeActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

import traxteam.server.TraxTeamServer;

/** TraxTeam jobs through the Settings, archive, teams, members and map screens and pushes, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class TraxTeamTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private TraxTeamServer server;
    private Activity activity;

    @Before
    public void start() throws Exception {
        // Port 0 lets the server pick a free port, which is read back through getPort for the URL.
        server = new TraxTeamServer(0, "stubs/traxteam.p12");
        app.getSharedPreferences("com.sigtrax.preferences", Context.MODE_PRIVATE).edit()
                .putString("server_url", "https://localhost:" + server.getPort()).commit();
        // The purchase is recorded before IabManager is built so that refreshPurchases finds it;
        // idling the looper delivers the result before the count is checked.
        new InAppBillingService(app).recordPurchase(MapConstants.TEAM_PRODUCT_IDS.get(0), null, 0);
        IabManager billing = new IabManager(app);
        billing.setSkus(MapConstants.DATA_PRODUCT_IDS, MapConstants.TEAM_PRODUCT_IDS);
        billing.refreshPurchases();
        ShadowLooper.idleMainLooper();
        assertEquals(1, Keychain.getIabTtCount());
        // A plain activity serves as the context for direct TraxTeamApi calls that show dialogs.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void stop() {
        server.stop();
    }

    /**
     * Polls up to 500 times at 20 ms, about ten seconds, idling the main looper each round so
     * callbacks posted from other threads run; the final call fails the test if the condition
     * never held.
     */
    private void await(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 500 && !done.call(); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(done.call());
    }

    /** Waits for a dialog whose title or message is the string text, and returns it. */
    private AlertDialog awaitDialog(final int text) throws Exception {
        final String want = app.getString(text);
        // A one-element array, because the lambda may only capture effectively final locals but
        // must hand the dialog back.
        final AlertDialog[] dialog = new AlertDialog[1];
        await(() -> {
            dialog[0] = (AlertDialog) ShadowAlertDialog.getLatestDialog();
            // String.valueOf turns a missing title or message into a string instead of throwing,
            // so a dialog with only one of them can still match on the other.
            return dialog[0] != null && (want.equals(String.valueOf(shadowOf(dialog[0]).getTitle()))
                    || want.equals(String.valueOf(shadowOf(dialog[0]).getMessage())));
        });
        // Clearing the tracked dialog keeps the next awaitDialog from matching this same dialog
        // again.
        ShadowAlertDialog.reset();
        return dialog[0];
    }

    private int count(Uri uri, String where, String... args) {
        // try-with-resources closes the cursor; the args fill the ? placeholders in where, in
        // order.
        try (Cursor c = app.getContentResolver().query(uri, null, where, args, null)) {
            return c.getCount();
        }
    }

    private void register(String name) throws Exception {
        // The password is hashed before it is sent, which is why later checks compare against
        // hashWithSalt values.
        TraxTeamApi.joinOrCreateTraxTeam(activity, null, name, Keychain.hashWithSalt("secret"), "device-1", name + "@example.org");
        awaitDialog(R.string.welcome_to_traxteam_title);
        assertEquals(name, Keychain.getUsername());
    }

    /** Another device's call as it would make it: returns the response body, status under "status". */
    private JSONObject call(String method, String path, JSONObject body) throws Exception {
        final JSONObject[] out = new JSONObject[1];
        // The callback stores the body, and await blocks until it has been set, so the method
        // returns synchronously.
        new ApiClient.ApiRequest(method, "https://api-server.example:3479" + path, body, 1, response -> {
            out[0] = response.getBody();
            // The status code is added to the body so callers read both from one object.
            try { out[0].put("status", response.getStatusCode()); } catch (Exception ignored) { }
        }).send();
        await(() -> out[0] != null);
        return out[0];
    }

    /** Fills a dialog's fields (id, text pairs) and presses its positive button. */
    private void fill(Dialog dialog, Object... idText) {
        // Even positions hold view ids and odd positions hold text; an odd-length argument list
        // would index past the end.
        for (int i = 0; i < idText.length; i += 2) ((EditText) dialog.findViewById((Integer) idText[i])).setText((String) idText[i + 1]);
        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    private Dialog latest() {
        // Idles first so that a dialog opened by a step just posted is already showing.
        ShadowLooper.idleMainLooper();
        return ShadowAlertDialog.getLatestDialog();
    }

    /** Taps the Settings account row and returns its dialog. */
    private Dialog accountRow(SettingsActivity settings) {
        // The row is located by its preference key and clicked by list position, since a
        // preference dialog opens through a list item click.
        android.preference.DialogPreference row = (android.preference.DialogPreference) settings.findPreference("traxteam_username");
        ListAdapter rows = settings.getListView().getAdapter();
        for (int i = 0; i < rows.getCount(); i++) {
            if (rows.getItem(i) == row) settings.getListView().performItemClick(null, i, 0);
        }
        return row.getDialog();
    }

    @Test
    public void accountRowRegistersTakesOverChangesAndDeletesTheAccount() throws Exception {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        fill(accountRow(settings), R.id.username, "alice", R.id.email_address, "a@example.org", R.id.password, "secret", R.id.verify, "secret");
        awaitDialog(R.string.welcome_to_traxteam_title);
        String identifier = Keychain.getIdentifier();

        // Clearing the credentials and switching the device id makes the same name look like a
        // claim from a second device.
        Keychain.resetCredentials(); // a second device claims the name
        Keychain.setDeviceId("device-2");
        settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        fill(accountRow(settings), R.id.username, "alice", R.id.email_address, "b@example.org", R.id.password, "secret", R.id.verify, "secret");
        // The positive button of the name-in-use dialog starts a takeover, which then asks for the
        // password.
        awaitDialog(R.string.username_inuse_title).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        fill(latest(), R.id.password, "secret");
        awaitDialog(R.string.reconnected_to_traxteam_title);
        // The takeover keeps the original identifier, while the server's device token moves to the
        // new device.
        assertEquals(identifier, Keychain.getIdentifier());
        assertEquals("device-2", call("GET", "/username/alice", null).getString("device_token"));
        // The registration service produces a new device id, and the server's token is polled
        // until it follows.
        Robolectric.buildIntentService(GcmRegistrationIntentService.class).create().handleIntent(); // a new device token
        await(() -> Keychain.getDeviceId().equals(call("GET", "/username/alice", null).getString("device_token")));

        // Every account change first asks for the current password, and only then opens the edit
        // dialog.
        fill(accountRow(settings), R.id.password, "secret");
        fill(latest(), R.id.email_address, "c@example.org");
        awaitDialog(R.string.reconnected_to_traxteam_title);
        assertEquals("c@example.org", call("GET", "/username/alice", null).getString("email_address"));

        fill(accountRow(settings), R.id.password, "secret");
        fill(latest(), R.id.password, "better", R.id.verify, "better");
        awaitDialog(R.string.password_change_title).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        awaitDialog(R.string.password_reset_complete_title);
        // The server stores the salted hash, not the typed password.
        assertEquals(Keychain.hashWithSalt("better"), call("GET", "/username/alice", null).getString("password"));

        fill(accountRow(settings), R.id.password, "secret");
        // Once the password has changed, the old one is refused with this message.
        assertEquals("The password is not correct.", shadowOf(awaitDialog(R.string.password_mismatch_title)).getMessage().toString());
        fill(accountRow(settings), R.id.password, "better");
        // The password and verify fields differ, so the change is refused with the verify dialog,
        // and the rename below still needs its own round.
        fill(latest(), R.id.username, "alicia", R.id.password, "best", R.id.verify, "bets");
        awaitDialog(R.string.password_verify_title);
        fill(accountRow(settings), R.id.password, "better");
        fill(latest(), R.id.username, "alicia");
        awaitDialog(R.string.username_change_title).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        awaitDialog(R.string.traxteam_username_changed_title);
        assertEquals("alicia", Keychain.getUsername());
        // After the rename, the old name is unknown to the server.
        assertEquals(404, call("GET", "/username/alice", null).getInt("status"));

        fill(accountRow(settings), R.id.password, "better");
        // Entering "delete" as the username removes the account; the local username becomes empty
        // and the server returns 404 for it.
        fill(latest(), R.id.username, "delete");
        await(() -> Keychain.getUsername().isEmpty());
        assertEquals(404, call("GET", "/username/alicia", null).getInt("status"));
    }

    /**
     * Inserts a type "A" record plus one bearing per heading, each stamped with 1000 times its
     * heading so their times differ; returns the new row id, taken from the last segment of the
     * inserted Uri.
     */
    private long archive(String description, int... headings) {
        ContentValues trax = new ContentValues();
        trax.put("description", description);
        trax.put("date_time", 1L);
        trax.put("type", "A");
        long traxId = Long.parseLong(app.getContentResolver().insert(SigTraxContract.TraxColumns.contentUri, trax).getLastPathSegment());
        for (int heading : headings) {
            ContentValues b = new ContentValues();
            b.put("latitude", 45.1);
            b.put("longitude", -75.2);
            b.put("heading", heading);
            b.put("declination", -13.5);
            b.put("datetime", 1000L * heading);
            b.put("trax_id", traxId);
            app.getContentResolver().insert(SigTraxContract.BearingColumns.contentUri, b);
        }
        return traxId;
    }

    /** Opens the archive list, taps the archive's row and presses a button of its dialog. */
    private void archiveButton(final long traxId, int button) throws Exception {
        // Rows are matched by the tag on their middle container equalling traxId, and the search
        // polls because the list may fill after setup.
        Activity archives = Robolectric.buildActivity(ArchiveActivity.class).setup().get();
        final ListView list = archives.findViewById(android.R.id.list);
        final View[] row = new View[1];
        await(() -> {
            for (int i = 0; i < list.getChildCount(); i++) {
                View v = list.getChildAt(i).findViewById(R.id.list_item_middle_container);
                if (v != null && Long.valueOf(traxId).equals(v.getTag())) row[0] = v;
            }
            return row[0] != null;
        });
        row[0].performClick();
        latest().findViewById(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Creates a team from an archive with headings 40 and 300, waits for a local type 'T' row to
     * carry the team identifier, then waits for the server to hold both bearings.
     */
    private String createTeamFromArchive() throws Exception {
        long traxId = archive("Fox hunt", 40, 300);
        archiveButton(traxId, R.id.createButton);
        ((AlertDialog) latest()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        final String[] team = new String[1];
        await(() -> {
            try (Cursor c = app.getContentResolver().query(SigTraxContract.TraxColumns.contentUri, null, "type='T'", null, null)) {
                if (c.moveToFirst()) team[0] = c.getString(c.getColumnIndex("identifier"));
            }
            return team[0] != null;
        });
        await(() -> call("GET", "/api/bearings/" + team[0], null).getJSONArray("array").length() == 2);
        return team[0];
    }

    @Test
    public void archiveListCreatesATeamAndAddsToItAndADuplicateBearingIsRefused() throws Exception {
        register("alice");
        Locale locale = Locale.getDefault();
        // With this locale, decimals format with a comma, yet the server must still receive
        // "45.10000", with a dot and five places.
        Locale.setDefault(Locale.GERMANY); // a comma decimal separator on the device
        final String team;
        try {
            team = createTeamFromArchive();
        } finally {
            Locale.setDefault(locale);
        }
        assertEquals("45.10000", call("GET", "/api/bearings/" + team, null).getJSONArray("array").getJSONObject(0).getString("latitude"));
        long other = archive("Rabbit", 40, 90);
        // The second archive repeats heading 40, so the duplicate is refused with a dialog and
        // only 90 is added, taking the team from 2 to 3 bearings.
        archiveButton(other, R.id.addToButton);
        ListView teams = latest().findViewById(R.id.listview);
        teams.performItemClick(null, 0, teams.getAdapter().getItemId(0));
        awaitDialog(R.string.traxteam_duplicate_bearing_title);
        await(() -> call("GET", "/api/bearings/" + team, null).getJSONArray("array").length() == 3);
    }

    private Activity mapActivity(Intent intent) {
        // The welcome screen is accepted before each map activity is opened.
        Activity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        welcome.findViewById(R.id.button_accept).performClick();
        return Robolectric.buildActivity(MapActivity.class, intent).setup().get();
    }

    private int lines(Activity map) {
        return MapScreens.map(map).getPolylines().size();
    }

    /** Taps a team in the teams screen and picks an action: 0 bearings, 1 members, 2 show on map. */
    private Activity team(int action) {
        Activity teams = Robolectric.buildActivity(TraxTeamActivity.class).setup().get();
        ListView list = teams.findViewById(android.R.id.list);
        // The teams screen is expected to list exactly one team.
        assertEquals(1, list.getCount());
        shadowOf(list).performItemClick(0);
        shadowOf((AlertDialog) latest()).clickOnItem(action);
        ShadowLooper.idleMainLooper();
        return teams;
    }

    @Test
    public void teamsScreenOpensBearingsPullsThemAndShowsThemOnTheMap() throws Exception {
        register("alice");
        createTeamFromArchive();
        Activity teams = team(0);
        final ListView bearings = teams.findViewById(android.R.id.list);
        assertEquals(0, bearings.getCount());
        // The refresh listener is a private field, so it is read by reflection and called directly
        // to stand in for a pull gesture.
        java.lang.reflect.Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(teams.findViewById(R.id.swipe_container))).onRefresh();
        await(() -> bearings.getCount() == 2);

        Activity map = mapActivity(new Intent(app, MapActivity.class));
        assertEquals(0, lines(map));
        shadowOf(bearings).performItemClick(0); // a tapped team bearing goes onto the map
        ShadowLooper.idleMainLooper();
        // Line counts below are checked in multiples of this one-bearing amount: the combine takes
        // it to 2, the recall to 3, and the replace back to 2.
        int one = lines(map);
        assertTrue(one > 0);
        team(2); // show on map, combined with the bearing there
        ((AlertDialog) latest()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(2 * one, lines(map));
        // Recalling a one-bearing archive with the negative button adds it to what the map already
        // shows.
        archiveButton(archive("Rabbit", 90), R.id.recallButton);
        ((AlertDialog) latest()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(3 * one, lines(map));
        team(2); // show on map, replacing
        ((AlertDialog) latest()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(2 * one, lines(map));
        terminate(teams);
    }

    /** Delivers each push the server recorded for this device's user; returns how many. */
    private int push() {
        // Each recorded push id goes to the listener service as the "extra" of an intent; tests
        // then wait for the server's queue to empty.
        List<String> pushes = server.notificationsFor(Keychain.getIdentifier());
        for (String id : pushes) {
            Intent push = new Intent().putExtra("extra", id);
            Robolectric.buildService(GcmMsgListenerService.class, push).create().startCommand(0, 1);
        }
        return pushes.size();
    }

    private String user(String name) throws Exception {
        // Creates a user directly on the server; its identifier is always the name plus "-id", and
        // a 201 is required.
        JSONObject user = new JSONObject().put("user_identifier", name + "-id").put("user_name", name).put("password", "x");
        assertEquals(201, call("POST", "/user", user).getInt("status"));
        return name + "-id";
    }

    /**
     * optString returns an empty string when the reply has no member_identifier, instead of
     * throwing.
     */
    private String memberAction(String action, String team, String member) throws Exception {
        JSONObject body = new JSONObject().put("action", action).put("trax_identifier", team).put("member_identifier", member);
        return call("POST", "/api/router", body).optString("member_identifier");
    }

    private String bearing(String team, String member, String heading) throws Exception {
        // Coordinates and numbers are strings with five decimal places, the same shape the app's
        // own bearings use.
        JSONObject bearing = new JSONObject().put("trax_identifier", team).put("member_identifier", member)
                .put("latitude", "45.30000").put("longitude", "-75.40000").put("heading", heading)
                .put("declination", "-13.00000").put("date", "20260101T120000Z");
        return call("POST", "/api/bearing", bearing).getString("identifier");
    }

    @Test
    public void creatorInvitesFromMembersScreenSeesAnswersAndBearingsByPushAndDeletesAMember() throws Exception {
        user("bob");
        user("dave");
        register("alice");
        final String team = createTeamFromArchive();
        // The creator's own two bearings come back as two pushes, which fill the local bearings
        // for the team.
        assertEquals(2, push()); // the user's own bearings come back by push
        await(() -> count(SigTraxContract.BearingColumns.contentUri, "traxteam=?", team) == 2);
        await(() -> server.notificationsFor(Keychain.getIdentifier()).isEmpty());
        Activity teams = team(1);
        // "carol" was never created on the server, so adding it shows the invalid-name dialog; the
        // other two become members.
        for (String name : new String[] {"carol", "bob", "dave"}) {
            teams.getActionBar().getCustomView().findViewById(R.id.addButton).performClick();
            fill(latest(), R.id.input, name);
            if (name.equals("carol")) awaitDialog(R.string.traxteam_member_name_invalid_title);
        }
        await(() -> count(SigTraxContract.MemberColumns.contentUri, "identifier IN ('bob-id','dave-id')") == 2);

        memberAction("accept", team, "bob-id");
        // Turning notifications on before the bearing arrives makes its push post a notification,
        // which is checked below.
        app.getSharedPreferences("com.sigtrax.preferences", Context.MODE_PRIVATE).edit().putBoolean("traxteam_notify", true).commit();
        String added = bearing(team, "bob-id", "120.0");
        // Two pushes: one for the acceptance and one for the new bearing.
        assertEquals(2, push());
        final String accepted = app.getString(R.string.accepted);
        await(() -> count(SigTraxContract.MemberColumns.contentUri, "identifier='bob-id' AND status=?", accepted) == 1);
        await(() -> count(SigTraxContract.BearingColumns.contentUri, "heading=120 AND creator_name='bob'") == 1);
        await(() -> server.notificationsFor(Keychain.getIdentifier()).isEmpty());
        // A decline removes the member locally but leaves the bearing at heading 120.
        memberAction("decline", team, "dave-id"); // another member leaving keeps the team's bearings
        assertEquals(1, push());
        await(() -> count(SigTraxContract.MemberColumns.contentUri, "identifier='dave-id'") == 0);
        assertEquals(1, count(SigTraxContract.BearingColumns.contentUri, "heading=120"));
        String title = app.getString(R.string.traxteam_notification_added_title);
        boolean told = false;
        for (Notification n : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
            told |= title.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)));
        }
        assertTrue(told);

        // Deleting the bearing on the server produces one push, and the local row is removed when
        // it is delivered.
        assertEquals(200, call("DELETE", "/api/bearing/" + added, null).getInt("status"));
        assertEquals(1, push());
        await(() -> count(SigTraxContract.BearingColumns.contentUri, "heading=120") == 0);

        Button edit = teams.getActionBar().getCustomView().findViewById(R.id.editButton);
        // Edit mode lists the single remaining member; tapping it and confirming removes the
        // member on the server, and the resulting push removes it locally.
        edit.performClick();
        final ListView members = teams.findViewById(android.R.id.list);
        await(() -> members.getChildCount() == 1);
        shadowOf(members).performItemClick(0);
        ((AlertDialog) latest()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> call("GET", "/api/members/" + team, null).getJSONArray("array").length() == 0);
        assertEquals(1, push());
        await(() -> count(SigTraxContract.MemberColumns.contentUri, "identifier='bob-id'") == 0);
        terminate(teams);
    }

    /** The terminated broadcast ends a team screen. */
    private void terminate(Activity teams) {
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("terminated"));
        ShadowLooper.idleMainLooper();
        assertTrue(teams.isFinishing());
    }

    @Test
    public void inviteeTapsEachInvitationNotificationAndAcceptsOrDeclines() throws Exception {
        // The team creator exists only on the server, while the invitee registers through the app
        // on this device.
        String alice = user("alice");
        register("bob");
        for (String name : new String[] {"Fox hunt", "Rabbit"}) {
            JSONObject trax = new JSONObject().put("description", name).put("creator_identifier", alice)
                    .put("creator_name", "alice").put("date", "20260101T120000Z");
            String team = call("POST", "/api/trax", trax).getString("trax_identifier");
            // The heading is the name's length: "Fox hunt" gives "8.0" and "Rabbit" gives "6.0",
            // so the accepted team's bearing can later be found at heading 8.
            bearing(team, alice, name.length() + ".0");
            // Inviting by username must return this device's own identifier as the member.
            assertEquals(Keychain.getIdentifier(), memberAction("invite", team, "bob"));
        }
        assertEquals(2, push());
        final NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        await(() -> shadowOf(manager).getAllNotifications().size() == 2);
        for (Notification n : shadowOf(manager).getAllNotifications()) {
            // Sending the notification's content intent starts an activity, and that started
            // intent opens the map, which shows the invitation dialog.
            n.contentIntent.send();
            mapActivity(shadowOf(app).getNextStartedActivity());
            AlertDialog invitation = (AlertDialog) latest();
            // The dialog message ends with the team name, which decides whether to accept or
            // decline.
            boolean fox = shadowOf(invitation).getMessage().toString().endsWith("Fox hunt.");
            invitation.getButton(fox ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE).performClick();
        }
        // Only the accepted team is stored locally with its bearing; the declined one leaves no
        // record.
        await(() -> count(SigTraxContract.BearingColumns.contentUri, "heading=8 AND creator_name='alice'") == 1);
        assertEquals(1, count(SigTraxContract.TraxColumns.contentUri, "type='T' AND description='Fox hunt'"));
        assertEquals(0, count(SigTraxContract.TraxColumns.contentUri, "description='Rabbit'"));
    }

    @Test
    public void serverDownShowsNetworkErrorAndUnknownTokenKeepsTeamsAndOffersSignOut() throws Exception {
        register("alice");
        createTeamFromArchive();
        // A stale auth token makes recovery show the auth error dialog, while the team row stays
        // in place.
        app.getSharedPreferences("com.sigtrax.preferences", Context.MODE_PRIVATE).edit().putString("auth_token", "stale").commit();
        TraxTeamApi.recoverUserEnvironment(activity, Keychain.getIdentifier());
        awaitDialog(R.string.network_error_auth_message);
        assertEquals(1, count(SigTraxContract.TraxColumns.contentUri, "type='T'"));
        TraxTeamApi.createTraxTeam(activity, 1, "Fox hunt");
        // The positive button of the auth error dialog signs the user out, which empties the
        // stored username.
        awaitDialog(R.string.network_error_auth_message).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> Keychain.getUsername().isEmpty());
        // With the server stopped, the same call shows the general network error instead.
        server.stop();
        TraxTeamApi.createTraxTeam(activity, 1, "Fox hunt");
        awaitDialog(R.string.network_error_message);
    }
}
