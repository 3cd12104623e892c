/*
 * Turns a push message into local data changes and user-visible notifications.
 * onNotificationReceived reads the "extra" value, fetches the matching notification record from
 * the server and routes it by its "actor" field, and then by its "action" field, to member, team
 * or bearing handlers. Those handlers read and write the trax, member and bearing tables through
 * the content resolver. They also send local broadcasts such as "refresh_traxs" and
 * "refresh_bearings", and may post a system notification that opens MapActivity. Every static
 * method reads the static context, so a NotificationHandler must be constructed before any push is
 * handled.
 */
package com.welmeto.sigtrax.classes;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.welmeto.sigtrax.R;
import com.welmeto.sigtrax.content.SigTraxContract.BearingColumns;
import com.welmeto.sigtrax.content.SigTraxContract.MemberColumns;
import com.welmeto.sigtrax.content.SigTraxContract.TraxColumns;
import com.welmeto.sigtrax.content.SigTraxProvider;
import com.welmeto.sigtrax.ui.MapActivity;
import com.welmeto.sigtrax.util.AppUtils;
import com.welmeto.sigtrax.util.DateUtils2;
import com.welmeto.sigtrax.util.Keychain;
import com.welmeto.sigtrax.util.SigTraxLog;

import java.util.Date;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

public class NotificationHandler {
	private static final String logTag = SigTraxLog.classTag(NotificationHandler.class);
	/**
	 * Shared by all static methods and assigned only in the constructor, so it stays null until
	 * the first instance is created.
	 */
	private static Context context;
	private static Resources resources;
	/**
	 * Read only for the "traxteam_notify" flag, which defaults to false and gates the bearing
	 * added and deleted notifications.
	 */
	private static SharedPreferences preferences;
	// Supplies a fresh id for every posted notification
	private static class IdGenerator {
		/**
		 * The seed keeps the low 32 bits of the clock, so it may be negative. incrementAndGet
		 * gives distinct values across threads and wraps on overflow instead of failing.
		 */
		private static final AtomicInteger counter = new AtomicInteger((int) System.currentTimeMillis());
		public static int next() {
			return counter.incrementAndGet();
		}
	}
	/**
	 * Each new instance overwrites the static fields for every caller, because the fields are
	 * static.
	 */
	public NotificationHandler( Context ctx ) {
		context	= ctx;
		resources = context.getResources();
		preferences = context.getSharedPreferences( "com.sigtrax.preferences", Context.MODE_PRIVATE );
	}
	/**
	 * Only a 200 response is handled, and after it the server record is deleted. A 404 or 401 is
	 * dropped without a log, any other code is logged, and a null response is ignored.
	 */
	public static void onNotificationReceived( String from, Bundle data ) {
		SigTraxLog.logDebug(logTag, "Notification From: " + from);
		SigTraxLog.logDebug(logTag, "Notification Extra: " + data.getString("extra"));
		final String extra = data.getString("extra");
		ApiClient.get("https://service.example:3479/api/notification/" + extra, 0,
				new ApiClient.ResponseCallback() {
					@Override
					public void onResponse(ApiClient.ApiResponse apiResponse) {
						if( apiResponse == null ) {
							return;
						}
						int responseCode = apiResponse.getStatusCode();
						SigTraxLog.logDebug(logTag, String.format("Notification Response Code: %s", responseCode));
						if( responseCode == 200 ) {
							JSONObject data = apiResponse.getBody();
							handleActorNotification(data);
							// The delete request starts as soon as dispatch returns. It does not
							// wait for any follow-up request that a handler started, such as the
							// invite fetch or the bearing fetch.
							deleteNotification(extra);
						} else if( responseCode != 404 && responseCode != 401 ) {
							SigTraxLog.logDebug(logTag, String.format("Invalid Response Code: %s", responseCode));
						}
					}
				})
				.send();
	}
	/**
	 * A missing "actor" key, or a null body, throws inside the try and leaves the empty string,
	 * which reaches the default branch and is only logged.
	 */
	private static void handleActorNotification( JSONObject data ) {
		String actor = "";
		try {
			actor = data.getString("actor");
		} catch( Exception ignored ) {

		}
		switch( actor ) {
			case "member":
				handleMemberAction(data);
				break;
			case "trax":
				handleTraxTeamAction(data);
				break;
			case "bearing":
				handleBearingAction(data);
				break;
			default:
				SigTraxLog.logDebug(logTag, "Invalid Notification. Actor: " + actor);
				break;
		}
	}
	/**
	 * The three reads stop at the first missing key. For example, a body without
	 * "related_identifier" leaves both traxIdentifier and identifier empty, so the later queries
	 * match no rows.
	 */
	private static void handleMemberAction( JSONObject data ) {
		String action = "";
		String traxIdentifier = "";
		String identifier = "";
		try {
			action = data.getString("action");
			traxIdentifier = data.getString("related_identifier");
			identifier = data.getString("actor_identifier");
		} catch( Exception ignored ) {

		}
		String title;
		String body;
		String[] details;
		switch( action ) {
			// details holds description, member name and creator name at indexes 0, 1 and 2. This
			// case breaks to the shared tail, which notifies and then removes the member locally.
			case "delete":
				details = getTraxDetails(traxIdentifier, identifier);
				String msg = String.format("Delete: %s  %s  %s", details[0], details[1], details[2]);
				SigTraxLog.logDebug(logTag, msg);
				title = context.getString(R.string.ended_membership);
				body = details[2] + ": " + details[0];
				break;
			// The invite notification is posted later from the fetch callback, and nothing is
			// removed locally.
			case "invite":
				fetchMemberInvitation(traxIdentifier, identifier);
				return;
			// The member row is kept and only its status is set to the localized "accepted" text.
			// The early return skips the removal that delete and decline get.
			case "accept":
				ContentValues values = new ContentValues();
				values.put("status", context.getResources().getString(R.string.accepted));
				context.getContentResolver().update(MemberColumns.contentUri, values, "identifier=?", MemberColumns.stringSelectionArgs(identifier));
				details = getTraxDetails(traxIdentifier, identifier);
				title = details[1] + " " + context.getString(R.string.accepted_invitation);
				body = details[0];
				showNotification(title, body);
				return;
			// A decline breaks to the shared tail, so the member row is removed after the
			// notification.
			case "decline":
				details = getTraxDetails(traxIdentifier, identifier);
				title = details[1] + " " + context.getString(R.string.declined_invitation);
				body = details[0];
				break;
			default:
				SigTraxLog.logDebug(logTag, "Invalid Notification. Member Action: " + action);
				return;
		}
		// Only the delete and decline cases reach these two calls. Each of the other cases returns
		// first.
		showNotification(title, body);
		removeTraxByIdentifier(identifier);
	}
	/**
	 * An unreadable action or a missing key leaves empty strings. An empty action goes to the
	 * logged default branch.
	 */
	private static void handleTraxTeamAction( JSONObject data ) {
		String action = "";
		String traxIdentifier = "";
		try {
			action = data.getString("action");
			traxIdentifier = data.getString("related_identifier");
		} catch( Exception ignored ) {

		}
		switch( action ) {
		case "delete":
			endTrax(traxIdentifier);
			break;
		case "update":
			refreshTrax(traxIdentifier);
			break;
		default:
			SigTraxLog.logDebug(logTag, "Invalid Notification. TraxTeam Action: " + action);
			break;
		}
	}
	/**
	 * Only the action is read here. Each handler reads "actor_identifier" from the same body by
	 * itself.
	 */
	private static void handleBearingAction( JSONObject data ) {
		String action = "";
		try {
			action = data.getString("action");
		} catch( Exception ignored ) {

		}
		switch( action ) {
			case "add":
				addBearing(data);
				break;
			case "delete":
				deleteBearing(data);
				break;
			default:
				SigTraxLog.logDebug(logTag, "Invalid Notification. Bearing Action: " + action);
				break;
		}
	}
	/**
	 * The second query reads the member's name from the member table, which becomes index 1 of
	 * the result.
	 */
	private static String[] getTraxDetails(String traxIdentifier, String identifier ) {
		// Each value defaults to "", so a missing trax or member row gives empty strings instead
		// of nulls. The array always has three slots.
		String description = "";
		String memberName = "";
		String creatorName = "";
		Cursor cursor;
		// The selection requires type 'T' as well as the identifier, and only the first matching
		// row is read.
		cursor = context.getContentResolver().query(TraxColumns.contentUri,
				TraxColumns.fullProjection,
				"type='T' AND identifier=?",
				TraxColumns.stringSelectionArgs(traxIdentifier),
				null);
		if (cursor != null && cursor.moveToFirst()) {
			description = cursor.getString(cursor.getColumnIndex("description"));
			creatorName = cursor.getString(cursor.getColumnIndex("creator_name"));
			cursor.close();
		}
		cursor = context.getContentResolver().query(MemberColumns.contentUri,
				MemberColumns.projection,
				"identifier=?",
				MemberColumns.stringSelectionArgs(identifier),
				null);
		if (cursor != null && cursor.moveToFirst()) {
			memberName = cursor.getString(cursor.getColumnIndex("name"));
			cursor.close();
		}
		return new String[]{description, memberName, creatorName};
	}
	/**
	 * An identifier with no local team row does nothing: no delete, no notification and no
	 * broadcast.
	 */
	private static void endTrax( final String identifier ) {
		final Cursor cursor;
		cursor = context.getContentResolver().query(TraxColumns.contentUri,
				TraxColumns.fullProjection,
				"type='T' AND identifier=?",
				TraxColumns.stringSelectionArgs(identifier),
				null);
		if (cursor != null && cursor.moveToFirst()) {
			String name = cursor.getString(cursor.getColumnIndex("creator_name"));
			String description = cursor.getString(cursor.getColumnIndex("description"));
			// The creator name and description are read before this delete, because the row can no
			// longer be queried after it.
			SigTraxProvider.deleteTraxByIdentifier( context, identifier);
			String title = context.getResources().getString(R.string.traxteam_ended);
			String body = name + ": " + description;
			showNotification(title, body);
			android.support.v4.content.LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("refresh_traxs"));
			cursor.close();
		}
	}
	/**
	 * The argument only selects the server resource. The local lookup uses the "trax_identifier"
	 * returned in the response body.
	 */
	private static void refreshTrax( String identifier ) {
		ApiClient.get("https://service.example:3479/api/trax/" + identifier, 0,
				new ApiClient.ResponseCallback() {
					@Override
					public void onResponse(ApiClient.ApiResponse apiResponse) {
						if( apiResponse == null ) {
							SigTraxLog.logDebug(logTag, "No response from the TraxTeam server");
							return;
						}
						int responseCode = apiResponse.getStatusCode();
						if( responseCode == 200 ) {
							JSONObject data = apiResponse.getBody();
							String identifier = "";
							String description = "";
							try {
								identifier = data.getString("trax_identifier");
								description = data.getString("description");
							} catch (Exception ignored) {

							}
							// If the body lacks "trax_identifier", the empty identifier matches no
							// row. The refresh broadcast is still sent as long as the cursor is
							// non-null.
							Cursor cursor = context.getContentResolver().query(TraxColumns.contentUri,
									TraxColumns.fullProjection,
									"type='T' AND identifier=?",
									TraxColumns.stringSelectionArgs(identifier),
									null);
							if( cursor != null ) {
								if (cursor.moveToFirst()) {
									// The update is keyed on the row's _id rather than its
									// identifier, and only the description column changes.
									long id = cursor.getLong(cursor.getColumnIndex("_id"));
									ContentValues values = new ContentValues();
									values.put("description", description);
									context.getContentResolver().update(com.welmeto.sigtrax.content.SigTraxContract.TraxColumns.contentUri,
											values,
											"_id=?",
											com.welmeto.sigtrax.content.SigTraxContract.TraxColumns.idSelectionArgs(id));
								}
								cursor.close();
								android.support.v4.content.LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("refresh_traxs"));
							}
						} else {
							SigTraxLog.logDebug(logTag, String.format("Invalid Response Code: %s", responseCode));
						}
					}
				})
				.send();
	}
	/**
	 * The whole response is turned into a Bundle, and two markers are added to it: "member_invite"
	 * and the member's identifier. Passing a bundle makes showNotification add these extras to the
	 * MapActivity intent and turn off auto-cancel.
	 */
	private static void fetchMemberInvitation(final String traxIdentifier, final String memberIdentifier ) {
		ApiClient.get("https://service.example:3479/api/trax/" + traxIdentifier, 0,
				new ApiClient.ResponseCallback() {
					@Override
					public void onResponse(ApiClient.ApiResponse apiResponse) {
						if( apiResponse == null ) {
							SigTraxLog.logDebug(logTag, "No response from the TraxTeam server");
							return;
						}
						int responseCode = apiResponse.getStatusCode();
						SigTraxLog.logDebug(logTag, "Response: Member Invitation: " + Integer.toString(responseCode));
						if( responseCode == 200 ) {
							JSONObject data = apiResponse.getBody();
							Bundle bundle = new Bundle();
							String name = "";
							String description = "";
							// Any exception skips the remaining steps. The bundle may then lack
							// the "member_invite" marker, and name or description may stay empty,
							// yet a notification is still shown.
							try {
								bundle = AppUtils.jsonToBundle(data);
								name = data.getString("creator_name");
								description = data.getString("description");
								bundle.putString("member_invite", "invite");
								bundle.putString("member_identifier", memberIdentifier);
							} catch (Exception e) {}
							String title = context.getResources().getString(R.string.traxteam_member_invite_title);
							String body = name + ": " + description;
							// Only logs, and does not change what is posted.
							if( bundle.containsKey("member_invite") ) {
								SigTraxLog.logDebug(logTag, "Bundle has invite");
							}
							showNotification( title, body, bundle );
						} else {
							SigTraxLog.logDebug(logTag, String.format("Invalid Response Code: %s", responseCode));
						}
					}
				})
				.send();
	}
	/**
	 * CLEAR_TOP and SINGLE_TOP let an existing MapActivity on top of the task receive the intent
	 * instead of a new copy being started.
	 */
	private static void showNotification( String title, String msg, Bundle bundle ) {
		Intent intent = new Intent(context, MapActivity.class );
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.setAction(Intent.ACTION_MAIN);
		// The same id serves as the notification id, the "notification_id" extra and the
		// PendingIntent request code. Distinct request codes keep one notification's PendingIntent
		// from replacing another's extras.
		int notificationId = IdGenerator.next();
		Bundle infoBundle = new Bundle();
		infoBundle.putInt("notification_id", notificationId);
		String nId = String.format( "%d", notificationId );
		SigTraxLog.logDebug( logTag, "NotificationId: " + nId );
		// The caller's bundle is merged after the id, so a caller key named "notification_id"
		// would override it.
		if( bundle != null ) {
			infoBundle.putAll(bundle);
		}
		intent.putExtras( infoBundle );
		// FLAG_CANCEL_CURRENT replaces any matching earlier PendingIntent, and FLAG_ONE_SHOT lets
		// this one be sent only once.
		PendingIntent pendingIntent = PendingIntent.getActivity(context, notificationId, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_ONE_SHOT);
		Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context)
				.setSmallIcon(R.drawable.ic_add_white_24dp)
				.setContentTitle(title)
				.setContentText(msg)
				.setAutoCancel(bundle == null)
				.setSound(soundUri)
				.setContentIntent(pendingIntent);
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(notificationId, notificationBuilder.build());
	}
	private static void showNotification( String title, String msg ) {
		showNotification( title, msg, null );
	}
	/**
	 * The argument is a member identifier. The member's "traxteam" is read before the member row
	 * is deleted, since it keys the other two deletes. The trax row itself is removed only when
	 * that member's name matches the signed-in username, and its bearings with it. The member row
	 * is removed in every case where the member exists.
	 */
	private static void removeTraxByIdentifier( String identifier ) {
		final Cursor cursor;

		cursor = context.getContentResolver().query(MemberColumns.contentUri,
				MemberColumns.projection,
				"identifier=?",
				MemberColumns.stringSelectionArgs(identifier),
				null);
		if ( cursor != null ) {
			if( cursor.moveToFirst() ) {
				String traxTeam = cursor.getString(cursor.getColumnIndex("traxteam"));
				String name = cursor.getString(cursor.getColumnIndex("name"));
				// If the removed member is the signed-in user, their local copy of the whole team
				// and its bearings goes too. Otherwise only the one member row is dropped.
				if( name.equals( Keychain.getUsername() ) ) {
					context.getContentResolver().delete(TraxColumns.contentUri,
								"type='T' AND identifier=?",
								TraxColumns.stringSelectionArgs(traxTeam));
					context.getContentResolver().delete(BearingColumns.contentUri,
							"traxteam=?",
							BearingColumns.stringSelectionArgs(traxTeam));
				}
				context.getContentResolver().delete(MemberColumns.contentUri,
						"identifier=?",
						MemberColumns.stringSelectionArgs(identifier));
				// Sent only when a member row was found, so an unknown identifier leaves the UI
				// unsignalled.
				android.support.v4.content.LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("refresh_traxs"));
			}
			cursor.close();
		}
	}
	/**
	 * The notification's "actor_identifier" names the bearing. It is used both to fetch the
	 * bearing from the server and as the stored row's identifier.
	 */
	private static void addBearing( JSONObject data ) {
		String actorIdentifier = "";
		try {
			actorIdentifier = data.getString("actor_identifier");
		} catch (Exception e) {}
		final String identifier = actorIdentifier;
		ApiClient.get("https://service.example:3479/api/bearing/" + actorIdentifier, 0,
				new ApiClient.ResponseCallback() {
					@Override
					public void onResponse(ApiClient.ApiResponse apiResponse) {
						if (apiResponse == null) {
							SigTraxLog.logDebug(logTag, "No response from the TraxTeam server");
						} else {
							int responseCode = apiResponse.getStatusCode();
							SigTraxLog.logDebug(logTag, "Response: Bearing Get Bearing: " + Integer.toString(responseCode));
							if (responseCode == 200) {
								JSONObject data = apiResponse.getBody();
								String traxIdentifier = "";
								String name = "";
								String date = "";
								try {
									traxIdentifier = data.getString("trax_identifier");
									name = data.getString("creator_name");
									date = data.getString("date");
								} catch (Exception e) {}
								Cursor crs;
								crs = context.getContentResolver().query(TraxColumns.contentUri,
										TraxColumns.fullProjection,
										"type='T' AND identifier=?",
										TraxColumns.stringSelectionArgs(traxIdentifier),
										null);
								// A bearing whose team has no local row is dropped: nothing is
								// inserted, broadcast or shown.
								if( crs != null && crs.moveToFirst() ) {
									String description = crs.getString(crs.getColumnIndex("description"));
									long traxId = crs.getLong(crs.getColumnIndex("_id"));
									crs.close();
									ContentValues values = new ContentValues();
									// If a field is missing, the puts after it are skipped, but
									// the insert below still runs with the columns collected so
									// far.
									try {
										values.put("traxteam", traxIdentifier);
										values.put("latitude", data.getString("latitude"));
										values.put("longitude", data.getString("longitude"));
										values.put("heading", data.getString("heading"));
										values.put("declination", data.getString("declination"));
										// The server "date" string is parsed into the value stored
										// in the datetime column.
										values.put("datetime", DateUtils2.parseTimestamp(date));
										values.put("identifier", identifier);
										values.put("creator_name", name);
										values.put("trax_id", traxId);
									} catch (Exception e ) {}
									context.getContentResolver().insert(BearingColumns.contentUri, values);
									android.support.v4.content.LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("refresh_bearings"));
									// Bearings created by the signed-in user are stored and
									// refreshed, but get no "add_bearing" broadcast or
									// notification.
									if( !name.equals( Keychain.getUsername() ) ) {
										try {
											Bundle bundle = new Bundle();
											bundle.putDouble("latitude", data.getDouble("latitude"));
											bundle.putDouble("longitude", data.getDouble("longitude"));
											bundle.putFloat("declination", (float) data.getDouble("declination"));
											bundle.putFloat("heading", (float) data.getDouble("heading"));
											// This timestamp is the device's current time, not the
											// server's "date" field.
											bundle.putLong("date_time", new Date().getTime());
											Intent bearingIntent = new Intent("add_bearing");
											bearingIntent.putExtra("extra_parms", bundle);
											android.support.v4.content.LocalBroadcastManager.getInstance(context).sendBroadcast(bearingIntent);
										} catch (Exception e) {
										}
										// The preference defaults to false, so nothing is shown
										// until it has been turned on.
										if( preferences.getBoolean("traxteam_notify", false ) ) {
											String title = context.getResources().getString(R.string.traxteam_notification_added_title);
											String body = name + ": " + description;
											showNotification(title, body);
										}
									}
								}
							} else {
								SigTraxLog.logDebug(logTag, String.format("Invalid Response Code: %s", responseCode));
							}
						}
					}
				})
		.send();
	}
	/**
	 * Works only on local data, with no server request. The row is read first, because the
	 * "delete_bearing" broadcast needs its coordinates and the notification needs its creator and
	 * team.
	 */
	private static void deleteBearing( JSONObject data ) {
		String actorIdentifier = "";
		try {
			actorIdentifier = data.getString("actor_identifier");
		} catch (Exception e) {}
		Cursor cursor;
		cursor = context.getContentResolver().query(BearingColumns.contentUri,
				BearingColumns.projection,
				"identifier=?",
				BearingColumns.stringSelectionArgs(actorIdentifier),
				null);
		if(cursor != null) {
			if (cursor.moveToFirst()) {
				double latitude = cursor.getDouble(cursor.getColumnIndex("latitude"));
				double longitude = cursor.getDouble(cursor.getColumnIndex("longitude"));
				String name = cursor.getString(cursor.getColumnIndex("creator_name"));
				String traxIdentifier = cursor.getString(cursor.getColumnIndex("traxteam"));
				Bundle bundle = new Bundle();
				bundle.putDouble("latitude", latitude);
				bundle.putDouble("longitude", longitude);
				Intent intent = new Intent("delete_bearing");
				intent.putExtra("extra_parms", bundle);
				android.support.v4.content.LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
				android.support.v4.content.LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("refresh_bearings"));
				// The team description falls back to the localized "unknown" text when the team
				// row is missing.
				String description = context.getResources().getString(R.string.unknown);
				Cursor crs;
				crs = context.getContentResolver().query(TraxColumns.contentUri,
						TraxColumns.fullProjection,
						"type='T' AND identifier=?",
						TraxColumns.stringSelectionArgs(traxIdentifier),
						null);
				if( crs != null ) {
					if (crs.moveToFirst()) {
						description = crs.getString(crs.getColumnIndex("description"));
					}
					crs.close();
				}
				if( preferences.getBoolean("traxteam_notify", false ) ) {
					String title = context.getResources().getString(R.string.traxteam_notification_deleted_title);
					String body = name + ": " + description;
					showNotification(title, body);
				}
				// The delete comes last and removes every bearing row with this identifier, not
				// only the first one read above.
				context.getContentResolver().delete(BearingColumns.contentUri,
						"identifier=?",
						BearingColumns.stringSelectionArgs(actorIdentifier));
			}
			cursor.close();
		}
	}
	/**
	 * The deletion result is only logged. A failure or a null response is not retried and does not
	 * affect the handling already done.
	 */
	private static void deleteNotification( String identifier ) {
		ApiClient.delete("https://service.example:3479/api/notification/" + identifier,
				new ApiClient.ResponseCallback() {
					@Override
					public void onResponse(ApiClient.ApiResponse apiResponse) {
						if( apiResponse == null ) {
							SigTraxLog.logDebug(logTag, "No response from the TraxTeam server");
							return;
						}
						int responseCode = apiResponse.getStatusCode();
						SigTraxLog.logDebug(logTag, "Response: Delete Notification: " + Integer.toString(responseCode));
						if( responseCode != 200 ) {
							SigTraxLog.logDebug(logTag, String.format("Invalid Response Code: %s", responseCode));
						}
					}
				})
		.send();
	}
}
