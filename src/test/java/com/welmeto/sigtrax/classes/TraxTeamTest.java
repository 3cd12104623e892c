package com.welmeto.sigtrax.classes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.widget.SwipeRefreshLayout;
import android.widget.ListView;

import com.android.vending.billing.InAppBillingService;
import com.google.android.gms.maps.model.LatLng;
import com.welmeto.sigtrax.R;
import com.welmeto.sigtrax.content.SigTraxContract;
import com.welmeto.sigtrax.gcm.GcmMsgListenerService;
import com.welmeto.sigtrax.iab.IabManager;
import com.welmeto.sigtrax.ui.TraxTeamActivity;
import com.welmeto.sigtrax.util.Keychain;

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
import java.util.concurrent.Callable;

import traxteam.server.TraxTeamServer;

/** TraxTeam jobs through TraxTeamApi, ApiClient and NotificationHandler against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class TraxTeamTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private TraxTeamServer server;
    private Activity activity;

    @Before
    public void start() throws Exception {
        server = new TraxTeamServer(0, "stubs/traxteam.p12");
        app.getSharedPreferences("com.sigtrax.preferences", Context.MODE_PRIVATE).edit()
                .putString("server_url", "https://localhost:" + server.getPort()).commit();
        new InAppBillingService(app).recordPurchase(MapConstants.TEAM_PRODUCT_IDS.get(0), null, 0);
        IabManager billing = new IabManager(app);
        billing.setSkus(MapConstants.DATA_PRODUCT_IDS, MapConstants.TEAM_PRODUCT_IDS);
        billing.refreshPurchases();
        ShadowLooper.idleMainLooper();
        assertEquals(1, Keychain.getIabTtCount());
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void stop() {
        server.stop();
    }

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
        final AlertDialog[] dialog = new AlertDialog[1];
        await(() -> {
            dialog[0] = (AlertDialog) ShadowAlertDialog.getLatestDialog();
            return dialog[0] != null && (want.equals(String.valueOf(shadowOf(dialog[0]).getTitle()))
                    || want.equals(String.valueOf(shadowOf(dialog[0]).getMessage())));
        });
        ShadowAlertDialog.reset();
        return dialog[0];
    }

    private int count(Uri uri, String where, String... args) {
        try (Cursor c = app.getContentResolver().query(uri, null, where, args, null)) {
            return c.getCount();
        }
    }

    private void register(String name) throws Exception {
        TraxTeamApi.joinOrCreateTraxTeam(activity, null, name, Keychain.hashWithSalt("secret"), "device-1", name + "@example.org");
        awaitDialog(R.string.welcome_to_traxteam_title);
        assertEquals(name, Keychain.getUsername());
    }

    /** Another device's call as it would make it: returns the response body, status under "status". */
    private JSONObject call(String method, String path, JSONObject body) throws Exception {
        final JSONObject[] out = new JSONObject[1];
        new ApiClient.ApiRequest(method, "https://api-server.example:3479" + path, body, 1, response -> {
            out[0] = response.getBody();
            try { out[0].put("status", response.getStatusCode()); } catch (Exception ignored) { }
        }).send();
        await(() -> out[0] != null);
        return out[0];
    }

    private String createTeamFromArchive() throws Exception {
        ContentValues trax = new ContentValues();
        trax.put("description", "Fox hunt");
        trax.put("date_time", 1L);
        trax.put("type", "A");
        long traxId = Long.parseLong(app.getContentResolver().insert(SigTraxContract.TraxColumns.contentUri, trax).getLastPathSegment());
        for (int heading : new int[] {40, 300}) {
            ContentValues b = new ContentValues();
            b.put("latitude", 45.1);
            b.put("longitude", -75.2);
            b.put("heading", heading);
            b.put("declination", -13.5);
            b.put("datetime", 1000L * heading);
            b.put("trax_id", traxId);
            app.getContentResolver().insert(SigTraxContract.BearingColumns.contentUri, b);
        }
        TraxTeamApi.createTraxTeam(activity, traxId, "Fox hunt");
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
    public void registeredUserCreatesTeamFromArchiveAndDuplicateBearingIsRefused() throws Exception {
        register("alice");
        assertEquals(200, call("GET", "/username/alice", null).getInt("status"));
        String team = createTeamFromArchive();
        TraxTeamApi.addBearing(activity, team, new NavigationPoint(new LatLng(45.1, -75.2), 40, -13.5f, 1, 0));
        awaitDialog(R.string.traxteam_duplicate_bearing_title);
    }

    @Test
    public void teamsScreenOpensATeamsBearingsAndPullToRefreshDownloadsThem() throws Exception {
        register("alice");
        createTeamFromArchive();
        Activity teams = Robolectric.buildActivity(TraxTeamActivity.class).setup().get();
        ListView list = teams.findViewById(android.R.id.list);
        assertEquals(1, list.getCount());
        shadowOf(list).performItemClick(0);
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(0);
        ShadowLooper.idleMainLooper();
        final ListView bearings = teams.findViewById(android.R.id.list);
        assertEquals(0, bearings.getCount());
        java.lang.reflect.Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(teams.findViewById(R.id.swipe_container))).onRefresh();
        await(() -> bearings.getCount() == 2);
    }

    @Test
    public void memberInvitedByNameAcceptsAndTheirBearingArrivesByPush() throws Exception {
        JSONObject bob = new JSONObject().put("user_identifier", "bob-id").put("user_name", "bob").put("password", "x");
        assertEquals(201, call("POST", "/user", bob).getInt("status"));
        register("alice");
        final String team = createTeamFromArchive();

        TraxTeamApi.inviteMember(activity, "carol", team);
        awaitDialog(R.string.traxteam_member_name_invalid_title);
        TraxTeamApi.inviteMember(activity, "bob", team);
        await(() -> count(SigTraxContract.MemberColumns.contentUri, "identifier='bob-id'") == 1);
        assertEquals(1, server.notificationsFor("bob-id").size());

        JSONObject accept = new JSONObject().put("action", "accept").put("trax_identifier", team).put("member_identifier", "bob-id");
        assertEquals(202, call("POST", "/api/router", accept).getInt("status"));
        JSONObject bearing = new JSONObject().put("trax_identifier", team).put("member_identifier", "bob-id")
                .put("latitude", "45.30000").put("longitude", "-75.40000").put("heading", "120.0")
                .put("declination", "-13.00000").put("date", "20260101T120000Z");
        String added = call("POST", "/api/bearing", bearing).getString("identifier");

        assertEquals(2, push());
        final String accepted = app.getString(R.string.accepted);
        await(() -> count(SigTraxContract.MemberColumns.contentUri, "identifier='bob-id' AND status=?", accepted) == 1);
        await(() -> count(SigTraxContract.BearingColumns.contentUri, "heading=120 AND creator_name='bob'") == 1);
        await(() -> server.notificationsFor(Keychain.getIdentifier()).isEmpty());

        assertEquals(200, call("DELETE", "/api/bearing/" + added, null).getInt("status"));
        assertEquals(1, push());
        await(() -> count(SigTraxContract.BearingColumns.contentUri, "heading=120") == 0);
    }

    /** Delivers each push the server recorded for this device's user; returns how many. */
    private int push() {
        List<String> pushes = server.notificationsFor(Keychain.getIdentifier());
        for (String id : pushes) {
            Intent push = new Intent().putExtra("extra", id);
            Robolectric.buildService(GcmMsgListenerService.class, push).create().startCommand(0, 1);
        }
        return pushes.size();
    }

    @Test
    public void serverDownShowsNetworkErrorAndUnknownTokenOffersSignOut() throws Exception {
        register("alice");
        app.getSharedPreferences("com.sigtrax.preferences", Context.MODE_PRIVATE).edit().putString("auth_token", "stale").commit();
        TraxTeamApi.createTraxTeam(activity, 1, "Fox hunt");
        awaitDialog(R.string.network_error_auth_message).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> Keychain.getUsername().isEmpty());
        server.stop();
        TraxTeamApi.createTraxTeam(activity, 1, "Fox hunt");
        awaitDialog(R.string.network_error_message);
    }
}
