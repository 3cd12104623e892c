package com.welmeto.sigtrax.classes;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.welmeto.sigtrax.R;
import com.welmeto.sigtrax.content.SigTraxContract;
import com.welmeto.sigtrax.content.SigTraxProvider;
import com.welmeto.sigtrax.settings.SettingsActivity;
import com.welmeto.sigtrax.ui.MapActivity;
import com.welmeto.sigtrax.util.DateUtils2;
import com.welmeto.sigtrax.util.Keychain;
import com.welmeto.sigtrax.util.ProgressHelper;
import com.welmeto.sigtrax.util.SigTraxLog;
import com.google.android.gms.maps.model.LatLng;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every method is static but depends on appContext, resources and loader. Those are set only by
 * the constructor, so an instance must be created before any call.
 */
public class TraxTeamApi {

    // =================================
    // | Static Variables
    // =================================

    private static final String logTag = SigTraxLog.classTag(TraxTeamApi.class);
    /**
     * Shared by all static methods. Each new instance replaces it, so the most recently
     * constructed context wins.
     */
    private static Context appContext;
    private static Resources resources;
    /**
     * One ProgressHelper shared by all requests. Each method shows it before send and hides it
     * first thing in its callback, including on a null response.
     */
    private static ProgressHelper loader;




    // =================================
    // | Constructor
    // =================================

    public TraxTeamApi(Context context) {

        appContext = context;
        resources = appContext.getResources();
        loader = new ProgressHelper();
    }


    // ================================
    // | TraxTeam Methods
    // ================================

    /**
     * resetPassword
     * Asks the server for a new password for this user, stores the returned
     * credentials and authentication token locally and tells the user about it.
     *
     * @param activity  Activity context.
     */

    public static void resetPassword(final Activity activity) {

        String url = "https://api-server.example:3479/api/password/" + Keychain.getIdentifier();
        JSONObject params = null;

        try {
            params = new JSONObject();
            // The body carries only this placeholder field. The user is identified by the
            // identifier in the path.
            params.put("filler", " ");
        } catch (Exception ignored) { }

        ApiClient.ApiRequest request = ApiClient.post(url, params, 0, new ApiClient.ResponseCallback() {

            @Override
            public void onResponse(final ApiClient.ApiResponse response) {

                loader.hideProgress();

                if (response == null) {
                    showNetworkErrorDialog(activity);
                    return;
                }

                SigTraxLog.logDebug(logTag, "Response: Reset Password: " + Integer.toString(response.getStatusCode()));

                // Status codes other than 200 are only logged. The user sees no dialog.
                if (response.getStatusCode() == 200) { // Success

                    // Both values are read before anything is written. A missing field throws, and
                    // then neither the token nor the password is saved and no dialog appears.
                    try {
                        String password = response.getBody().getString("password");
                        String auth_token = response.getBody().getString("auth_token");
                        SharedPreferences pref = appContext.getSharedPreferences(
                                "com.sigtrax.preferences", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = pref.edit();
                        editor.putString("auth_token", auth_token);
                        editor.commit();

                        // Keep everything else, just replace the password
                        Keychain.saveAccount(Keychain.getUsername(), password, Keychain.getDeviceId(),
                                Keychain.getEmailAddress(), Keychain.getIdentifier());

                        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                        builder.setTitle(appContext.getResources().getString(R.string.password_reset_title))
                                .setMessage(appContext.getResources().getString(R.string.password_reset_message))
                                .setCancelable(true)
                                .setPositiveButton(appContext.getString(R.string.ok),
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(final DialogInterface dialog, final int id) {
                                                dialog.cancel();
                                            }
                                        }
                                );

                        AlertDialog dialog = builder.create();
                        dialog.setCanceledOnTouchOutside(true);
                        dialog.show();

                    } catch (Exception ignored) { }
                }
            }
        });

        // The progress indicator is shown before the request goes out, so the hide in the callback
        // always follows a show.
        loader.showProgress(activity);
        request.send();
    }


    /**
     * createTraxTeam
     * Creates a TraxTeam instance on the server for the current user from a
     * local Trax and uploads all of that Trax's bearings to it.
     *
     * @param activity  Activity context.
     * @param traxId    Local id of the Trax whose bearings are uploaded.
     * @param description   Name for this TraxTeam instance.
     */

    public static void createTraxTeam(final Activity activity, final long traxId, final String description) {

        // The pattern yields 16 characters: 4 for the year, 2 each for month, day, hours, minutes
        // and seconds, plus the literal T and Z. The time zone must be UTC because of the literal
        // Z.
        TimeZone tz = TimeZone.getTimeZone("UTC");
        DateFormat df = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'"); // Quoted "Z" to indicate UTC, no timezone offset
        df.setTimeZone(tz);
        String date = df.format(new Date());
        final String creatorName = Keychain.getUsername();
        JSONObject params = null;

        try {

            params = new JSONObject();
            params.put("description", description);
            params.put("creator_identifier", Keychain.getIdentifier());
            params.put("creator_name", creatorName);
            params.put("date", date);

        } catch (Exception ignored) { }

        ApiClient.ApiRequest request = ApiClient.post("https://api-server.example:3479/api/trax", params, 0, new ApiClient.ResponseCallback() {

            @Override
            public void onResponse(final ApiClient.ApiResponse response) {

                loader.hideProgress();

                if (response == null) {
                    showNetworkErrorDialog(activity);
                    return;
                }

                SigTraxLog.logDebug(logTag, "Response: Create TraxTeam: " + Integer.toString(response.getStatusCode()));

                if (response.getStatusCode() == 201) { // Created(Success)

                    // If the body lacks "trax_identifier", the local row and every bearing upload
                    // below use the empty string.
                    String trax_identifier = "";
                    try {
                        trax_identifier = response.getBody().getString("trax_identifier");
                    } catch (Exception e) {
                        // pass
                    }

                    // Add this TraxTeam to the local database
                    ContentValues traxTeamCV = new ContentValues();
                    traxTeamCV.put("description", description);
                    // The local timestamp is taken when the response arrives, while the "date"
                    // sent to the server was taken before the request. The two differ by the
                    // request's round trip.
                    traxTeamCV.put("date_time", System.currentTimeMillis());
                    traxTeamCV.put("creator_name", creatorName);
                    traxTeamCV.put("identifier", trax_identifier);
                    traxTeamCV.put("type", "T");
                    appContext.getContentResolver().insert(SigTraxContract.TraxColumns.contentUri, traxTeamCV);

                    // Get the bearings from the current Trax and add them to
                    // this new TraxTeam
                    Cursor bearingsCursor = activity.getContentResolver().query(SigTraxContract.BearingColumns.contentUri,
                            SigTraxContract.BearingColumns.projection,
                            "trax_id=?",
                            SigTraxContract.BearingColumns.idSelectionArgs(traxId),
                            null);


                    // Bearings are walked from last to first. The query gives no sort order, so
                    // this reverses the provider's default order. Each bearing becomes its own
                    // addBearing request, and none is awaited.
                    if ( bearingsCursor.moveToLast() ) {

                        SharedPreferences pref = appContext.getSharedPreferences(
                                "com.sigtrax.preferences", Context.MODE_PRIVATE);
                        // The icon type is read once and applied to every point, 0 when unset.
                        // addBearing does not send it, so it does not reach the server.
                        int iconType = pref.getInt("4", 0);

                        do {
                            LatLng point = new LatLng(
                                    bearingsCursor.getDouble(bearingsCursor.getColumnIndex("latitude")),
                                    bearingsCursor.getDouble(bearingsCursor.getColumnIndex("longitude"))
                            );
                            float heading = bearingsCursor.getFloat(bearingsCursor.getColumnIndex("heading"));
                            float declination = bearingsCursor.getFloat(bearingsCursor.getColumnIndex("declination"));
                            long dateTime = bearingsCursor.getLong(bearingsCursor.getColumnIndex("datetime"));
                            NavigationPoint navPt = new NavigationPoint(point, heading, declination, dateTime, iconType);

                            // Remote add
                            addBearing(activity, trax_identifier, navPt);

                        } while (bearingsCursor.moveToPrevious());

                    }


                    bearingsCursor.close();



                } else {
                    // If we get here, it's an invalid response code.  Log it.
                    String message = String.format("Invalid Response Code: %s", Integer.valueOf(response.getStatusCode()));
                    SigTraxLog.logDebug(logTag, message);
                    // Notify the user
                    handleHttpError(activity, response.getStatusCode());
                }
            }
        });

        loader.showProgress(activity);
        request.send();
    }


    /**
     * createTraxTeamForUser
     * Creates a shared TraxTeam instance on the server.
     *
     * @param activity  Activity context.
     * @param description   Name for this TraxTeam instance.
     * @param creatorName   Mobile user name for the TraxTeam creator.
     * @param identifier    Unique identifier of the TraxTeam creator.
     */

    public static void createTraxTeamForUser(final Activity activity, final String description, final String creatorName,
                                             final String identifier) {


        String url = "https://api-server.example:3479/api/trax";
        // A single Date feeds both the server "date" and the local date_time, so the two records
        // carry the same instant.
        final Date createdAt = new Date();
        JSONObject params = null;

        TimeZone tz = TimeZone.getTimeZone("UTC");
        DateFormat df = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'"); // Quoted "Z" to indicate UTC, no timezone offset
        df.setTimeZone(tz);
        String date = df.format(createdAt);

        try {

            params = new JSONObject();
            params.put("description", description);
            params.put("creator_identifier", identifier);
            params.put("creator_name", creatorName);
            params.put("date", date);

        } catch (Exception ignored) { }

        ApiClient.ApiRequest request  = ApiClient.post(url, params, 0, new ApiClient.ResponseCallback() {

            @Override
            public void onResponse(final ApiClient.ApiResponse response) {

                loader.hideProgress();

                if (response == null) {
                    showNetworkErrorDialog(activity);
                    return;
                }

                SigTraxLog.logDebug(logTag, "Response: Create TraxTeam: " + Integer.toString(response.getStatusCode()));

                if (response.getStatusCode() == 201) { // Created(Success)

                    String trax_identifier = "";
                    try {
                        trax_identifier = response.getBody().getString("trax_identifier");
                    } catch (Exception e) {
                        // pass
                    }

                    // Add this TraxTeam to the local database
                    ContentValues traxTeamCV = new ContentValues();
                    traxTeamCV.put("description", description);
                    traxTeamCV.put("date_time", createdAt.getTime());
                    traxTeamCV.put("creator_name", creatorName);
                    traxTeamCV.put("identifier", trax_identifier);
                    traxTeamCV.put("type", "T");
                    appContext.getContentResolver().insert(SigTraxContract.TraxColumns.contentUri, traxTeamCV);

                    // Let the map activity know we're done.
                    sendRefreshBroadcast(activity, true);

                } else {
                    // If we get here, it's an invalid response code.  Log it.
                    String message = String.format("Invalid Response Code: %s", Integer.valueOf(response.getStatusCode()));
                    SigTraxLog.logDebug(logTag, message);
                    // Notify the user
                    handleHttpError(activity, response.getStatusCode());
                }
            }
        });

        loader.showProgress(activity);
        request.send();
    }


    /**
     *  recoverUserEnvironment
     *  Download all TraxTeam instances to which the user belongs,
     *  along with all members and route bearings.  Typically called
     *  on first startup of the app, we clear all local data before
     *  downloading fresh data from the server.  Once complete, we
     *  broadcast a refresh request to notify the map activity to
     *  regenerate the environment.
     *
     * @param activity  Activity context.
     * @param identifier    Mobile user identifier.
     */

    public static void recoverUserEnvironment(final Activity activity, final String identifier) {

        String url = "https://api-server.example:3479/api/traxs/" + identifier;

        // No progress indicator is shown for this request.
        ApiClient.get(url, 0, new ApiClient.ResponseCallback() {


            @Override
            public void onResponse(final ApiClient.ApiResponse response) {

                if (response == null) {

                    SigTraxLog.logDebug(logTag, "recoverUserEnvironment: Invalid Network Response");
                    showNetworkErrorDialog(activity);
                    sendRefreshBroadcast(activity, false);
                    return;
                }

                // Now clear the local database of the current set of TraxTeam
                // instances and then re-add all of the stored instances we receive from the
                // server.

                Cursor traxCursor  = appContext.getContentResolver().query(
                        SigTraxContract.TraxColumns.contentUri,
                        SigTraxContract.TraxColumns.fullProjection,
                        null, null, null);

                // This wipe runs only for a 200 response, before its body is read. A 200 body
                // without "array" leaves the local TraxTeam table empty. A null response or an
                // error status leaves local data as it was.
                if (traxCursor != null) {

                    if (response.getStatusCode() == 200 && traxCursor.moveToFirst()) {

                        do {
                            String traxIdentifier = traxCursor.getString(traxCursor.getColumnIndex("identifier"));
                            SigTraxProvider.deleteTraxByIdentifier(appContext, traxIdentifier);

                        } while (traxCursor.moveToNext());
                    }
                    traxCursor.close();
                }

                // The server is asked to clear notifications for the user identifier on every
                // non-null response, even when the status below turns out to be an error.
                deleteNotifications(activity, identifier);

                // Now re-add all instances and the related members and bearings
                // from the server response

                if (response.getStatusCode() == 200) { // Success

                    try {

                        JSONArray traxTeams = response.getBody().getJSONArray("array");
                        int resultCount = traxTeams.length();

                        // A JSONException part way through keeps the teams already inserted and
                        // their downloads already queued. The remaining entries are skipped.
                        for (int i = 0; i < traxTeams.length(); i++) {

                            // Get the next TraxTeam instance

                            JSONObject traxTeam = traxTeams.getJSONObject(i);
                            String description = traxTeam.getString("description");
                            String trax_identifier = traxTeam.getString("trax_identifier");
                            String creatorName = traxTeam.getString("creator_name");
                            long dateTime = DateUtils2.parseTimestamp(traxTeam.getString("date"));

                            // Add it to our local database

                            ContentValues traxCV = new ContentValues();
                            traxCV.put("description", description);
                            traxCV.put("date_time", dateTime);
                            traxCV.put("creator_name", creatorName);
                            traxCV.put("identifier", trax_identifier);
                            traxCV.put("type", "T");

                            appContext.getContentResolver().insert(SigTraxContract.TraxColumns.contentUri, traxCV);

                            // Members for this instance
                            downloadTraxMembers(activity, trax_identifier, false);
                            // Bearings for this instance
                            downloadTraxBearings(activity, trax_identifier, false);
                        }

                        // resultCount is the array length, logged only when the whole loop
                        // completes.
                        String message = String.format("Restored %d TraxTeam instances.", resultCount);
                        SigTraxLog.logInfo(logTag, message);

                        // Let the map activity know we're done.

                        sendRefreshBroadcast(activity, true);

                    } catch (JSONException e) {

                        // Doesn't look like we had any data to process.  So be it.
                        sendRefreshBroadcast(activity, false);
                    }
                }  else {

                    String statusCode = response.getStatusCode() + ": recoverUserEnvironement";

                    // If we get here, it's an invalid response code.  Log it.
                    String message = String.format("Invalid Response Code: %s", statusCode);
                    SigTraxLog.logDebug(logTag, message);
                    // Notify the user
                    handleHttpError(activity, response.getStatusCode());

                    // Let the map activity know we're done.
                    sendRefreshBroadcast(activity, false);
                }
            }
        }).send();
    }


    /**
     * addBearing
     * This is a high volume call that will be made as users add new bearings while logged in
     * and viewing a TraxTeam instance.
     *
     * @param activity  Activity context.
     * @param trax_identifier   TraxTeam identifier for the instance to which we want to add a bearing.
     * @param navPoint  NavigationPoint instance for the bearing we're sending to the server.
     */

    public static void addBearing(final Activity activity, final String trax_identifier, NavigationPoint navPoint) {

        String url = "https://api-server.example:3479/api/bearing";
        JSONObject params = null;


        try {
            params = new JSONObject();
            params.put("trax_identifier", trax_identifier);
            params.put("member_identifier", Keychain.getIdentifier());
            // Values are sent as strings, not JSON numbers. "%2.5f" gives five decimals with a
            // minimum width of two, e.g. 47.1234567 -> "47.12346" and -3.5 -> "-3.50000".
            // Locale.US keeps the decimal separator a dot whatever the device's locale.
            params.put("latitude", String.format(Locale.US, "%2.5f", navPoint.getStartPoint().latitude));
            params.put("longitude", String.format(Locale.US, "%2.5f", navPoint.getStartPoint().longitude));
            // One decimal place, and the width is only a minimum, e.g. 123.456 -> "123.5".
            params.put("heading", String.format(Locale.US, "%2.1f", navPoint.getHeading()));
            params.put("declination", String.format(Locale.US, "%2.5f", navPoint.getDeclination()));
            params.put("date", DateUtils2.formatTimestamp(navPoint.getDateTime()));

        } catch (Exception ignored) {
            SigTraxLog.logDebug(logTag, "Burp");
        }


        ApiClient.ApiRequest request = ApiClient.post(url, params, 0, new ApiClient.ResponseCallback() {

            @Override
            public void onResponse(final ApiClient.ApiResponse response) {

                loader.hideProgress();

                if (response == null) {
                    showNetworkErrorDialog(activity);
                    return;
                }

                int statusCode = response.getStatusCode();

                SigTraxLog.logDebug(logTag, "Response: add bearing: " + Integer.toString(statusCode));

                // A 403 here means a duplicate bearing and only shows an informational dialog. It
                // is kept away from handleHttpError, which treats 403 as an authentication failure
                // and offers to delete all local data.
                if (statusCode == 201 || statusCode == 403) { // 201 = Created, 403 = Duplicate

                    if (statusCode == 403) {

                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                                builder.setTitle(appContext.getResources().getString(R.string.traxteam_duplicate_bearing_title))
                                        .setMessage(appContext.getResources().getString(R.string.traxteam_duplicate_bearing_message))
                                        .setCancelable(true)
                                        .setPositiveButton(appContext.getString(R.string.ok),
                                                new DialogInterface.OnClickListener() {
                                                    public void onClick(final DialogInterface dialog, final int id) {
                                                        dialog.cancel();
                                                    }
                                                }
                                        );

                                AlertDialog dialog = builder.create();
                                dialog.setCanceledOnTouchOutside(true);

                                // An exception from show() is swallowed, so a dialog that cannot
                                // be displayed does not break the callback.
                                try {
                                    dialog.show();
                                } catch (Exception ignored) {}
                            }
                        });
                    }


                } else {
                    // If we get here, it's an invalid response code.  Log it.
                    String message = String.format("Invalid Response Code: %s", Integer.valueOf(statusCode));
                    SigTraxLog.logDebug(logTag, message);
                    // Notify the user
                    handleHttpError(activity, response.getStatusCode());
                }
            }
        });

        loader.showProgress(activity);
        request.send();
    }


    /**
     * inviteMember
     * Invite a new user to join a TraxTeam instance.
     *
     * @param activity  Activity context.
     * @param memberIdentifier    SigTrax user's UserIdentifier value.
     * @param trax_identifier   Unique identifier of the TraxTeam instance.
     */

    public static void inviteMember(final Activity activity, final String memberIdentifier, final String trax_identifier) {

        String identifier = memberIdentifier;
        String url = "https://api-server.example:3479/api/router";
        JSONObject params = null;

        try {
            params = new JSONObject();
            params.put("action", "invite");
            params.put("trax_identifier", trax_identifier);
            params.put("member_identifier", identifier);
        } catch (Exception ignore) { }


        ApiClient.ApiRequest request = ApiClient.post(url, params, 0, new ApiClient.ResponseCallback() {

            @Override
            public void onResponse(final ApiClient.ApiResponse response) {

                loader.hideProgress();

                if (response == null) {
                    showNetworkErrorDialog(activity);
                    return;
                }

                int statusCode = response.getStatusCode();

                SigTraxLog.logDebug(logTag, "Response: Invite Member: " + Integer.toString(statusCode));

                // Checked before the generic branch, so an unknown member gets a specific dialog
                // instead of the network error dialog.
                if (statusCode == 404) { // Invalid member name
                    // Display invalid user name message and return
                    showInvalidMemberNameDialog(activity, memberIdentifier);
                    return;
                }

                if (statusCode == 202) { // accepted

                    // Falls back to the empty string when the body has no "member_identifier".
                    // This local shadows the outer identifier.
                    String identifier = "";
                    try {
                        identifier = response.getBody().getString("member_identifier");
                    } catch (Exception e) {
                        // pass
                    }

                    // Insert into the SigTrax member table
                    ContentValues memberCV = new ContentValues();
                    // name holds what the user entered, while identifier holds the server's value.
                    memberCV.put("name", memberIdentifier);
                    memberCV.put("identifier", identifier);
                    // The status is the localized "invited" text. downloadTraxMembers stores the
                    // server's status, and acceptInvitation stores "A".
                    memberCV.put("status", appContext.getResources().getString(R.string.invited));
                    memberCV.put("traxteam", trax_identifier);

                    appContext.getContentResolver().insert(SigTraxContract.MemberColumns.contentUri, memberCV);


                } else {
                    // If we get here, it's an invalid response code.  Log it.
                    String message = String.format("Invalid Response Code: %s", Integer.valueOf(response.getStatusCode()));
                    SigTraxLog.logDebug(logTag, message);
                    // Notify the user
                    handleHttpError(activity, response.getStatusCode());
                }
            }
        });

        loader.showProgress(activity);
        request.send();
    }


    /**
     * respondToInvitation
     * An invited member has had a chance to review his/her invitation and
     * has chosen the "Accept" or "Decline" option.  So respond accordingly.
     *
     * @param activity  Activity context.
     * @param action    One of "accept" or "decline"
     * @param trax_identifier   The TraxTeam identifier value from the invitation data.
     * @param member_identifier The member identifier value from the invitation data.
     */

    public static void respondToInvitation(final Activity activity, final String action, final String trax_identifier, final String member_identifier) {


        String url = "https://api-server.example:3479/api/router";
        JSONObject params = null;

        try {
            params = new JSONObject();
            params.put("action", action); // Should be "accept" or "decline"
            params.put("trax_identifier", trax_identifier);
            params.put("member_identifier", member_identifier);
        } catch (Exception ignore) { }


        ApiClient.ApiRequest request = ApiClient.post(url, params, 0, new ApiClient.ResponseCallback() {

            @Override
            public void onResponse(final ApiClient.ApiResponse response) {

                loader.hideProgress();

                if (response == null) {
                    showNetworkErrorDialog(activity);
                    return;
                }

                int statusCode = response.getStatusCode();

                SigTraxLog.logDebug(logTag, "Response: Member Invitation Respond: " + Integer.toString(statusCode));

                if (statusCode == 202) { // accepted
                    // nothing more to do
                } else {
                    // If we get here, it's an invalid response code.  Log it.
                    String message = String.format("Invalid Response Code: %s", Integer.valueOf(statusCode));
                    SigTraxLog.logDebug(logTag, message);
                    // Notify the user
                    handleHttpError(activity, response.getStatusCode());
                }
            }
        });

        loader.showProgress(activity);
        request.send();
    }


    /**
     * updateTraxTeam
     * Updates a TraxTeam instance
     * Really not much to do here yet.  Just the description parameter.
     *
     * @param activity  Activity context.
     * @param trax_identifier   Unique identifier of the TraxTeam instance.
     * @param description   Name for this TraxTeam instance.
     * @param identifier    Unique user identifier of the TraxTeam creator.
     * @param creatorName   Mobile user name of the TraxTeam creator.
     */

    public static void updateTraxTeam(final Activity activity, final String trax_identifier, final String description, final String identifier, final String creatorName) {

        String url = "https://api-server.example:3479/api/trax/" + trax_identifier;
        JSONObject params = null;

        try {
            params = new JSONObject();
            params.put("description", description);
            params.put("creator_identifier", identifier);
            params.put("creator_name", creatorName);
            // The "date" field is sent as an empty string on update.
            params.put("date", "");
        } catch (Exception ignored) { }


        ApiClient.ApiRequest request = ApiClient.put(url, params, 0, new ApiClient.ResponseCallback() {

            @Override
            public void onResponse(final ApiClient.ApiResponse response) {

                if (response == null) {
                    showNetworkErrorDialog(activity);
                    return;
                }

                SigTraxLog.logDebug(logTag, "Response: Create TraxTeam: " + Integer.toString(response.getStatusCode()));

                if (response.getStatusCode() == 200) { // Updated successfully

                    ContentValues traxTeamCV = new ContentValues();
                    traxTeamCV.put("description", description);


                } else {
                    // If we get here, it's an invalid response code.  Log it.
                    String message = String.format("Invalid Response Code: %s", Integer.valueOf(response.getStatusCode()));
                    SigTraxLog.logDebug(logTag, message);
                    // Notify the user
                    handleHttpError(activity, response.getStatusCode());
                }
            }
        });

        // No progress indicator is shown or hidden for this request.
        request.send();
    }


    /**
     *  joinOrCreateTraxTeam
     *  Registers this mobile user with the server if no user name is stored
     *  locally yet; otherwise updates the existing user and device entry on
     *  the server.  A new identifier is generated when none is supplied.
     *
     * @param identifier    SigTrax user's UserIdentifier value.
     * @param username  SigTrax user's UserName value.
     * @param token SigTrax user's device token.
     */

    public static void joinOrCreateTraxTeam(final Activity activity, String identifier, final String username,
                                            final String pw, final String token, final String email) {

        String identifierValue;

        // A null identifier gets a freshly generated one. An empty string is passed through
        // unchanged.
        if (identifier == null) {
            identifierValue = Keychain.newIdentifier();
        } else {
            identifierValue = identifier;
        }

        // The branch depends on the stored username, not on the identifier argument.
        if (Keychain.getUsername().isEmpty()) {
            // We're registering this mobile user name for the first time.  This
            // means that the server doesn't have this user either.

            // Just register the user
            registerUser(activity, identifierValue, username, pw, token, email);

        } else {

            // We've already registered this user name so just update the entry
            updateUserAndDevice(activity, identifierValue, username, pw, token, email);
        }
    }


    /**
     * downloadTraxMembers
     * When we first login and want to display all instances owned by a user, we've
     * already pulled down all of the instances and stored them locally.  But we haven't
     * downloaded the members or the bearings for each of those instances.  This is
     * where that happens.  The caller already has the instance identifier so all we
     * need to do is to pull down the member list for each instance.
     *
     * @param activity  Activity context.
     * @param instance  Instance identifier.
     * @param refresh   Whether or not to refresh the caller's views
     */

    public static void downloadTraxMembers(final Activity activity, final String instance, final boolean refresh) {

        String url = "https://api-server.example:3479/api/members/" + instance;

        SigTraxLog.logDebug(logTag, "Restore Trax Members - GET");

        ApiClient.get(url, 0, new ApiClient.ResponseCallback() {

            @Override
            public void onResponse(final ApiClient.ApiResponse response) {

                if (response == null) {
                    // Client error, don't even try to restore data, just signal the
                    // caller
                    SigTraxLog.logDebug(logTag, "downloadTraxMembers: Invalid Network Response");
                    showNetworkErrorDialog(activity);
                    sendRefreshBroadcast(activity, false);
                    return;
                }

                // First up, delete the members we're about to download
                SigTraxProvider.deleteMembersForTeam(appContext, instance);

                // Get the response

                if (response.getStatusCode() == 200) { // Success - received data from server

                    try {

                        JSONArray members = response.getBody().getJSONArray("array");
                        // A member missing a key throws and ends the loop. Members inserted before
                        // it stay.
                        for (int k = 0; k < members.length(); k++) {

                            // Add this member into the local SigTrax member table

                            JSONObject member = members.getJSONObject(k);
                            ContentValues memberCV = new ContentValues();

                            memberCV.put("name", member.getString("member_name"));
                            memberCV.put("identifier", member.getString("member_identifier"));
                            memberCV.put("status", member.getString("status"));
                            memberCV.put("traxteam", instance);

                            appContext.getContentResolver().insert(
                                    SigTraxContract.MemberColumns.contentUri,
                                    memberCV);
                        }

                        // Let the map activity know we're done.
                        if (refresh) {
                            sendRefreshBroadcast(activity, true);
                        }


                    } catch (JSONException e) {
                        // Let the map activity know we're done.
                        sendRefreshBroadcast(activity, true);
                    }

                } else if (response.getStatusCode() != 404) {

                    // If we get here, it's an invalid response code.  Log it.
                    String message = String.format("Invalid Response Code: %s", Integer.valueOf(response.getStatusCode()));
                    SigTraxLog.logDebug(logTag, message);
                    // Notify the user
                    handleHttpError(activity, response.getStatusCode());
                }
                // Let the map activity know we're done.
                sendRefreshBroadcast(activity, true);
            }
        }).send();
    }

    /**
     * showInvitationDialog
     * Shows the user an in-app dialog so that they can accept or reject the
     * invitation.
     *
     * @param context   Activity context
     * @param bundle    Parameters passed from the push notification
     */

    public static void showInvitationDialog(final Context context, final Bundle bundle) {

        String userName = bundle.getString("creator_name");
        String teamName = bundle.getString("description");
        // A missing "creator_name" or "description" extra shows as the text "null" in the message.
        String alert = userName + " " + context.getString(R.string.traxteam_member_invite_text) + " " + teamName + ".";

        // context must be an Activity. It is cast here and again in acceptInvitation and
        // declineInvitation.
        AlertDialog.Builder builder = new AlertDialog.Builder((Activity) context);
        builder.setTitle(context.getString(R.string.traxteam_member_invite_title))
                .setMessage(alert)
                .setCancelable(false)
                .setPositiveButton(context.getString(R.string.accept),
                        new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, final int id) {

                                // Accept the invitation and dismiss the alert

                                acceptInvitation(context, bundle);
                                dialog.cancel();
                            }
                        }
                )
                .setNegativeButton(context.getString(R.string.decline),
                        new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, final int id) {

                                // Reject the invitation and dismiss the alert

                                declineInvitation(context, bundle);
                                dialog.cancel();
                            }
                        }
                );

        AlertDialog dialog = builder.create();
        // setCanceledOnTouchOutside(true) also makes the dialog cancelable despite
        // setCancelable(false). A touch outside dismisses it without accepting or declining, and
        // the server is told nothing.
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    /**
     * onDeviceTokenChanged
     * The Android version of the app will register for new device tokens periodically
     * so that the server has the most current token for push (PN) messages.  When this
     * token changes, just refresh things on the server so it uses the correct token.
     *
     * @param token New device token value
     */

    public static void onDeviceTokenChanged(String token) {

        String existingToken = Keychain.getDeviceId();
        Keychain.setDeviceId(token);

        // existingToken is read before setDeviceId stores the new token, so the comparison sees
        // the old value. The new token is stored locally even when the server is not updated.
        if (!Keychain.getUsername().isEmpty() && Keychain.getIabTtCount() != 0 && !TextUtils.equals(existingToken, token))  {
            // We're currently registered with SigTrax, so update the record on the server.

            updateDeviceRegistration(token);
        }
    }

    /**
     * deleteUser
     * Delete this user on the server, then clear all local settings regarding
     * identifier, password, token, etc. on the device.
     *
     * @param activity  Activity context.
     */

    public static void deleteUser(final Activity activity) {

        String identifier = Keychain.getIdentifier();

        String url = "https://api-server.example:3479/api/user/" + identifier;

        ApiClient.ApiRequest request = ApiClient.delete(url, new ApiClient.ResponseCallback() {

            @Override
            public void onResponse(final ApiClient.ApiResponse response) {

                loader.hideProgress();

                if (response == null) {
                    showNetworkErrorDialog(activity);
                    return;
                }

                int statusCode = response.getStatusCode();

                SigTraxLog.logDebug(logTag, "Response: Delete User: " + Integer.toString(statusCode));

                if (statusCode == 200 || statusCode == 401 || statusCode == 404) {

                    // We allow 200, 401 and 404 to fall through since a 200 is expected, of course.
                    // 401/404 means that that there was no user name to delete (already deleted or wasn't there to begin with -
                    // either way, the local state should be deleted and the UI updated accordingly.

                    // At this point, we're no longer registered with SigTrax AND we should
                    // clear all of the local values for everything about this user.

                    Keychain.clearCredentials(Keychain.getIdentifier());


                    // We need to update the preferences screen with default values and
                    // turn off TraxTeam registration.  However, this method might get called
                    // from somewhere other than the settings screen.
                    // So we need to determine that first.

                    if (activity.getClass().equals(SettingsActivity.class)) {
                        SettingsActivity settings = (SettingsActivity) activity;
                        settings.refreshPreferences();
                        settings.resetTraxteamRegistration();
                    }

                } else {

                    // If we get here, it's an invalid response code.  Log it.
                    String message = String.format("Invalid Response Code: %s", Integer.valueOf(statusCode));
                    SigTraxLog.logDebug(logTag, message);
                    // Notify the user
                    handleHttpError(activity, response.getStatusCode());
                }
            }
        });

        loader.showProgress(activity);
        request.send();
    }

    /**
     * deleteNotifications
     * Ask the server to clear the saved push notifications for the supplied identifier.
     *
     * @param activity  Activity context
     * @param instance  Identifier whose notifications are cleared
     */

    public static void deleteNotifications(final Activity activity, String instance) {

        String url = "https://api-server.example:3479/api/notifications/" + instance;

        ApiClient.ApiRequest request = ApiClient.get(url, 0, new ApiClient.ResponseCallback() {

            @Override
            public void onResponse(final ApiClient.ApiResponse response) {
                // The response is not examined. A null response or an error code passes silently.
                loader.hideProgress();
            }
        });

        loader.showProgress(activity);
        request.send();
    }

    /**
     * deleteBearing
     * Delete a complete bearing from the server.
     *
     * @param activity  Activity context.
     * @param bearing   Identifier for the bearing to be deleted.
     */

    public static void deleteBearing(final Activity activity, String bearing) {

        String url = "https://api-server.example:3479/api/bearing/" + bearing;

        ApiClient.ApiRequest request = ApiClient.delete(url, new ApiClient.ResponseCallback() {

            @Override
            public void onResponse(final ApiClient.ApiResponse response) {

                loader.hideProgress();

                if (response == null) {
                    showNetworkErrorDialog(activity);
                    return;
                }

                int statusCode = response.getStatusCode();

                SigTraxLog.logDebug(logTag, "Response: Delete Bearing: " + Integer.toString(statusCode));

                // 200 and 404 are both silent, so deleting a bearing that is already gone is not
                // reported.
                if (statusCode == 200)  {

                    // only worry about the response status code


                } else if (statusCode != 404) { // Not found

                    // If we get here, it's an invalid response code.  Log it.
                    String message = String.format("Invalid Response Code: %s", Integer.valueOf(statusCode));
                    SigTraxLog.logDebug(logTag, message);
                    // Notify the user
                    handleHttpError(activity, response.getStatusCode());

                }
            }
        });

        loader.showProgress(activity);
        request.send();
    }


    /**
     * deleteMember
     * Delete a member from a TraxTeam instance.
     *
     * @param activity  Activity context.
     * @param trax_identifier   Unique identifier for the TraxTeam instance.
     * @param identifier    SigTrax user's UserIdentifier value.
     */

    public static void deleteMember(final Activity activity, final String trax_identifier, final String identifier) {

        String memberIdentifier = identifier;
        String url = "https://api-server.example:3479/api/router";
        JSONObject params = null;

        try {
            params = new JSONObject();
            params.put("action", "delete");
            params.put("trax_identifier", trax_identifier);
            params.put("member_identifier", memberIdentifier);
        } catch (Exception ignore) { }

        ApiClient.ApiRequest request = ApiClient.post(url, params, 0, new ApiClient.ResponseCallback() {

            @Override
            public void onResponse(final ApiClient.ApiResponse response) {

                loader.hideProgress();

                if (response == null) {
                    showNetworkErrorDialog(activity);
                    return;
                }

                int statusCode = response.getStatusCode();

                SigTraxLog.logDebug(logTag, "Response: Delete Member: " + Integer.toString(statusCode));

                // 202, 401 and 404 are all silent. The local member table is not changed here.
                if (statusCode == 202 || statusCode == 401) { // Deleted - we allow 401
                    // to expire quietly because it simply means that there was no member to delete...

                } else if (statusCode != 404) { // Not found OK
                    // If we get here, it's an invalid response code.  Log it.
                    String message = String.format("Invalid Response Code: %s", Integer.valueOf(response.getStatusCode()));
                    SigTraxLog.logDebug(logTag, message);
                    // Notify the user
                    handleHttpError(activity, response.getStatusCode());

                }
            }
        });

        loader.showProgress(activity);
        request.send();
    }


    /**
     * deleteTraxTeam
     * Deletes an entire TraxTeam instance on the server.  On a 200 or 404
     * response the instance and its related members and bearings are removed
     * from the local database as well.
     *
     * @param activity  Activity context.
     * @param trax_identifier   Unique identifier of the TraxTeam instance.
     */

    public static void deleteTraxTeam(final Activity activity, final String trax_identifier) {

        String url = "https://api-server.example:3479/api/trax/" + trax_identifier;

        ApiClient.ApiRequest request = ApiClient.delete(url, new ApiClient.ResponseCallback() {

            @Override
            public void onResponse(final ApiClient.ApiResponse response) {

                loader.hideProgress();

                if (response == null) {
                    showNetworkErrorDialog(activity);
                    sendRefreshBroadcast(activity, false);
                    return;
                }

                int statusCode = response.getStatusCode();

                SigTraxLog.logDebug(logTag, "Response: Delete TraxTeam: " + Integer.toString(statusCode));

                // 404 counts as deleted, so the local copy is removed even when the server no
                // longer has it.
                if (statusCode == 200 || statusCode == 404)  {

                    // Remove that instance and all related member references and bearings
                    // from the local database.

                    SigTraxProvider.deleteTraxByIdentifier(appContext, trax_identifier);
                    // Every path out of this callback sends a refresh broadcast, so the map always
                    // hears back.
                    sendRefreshBroadcast(activity, true);

                } else {

                    // If we get here, it's an invalid response code.  Log it.
                    String message = String.format("Invalid Response Code: %s", Integer.valueOf(statusCode));
                    SigTraxLog.logDebug(logTag, message);
                    // Notify the user
                    handleHttpError(activity, response.getStatusCode());
                    sendRefreshBroadcast(activity, false);
                }
            }
        });

        loader.showProgress(activity);
        request.send();
    }


    // ================================
    // | Helper Methods
    // ================================

    /**
     * registerUser
     * This may be an entirely new user, or a user that still needs to be
     * created and registered on this device.  Either way, same difference.
     * We create the user on the server and, if that succeeded, save the
     * account in Keychain.
     *
     * @param identifier    SigTrax user's UserIdentifier value.
     * @param username  SigTrax user's UserName value.
     * @param token SigTrax user's device token.
     */

    public static void registerUser(final Activity activity, final String identifier, final String username, final String password, final String token, final String email) {


        String url = "https://api-server.example:3479/user";
        JSONObject params = null;

        try {
            params = new JSONObject();
            params.put("user_identifier", identifier);
            params.put("user_name", username);
            params.put("password", password);
            params.put("device_token", token);
            params.put("device_type", "A"); // Android
            params.put("expiration_date", DateUtils2.formatTimestamp(Keychain.getIabTtExpiry()));
            params.put("email_address", email);
        } catch (Exception ignore) { }


        // The first response with a non-201 status only logs and reports the error. Nothing is
        // stored locally.
        ApiClient.post(url, params, 1, new ApiClient.ResponseCallback() {

            @Override
            public void onResponse(final ApiClient.ApiResponse response) {

                if (response == null) {
                    showNetworkErrorDialog(activity);
                    return;
                }

                int statusCode = response.getStatusCode();

                if (statusCode == 201) { // created

                    try {
                        String auth_token = response.getBody().getString("auth_token");
                        SharedPreferences pref = appContext.getSharedPreferences(
                                "com.sigtrax.preferences", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = pref.edit();
                        editor.putString("auth_token", auth_token);
                        editor.commit();
                    } catch (JSONException e) {
                        // pass
                    }

                    // The account is saved on 201 even when the auth token could not be read from
                    // the body.
                    Keychain.saveAccount(username, password, token, email, identifier);

                    if (activity.getClass().equals(SettingsActivity.class)) {
                        ((SettingsActivity) activity).refreshPreferences();
                    }

                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setTitle(resources.getString(R.string.welcome_to_traxteam_title))
                            .setMessage(resources.getString(R.string.welcome_to_traxteam_message))
                            .setCancelable(true)
                            .setPositiveButton(appContext.getString(R.string.ok),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(final DialogInterface dialog, final int id) {
                                            dialog.cancel();
                                        }
                                    }
                            );

                    AlertDialog dialog = builder.create();
                    dialog.setCanceledOnTouchOutside(true);
                    dialog.show();

                } else {

                    // If we get here, it's an invalid response code.  Log it.
                    String message = String.format("Invalid Response Code: %s", Integer.valueOf(statusCode));
                    SigTraxLog.logDebug(logTag, message);
                    // Notify the user
                    handleHttpError(activity, response.getStatusCode());
                }
            }
        }).send();
    }


    /**
     * downloadTraxBearings
     * When we first sign in or first enable TraxTeam, we need the bearings so the
     * map can draw the full tracks for the TraxTeam instances.
     *
     * @param activity  Activity context
     * @param instance  TraxTeam instance id value
     * @param refresh   Whether or not to refresh the caller's views
     */

    public static void downloadTraxBearings(final Activity activity, final String instance, final boolean refresh) {

        String url = "https://api-server.example:3479/api/bearings/" + instance;

        ApiClient.get(url, 0, new ApiClient.ResponseCallback() {



            @Override
            public void onResponse(final ApiClient.ApiResponse response) {

                if (response == null) {
                    // Client error, don't even try to restore data, just signal the
                    // caller
                    SigTraxLog.logDebug(logTag, "downloadTraxBearings: Invalid Network Response");
                    showNetworkErrorDialog(activity);
                    sendRefreshBroadcast(activity, false);
                    return;
                }

                // First up, delete the bearings we're about to download
                SigTraxProvider.deleteBearingsForTeam(appContext, instance);

                // Get the response

                if (response.getStatusCode() == 200) { // Success - received data from server

                    // Get the trax_id value so we can keep our local bearing table
                    // in sync with our local trax table

                    Cursor traxCursor = appContext.getContentResolver().query(
                            SigTraxContract.TraxColumns.contentUri,
                            SigTraxContract.TraxColumns.fullProjection,
                            "type='T' AND identifier=?",
                            SigTraxContract.TraxColumns.stringSelectionArgs(instance),
                            null);

                    // This stays 0 when no local row of type 'T' has this identifier, and every
                    // bearing below is then stored with trax_id 0. Callers insert the TraxTeam row
                    // first, and the insert is synchronous, so the lookup finds it.
                    long trax_id = 0;


                    if (traxCursor != null && traxCursor.moveToFirst()) {

                        trax_id = traxCursor.getLong(traxCursor.getColumnIndex("_id"));
                        traxCursor.close();
                    }


                    // Now scan through the array and add each bearing to the local
                    // SigTrax database

                    try {

                        JSONArray bearings = response.getBody().getJSONArray("array");
                        for (int k = 0; k < bearings.length(); k++) {

                            JSONObject bearing = bearings.getJSONObject(k);
                            ContentValues bearingCV = new ContentValues();
                            try {

                                bearingCV.put("traxteam", instance);
                                bearingCV.put("latitude", bearing.getString("latitude"));
                                bearingCV.put("longitude", bearing.getString("longitude"));
                                bearingCV.put("heading", bearing.getString("heading"));
                                bearingCV.put("declination", bearing.getString("declination"));
                                bearingCV.put("datetime", DateUtils2.parseTimestamp(bearing.getString("date")));
                                bearingCV.put("identifier", bearing.getString("identifier"));
                                bearingCV.put("creator_name", bearing.getString("creator_name"));
                                // trax_id is put last, so a bearing with a missing or unreadable
                                // field is still inserted below, but without trax_id and without
                                // any field after the failing one.
                                bearingCV.put("trax_id", trax_id);

                            } catch (Exception ignore) { }

                            // Add this new bearing to the bearing table, with whatever
                            // values could be read
                            appContext.getContentResolver().insert(
                                    SigTraxContract.BearingColumns.contentUri,
                                    bearingCV
                            );
                        }
                        // Let the map activity know we're done.
                        if (refresh) {
                            sendRefreshBroadcast(activity, true);
                        }

                    } catch (JSONException e) {

                        // There's no data to process, so just refresh the UI.
                        sendRefreshBroadcast(activity, true);
                    }

                } else if (response.getStatusCode() != 404) {

                    // If we get here, it's an invalid response code.  Log it.
                    String message = String.format("Invalid Response Code: %s", Integer.valueOf(response.getStatusCode()));
                    SigTraxLog.logDebug(logTag, message);
                    // Notify the user
                    handleHttpError(activity, response.getStatusCode());

                }
                // Let the map activity know we're done.
                sendRefreshBroadcast(activity, true);
            }
        }).send();
    }


    /**
     * sendRefreshBroadcast
     * Uses the local broadcast manager to send a refresh message to the map activity.
     *
     * @param activity  Activity context Unused.
     * @param success   True if data was returned, otherwise not
     */

    private static void sendRefreshBroadcast(Activity activity, boolean success) {

        // Send a local broadcast to the calling activity to invoke a
        // rebuild method once we're done.

        LocalBroadcastManager broadcaster = LocalBroadcastManager.getInstance(appContext);
        // The activity argument is not used. The broadcast goes through appContext.
        Bundle extras = new Bundle();
        extras.putBoolean("success", success);
        Intent intent = new Intent("refresh_activity");

        // Receivers must read the Bundle under "extra_parms" and then the boolean "success" inside
        // it. The action string "refresh_activity" must match the receiver's filter.
        intent.putExtra("extra_parms", extras);
        broadcaster.sendBroadcast(intent);

    }

    /**
     * updateDeviceRegistration
     * When the device token changes, ask the server to update its copy and
     * then save the account in Keychain.
     *
     * @param token New/updated device token
     */

    public static void updateDeviceRegistration(String token) {

        String username = Keychain.getUsername();
        String password = Keychain.getPassword();
        String identifier = Keychain.getIdentifier();
        String deviceToken = token;
        String emailAddress = Keychain.getEmailAddress();

        String url = "https://api-server.example:3479/api/user/" + identifier;
        JSONObject params = null;

        try {
            params = new JSONObject();
            params.put("user_identifier", identifier);
            params.put("user_name", username);
            params.put("password", password);
            params.put("device_token", deviceToken);
            params.put("device_type", "A"); // Android
            params.put("expiration_date", DateUtils2.formatTimestamp(Keychain.getIabTtExpiry()));
            params.put("email_address", emailAddress);
        } catch (Exception ignore) { }

        // This is the same URL that updateUserAndDevice posts to, but success here is 201 rather
        // than 200.
        ApiClient.post(url, params, 1, new ApiClient.ResponseCallback() {

            @Override
            public void onResponse(final ApiClient.ApiResponse response) {

                if (response == null) {
                    // Don't do anything since we already refreshed KeyChain
                    SigTraxLog.logDebug(logTag, "updateDeviceRegistration: invalid network response");
                    return;
                }

                int statusCode = response.getStatusCode();

                if (statusCode == 201) { // created

                    // The account, including the new token, is saved only on 201. Other codes are
                    // only logged, without a dialog, so this can run with no activity.
                    Keychain.saveAccount(username, password, deviceToken, emailAddress, identifier);

                } else {

                    // If we get here, it's an invalid response code.  Log it.
                    String message = String.format("Invalid Response Code: %s", Integer.valueOf(statusCode));
                    SigTraxLog.logDebug(logTag, message);
                }
            }
        }).send();
    }



    /**
     * showNetworkErrorDialog
     * Invoked when the request failed or the server answered with an
     * unexpected status code.
     *
     * @param activity  Activity context.
     */

    public static void showNetworkErrorDialog(final Activity activity) {

        // Always posted to the UI thread, so it can be called from any callback. Both null
        // responses and unexpected status codes, via handleHttpError, end here.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle(appContext.getResources().getString(R.string.network_error_title))
                        .setMessage(appContext.getResources().getString(R.string.network_error_message))
                        .setCancelable(true)
                        .setPositiveButton(appContext.getString(R.string.ok),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(final DialogInterface dialog, final int id) {
                                        dialog.cancel();
                                    }
                                }
                        );

                AlertDialog dialog = builder.create();
                dialog.setCanceledOnTouchOutside(true);

                try {
                    dialog.show();
                } catch (Exception ignored) {}
            }
        });
    }


    /**
     * updateUserAndDevice
     * Invoked when we have previously registered this mobile user name with
     * the server and wish to make any local changes to that entry.
     *
     * @param identifier    SigTrax user's UserIdentifier values
     * @param username  SigTrax user's UserName value
     * @param token Mobile device token value
     */

    public static void updateUserAndDevice(final Activity activity, final String identifier, final String username, final String password,
                                           final String token, final String email) {

        final String deviceType = "A"; // Android
        String url = "https://api-server.example:3479/api/user/" + identifier;
        JSONObject params = null;

        try {
            params = new JSONObject();
            params.put("user_identifier", identifier);
            params.put("user_name", username);
            params.put("password", password);
            params.put("device_token", token);
            params.put("device_type", deviceType);
            params.put("expiration_date", DateUtils2.formatTimestamp(Keychain.getIabTtExpiry()));
            params.put("email_address", email);
        } catch (Exception ignore) { }

        ApiClient.post(url, params, 0, new ApiClient.ResponseCallback() {

            @Override
            public void onResponse(final ApiClient.ApiResponse response) {

                if (response == null) {
                    showNetworkErrorDialog(activity);
                    return;
                }

                int statusCode = response.getStatusCode();
                boolean reconnect = false;

                if (statusCode == 200) {

                    try {
                        String auth_token = response.getBody().getString("auth_token").toString();
                        SharedPreferences pref = appContext.getSharedPreferences(
                                "com.sigtrax.preferences", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = pref.edit();
                        editor.putString("auth_token", auth_token);
                        editor.commit();
                    } catch (JSONException e) {
                        // pass
                    }

                    // The stored username is compared before saveAccount overwrites it below.
                    // Moving the save above this test would always set reconnect, because the
                    // stored name would then equal the new one.
                    if (Keychain.getUsername().isEmpty() ||
                            Keychain.getUsername().equals(username)) {
                        reconnect = true;
                    }

                    // Regardless, since 200 is a success , save the
                    // new parameters that we might have altered

                    Keychain.saveAccount(username, password, token, email, identifier);

                    if (activity.getClass().equals(SettingsActivity.class)) {
                        ((SettingsActivity) activity).refreshPreferences();
                    }

                    if (reconnect == true) {

                        // Once the user confirms, restore all TraxTeam data from the server.

                        activity.runOnUiThread(new Runnable() {

                            @Override
                            public void run() {

                                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                                builder.setTitle(resources.getString(R.string.reconnected_to_traxteam_title))
                                        .setMessage(resources.getString(R.string.reconnected_to_traxteam_message))
                                        .setCancelable(true)
                                        .setPositiveButton(appContext.getString(R.string.ok),
                                                new DialogInterface.OnClickListener() {
                                                    public void onClick(final DialogInterface dialog, final int id) {
                                                        dialog.cancel();
                                                        // Recovery starts only from the OK button.
                                                        // Cancelling by touching outside dismisses the
                                                        // dialog without restoring data. The identifier is
                                                        // read after saveAccount, so it is the newly saved
                                                        // one.
                                                        recoverUserEnvironment(activity, Keychain.getIdentifier());
                                                    }
                                                }
                                        );

                                AlertDialog dialog = builder.create();
                                dialog.setCanceledOnTouchOutside(true);
                                dialog.show();
                            }
                        });

                    } else {

                        // We changed the user name for this device
                        activity.runOnUiThread(new Runnable() {

                            @Override
                            public void run() {

                                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                                builder.setTitle(resources.getString(R.string.traxteam_username_changed_title))
                                        .setMessage(resources.getString(R.string.traxteam_username_changed_message))
                                        .setCancelable(true)
                                        .setPositiveButton(appContext.getString(R.string.ok),
                                                new DialogInterface.OnClickListener() {
                                                    public void onClick(final DialogInterface dialog, final int id) {
                                                        dialog.cancel();
                                                    }
                                                }
                                        );

                                AlertDialog dialog = builder.create();
                                dialog.setCanceledOnTouchOutside(true);
                                dialog.show();
                            }
                        });
                    }
                } else {
                    // If we get here, it's an invalid response code.  Log it.
                    String message = String.format("Invalid Response Code (updateUserAndDevice): %s", Integer.valueOf(response.getStatusCode()));
                    SigTraxLog.logDebug(logTag, message);
                    // Notify the user
                    handleHttpError(activity, response.getStatusCode());
                }
            }
        }).send();
    }

    /**
     * handleHttpError
     * Display an appropriate error message to the user after determining whether
     * the status code indicates an authentication problem or some other, more
     * generic but logged error.
     *
     * @param activity  Activity context.
     * @param statusCode    Server response status code
     */

    public static void handleHttpError(final Activity activity, int statusCode)
    {

        // A 404 is only logged here and then falls through to the generic network error dialog
        // below.
        if (statusCode == 404) {

            SigTraxLog.logDebug(logTag, "Stop");
        }

        // Only 401 and 403 offer to wipe local data. Every other code gets the generic network
        // error dialog.
        if (statusCode == 401 || statusCode == 403) { // Authentication failed, display a dialog to that effect

            activity.runOnUiThread(new Runnable() {

                @Override
                public void run() {

                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setTitle(appContext.getResources().getString(R.string.network_error_title))
                            .setMessage(appContext.getResources().getString(R.string.network_error_auth_message))
                            .setCancelable(true)
                            .setPositiveButton(appContext.getString(R.string.delete),
                                    new DialogInterface.OnClickListener() {


                                        @Override
                                        public void onClick(final DialogInterface dialog, final int id) {


                                            Cursor traxCursor = appContext.getContentResolver().query(
                                                    SigTraxContract.TraxColumns.contentUri,
                                                    SigTraxContract.TraxColumns.fullProjection,
                                                    null, null, null);

                                            // All of the reset, including the credential and token
                                            // clearing and the restart, lives inside this null
                                            // check. A null cursor makes the Delete button do
                                            // nothing.
                                            if (traxCursor != null) {

                                                if (traxCursor.moveToFirst()) {

                                                    do {
                                                        String identifier = traxCursor.getString(traxCursor.getColumnIndex("identifier"));
                                                        SigTraxProvider.deleteTraxByIdentifier(appContext, identifier);

                                                    } while (traxCursor.moveToNext());
                                                }
                                                traxCursor.close();

                                                // Blow away all of our stored values
                                                Keychain.resetCredentials();

                                                // Clear our saved authentication token (if any)
                                                SharedPreferences pref = appContext.getSharedPreferences(
                                                        "com.sigtrax.preferences", Context.MODE_PRIVATE);
                                                SharedPreferences.Editor editor = pref.edit();
                                                editor.remove("auth_token");
                                                editor.commit();

                                                // And start over at the map screen
                                                Intent intent = new Intent(activity, MapActivity.class);
                                                // CLEAR_TOP finishes any activities above an
                                                // existing MapActivity in the task. NEW_TASK lets
                                                // the intent start even when the map is not in the
                                                // current task.
                                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                                                        Intent.FLAG_ACTIVITY_NEW_TASK);
                                                activity.startActivity(intent);
                                            }
                                        }
                                    }
                            )
                            // Negative answer button
                            .setNegativeButton(appContext.getString(R.string.cancel),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(final DialogInterface dialog, final int id) {
                                            dialog.cancel();
                                        }
                                    }
                            );

                    AlertDialog dialog = builder.create();
                    dialog.setCanceledOnTouchOutside(true);
                    try {
                        dialog.show();
                    } catch (Exception ignored) {}
                }
            });

        } else { // Some other network problem

            showNetworkErrorDialog(activity);
        }
    }


    /**
     * acceptInvitation
     * This member has accepted an invitation to join a TraxTeam instance.  Make sure to
     * add that instance to the user's local database and then refresh the user's parms
     * against the server.
     *
     * @param context   Activity context.
     * @param bundle    Parameters passed from the push notification
     */

    private static void acceptInvitation(Context context, Bundle bundle) {

        // Accept the invitation
        String member_identifier = bundle.getString("member_identifier");
        String trax_identifier = bundle.getString("trax_identifier");
        String description = bundle.getString("description");
        String creator_name = bundle.getString("creator_name");
        // The creation date comes from the notification's "date" extra, not from the time of
        // acceptance.
        Date dt = DateUtils2.parseDate(bundle.getString("date"));
        DateUtils2.formatUtc(dt.getTime());

        // Add the TraxTeam to our local database

        ContentValues traxCV = new ContentValues();
        traxCV.put("description", description);
        traxCV.put("date_time", dt.getTime());
        traxCV.put("creator_name", creator_name);
        traxCV.put("identifier", trax_identifier);
        traxCV.put("type", "T");

        context.getContentResolver().insert(
                SigTraxContract.TraxColumns.contentUri,
                traxCV
        );


        // Add the joining mobile user to our local member database

        ContentValues memberCV = new ContentValues();

        memberCV.put("traxteam", trax_identifier);
        memberCV.put("name", Keychain.getUsername());
        memberCV.put("identifier", member_identifier);
        // The joining user is stored with status "A".
        memberCV.put("status", "A");

        // This local row lasts only until downloadTraxMembers answers. That call deletes all
        // members of the team and re-inserts the server's list.
        context.getContentResolver().insert(SigTraxContract.MemberColumns.contentUri, memberCV);

        // Send the response to the server
        respondToInvitation((Activity)context, "accept", trax_identifier, member_identifier);

        // Pull down all member names and bearings related to this instance and
        // refresh our UI once done.  Both of these calls will signal we're done
        // with the refresh.

        downloadTraxBearings((Activity)context, trax_identifier, true);
        // Bearings, members and the accept response are three independent requests in flight
        // together. Their callbacks may arrive in any order.
        downloadTraxMembers((Activity)context, trax_identifier, true);
    }


    /**
     * declineInvitation
     * The user has decided not to accept the invitation, so notify the back end.
     *
     * @param context   Activity context.
     * @param bundle    Parameters passed from the push notification
     */

    private static void declineInvitation(Context context, Bundle bundle) {

        String member_identifier = bundle.getString("member_identifier");
        String trax_identifier = bundle.getString("trax_identifier");
        // Declining writes nothing locally.
        respondToInvitation((Activity) context, "decline", trax_identifier, member_identifier);
    }


    /**
     * showInvalidMemberNameDialog
     * Display an error for the name that the user tried to invite to a TraxTeam instance.
     *
     * @param activity  Activity context.
     * @param memberName    Alleged member name
     */

    private static void showInvalidMemberNameDialog(Activity activity, String memberName) {

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(appContext.getResources().getString(R.string.traxteam_member_name_invalid_title))
                .setMessage(appContext.getResources().getString(R.string.traxteam_member_name_invalid_message, memberName))
                .setCancelable(true)
                .setPositiveButton(appContext.getString(R.string.ok),
                        new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, final int id) {
                                dialog.cancel();
                            }
                        }
                );

        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);

        dialog.show();
    }





}
