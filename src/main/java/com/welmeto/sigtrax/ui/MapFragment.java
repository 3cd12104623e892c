/*
 * Runs the main map screen. It shows a Google map with an overlay for the heading, guidelines and
 * coordinates, buttons for bearings, crosspoints and archives, and a rotation control driven by a
 * sensor, touch gestures or shuttle buttons. Location and heading arrive through the
 * NavigationListener callbacks and update lastLocation, declination and trueNorth, which the
 * overlay, the north label and rotateCameraTo all read. Local broadcasts from other screens are
 * handled at once while the fragment is resumed and are otherwise queued until onResume replays
 * them. setupMap creates the map in onCreateView, but googleMap is only set in onMapReady, so most
 * map work checks it first. Bearings live in a CrosspointManager and can be saved to or loaded
 * from the content provider.
 */
package com.welmeto.sigtrax.ui;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welmeto.sigtrax.R;
import com.welmeto.sigtrax.navigation.BleConnection;
import com.welmeto.sigtrax.classes.Crosspoint;
import com.welmeto.sigtrax.classes.CrosspointManager;
import com.welmeto.sigtrax.classes.LocationProvider;
import com.welmeto.sigtrax.classes.MapConstants;
import com.welmeto.sigtrax.classes.NavigationListener;
import com.welmeto.sigtrax.classes.NavigationPoint;
import com.welmeto.sigtrax.classes.RotatableMapView;
import com.welmeto.sigtrax.content.SigTraxContract;
import com.welmeto.sigtrax.content.SigTraxProvider;
import com.welmeto.sigtrax.settings.FeatureFlags;
import com.welmeto.sigtrax.settings.SettingsActivity;
import com.welmeto.sigtrax.util.PermissionUtils;
import com.welmeto.sigtrax.util.SigTraxLog;
import com.welmeto.sigtrax.util.AppUtils;
import com.welmeto.sigtrax.widgets.RecordButton;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.LocationSource;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;

public class MapFragment extends Fragment implements
		View.OnClickListener,
		View.OnLongClickListener,
		NavigationListener,
		GoogleMap.OnMapClickListener,
		GoogleMap.OnInfoWindowClickListener,
		GoogleMap.OnMarkerClickListener,
		OnMapReadyCallback {
	
	private static final String TAG = SigTraxLog.classTag(MapFragment.class);
	/**
	 * Translucent red (alpha 0xB4 of 0xFF) painted behind centerSection while a bearing or
	 * crosspoint is centred; TRANSPARENT is painted back when that centring ends.
	 */
	private static final int CROSSPOINT_HIGHLIGHT = Color.argb(0xB4, 0xFF, 0x00, 0x00);
	private static final int TRANSPARENT = Color.argb(0x00,0x00, 0x00, 0x00);
	
	//////// Enums
	
	private enum MapButtonType {
		/**
		 * Tags set on the four function buttons in onCreateView; onClick and onLongClick cast
		 * view.getTag() back to this enum to choose the action.
		 */
		Location,
		Crosspoint,
		Bearing,
		Save
	}

	/**
	 * Tag on the left and right shuttle buttons; onShuttleClick compares the tag with Left to pick
	 * the sign of the rotation step.
	 */
	private enum ShuttleDirection {
		Left,
		Right
	}

	////////////////////////////////////////////////////////////////////
	// Internal Classes

	protected class QueuedIntent {

		/**
		 * One broadcast that arrived while the fragment was not resumed; pendingIntents keeps
		 * these in arrival order until onResume hands them back to the receiver.
		 */
		private Intent intent;

		public QueuedIntent(Intent intent) {
			this.intent = intent;
		}

		public Intent getIntent() {
			return intent;
		}
	}

	/**
	 * Transparent view stacked above the map inside mapFrame. It keeps no state of its own: it
	 * draws from the fragment's fields and projects lat/lng to screen points through googleMap.
	 */
	private class MapOverlayView extends View {

		public MapOverlayView(Context context) {
			super(context);
		}

		/**
		 * Draws in layers: the crosspoint drag line with accuracy circles, the north guidelines,
		 * the heading box, and then the camera target's coordinates right-aligned at the map edge.
		 * Nothing is drawn until the fragment is resumed and both the map and a location exist.
		 */
		@Override
		protected void dispatchDraw(Canvas canvas) {
			super.dispatchDraw(canvas);
			// Don't draw when inactive
			if (!isResumed()) return;
			if (googleMap == null) return;
			if (lastLocation == null) return;
			// While the crosspoint dialog is open, a line runs from the location point. If the map
			// does not rotate, the canvas is turned by trueNorth around that point so the line
			// shows the heading. If the map rotates, the map carries the heading and the line runs
			// straight up to y = 0.
			if (crosspointDragging) {
				Point A = googleMap.getProjection().toScreenLocation(new LatLng(lastLocation.getLatitude(),lastLocation.getLongitude()));
				float startX = A.x;
				float startY = A.y;
				float endX = A.x;
				float endY = 0;
				if (!rotateMap) {
					// The end is placed |A| pixels above the top edge, so before rotation the line
					// is A.y plus A's distance from the view origin. Example: A=(300,400) gives
					// B=500, endY=-500 and a 900-pixel line.
					double B = Math.sqrt(A.x * A.x + A.y * A.y);
					endY = (float) -B;
					canvas.save();
					canvas.rotate(trueNorth, A.x, A.y);
					// The rotated line uses width 5. Width 9, set in onCreateView, is restored
					// after the restore call because the unrotated line and the guideline band
					// rely on it.
					guidelinePaint.setStrokeWidth(5);
				}
				canvas.drawLine(startX, startY, endX, endY, guidelinePaint);
				if (!rotateMap) {
					canvas.restore();
					guidelinePaint.setStrokeWidth(9);
				}
				// Turns location accuracy in meters into a circle radius. Example at zoom 17: 2^17
				// = 131072, so the divided circumference is about 305.7; with a 1080-pixel screen
				// and 10 m accuracy the radius is 1080 / 305.7 × 10 ≈ 35.3 pixels. Zoom is cast to
				// int first, so 17.9 counts as 17.
				int mapZoom = (int) googleMap.getCameraPosition().zoom;
				float sizeAtZoom = 4.0075016E07f;  // equatorial circumference in meters
				float metersPerPixel = sizeAtZoom / (1 << mapZoom);
				int screenWidth = displayMetrics.widthPixels;
				float logicalSize = (screenWidth / metersPerPixel) * lastLocation.getAccuracy();
				// The radius never drops below 22 pixels, so the circle stays visible at wide zoom
				// levels or for very small accuracy values.
				if (logicalSize <= 22)
					logicalSize = 22;
				// The colour is set with alpha 0 and the alpha is raised separately: 175 for the
				// outline, then 55 for the fill. The final 5-pixel dot is fully opaque.
				accuracyPaint.setARGB(0, 99, 177, 255);
				accuracyPaint.setAntiAlias(true);
				accuracyPaint.setAlpha(175);
				accuracyPaint.setStyle(Paint.Style.STROKE);
				canvas.drawCircle(A.x, A.y, logicalSize, accuracyPaint);
				accuracyPaint.setAlpha(55);
				accuracyPaint.setStyle(Paint.Style.FILL);
				canvas.drawCircle(A.x, A.y, logicalSize, accuracyPaint);
				accuracyPaint.setARGB(0xFF, 0x00, 0xBF, 0xFF);
				canvas.drawCircle(A.x, A.y, 5, accuracyPaint);
			}
			if (!guidelinesHidden) {
				Point A = googleMap.getProjection().toScreenLocation(new LatLng(lastLocation.getLatitude(),lastLocation.getLongitude()));
				float startX = A.x;
				float startY = A.y;
				float endX = A.x;
				float endY = 0;
				double B = Math.sqrt(A.x * A.x + A.y * A.y);
				endY = (float) -B;
				canvas.save();
				canvas.rotate(trueNorth, A.x, A.y);
				guidelinePaint.setStrokeWidth(1);
				guidelinePaint.setAlpha(255);
				canvas.drawLine(A.x - 5, A.y, endX - 5, endY, guidelinePaint);
				canvas.drawLine(A.x + 5, A.y, endX + 5, endY, guidelinePaint);
				guidelinePaint.setStrokeWidth(11);
				guidelinePaint.setAlpha(80);
				canvas.drawLine(startX, startY, endX, endY, guidelinePaint);
				canvas.restore();
				guidelinePaint.setStrokeWidth(9);
				guidelinePaint.setAlpha(255);
			}
			// With rotation source "2", every redraw resets the shuttle's visibility: hidden while
			// recentering, and shown otherwise unless datatraxState is 6.
			if (rotationSource == "2") {
				if (recentering)
					shuttleControl.setVisibility(View.GONE);
				else if (datatraxState != 6) // 6 = RECORDING
				    shuttleControl.setVisibility(View.VISIBLE);
			}
			// The heading box sits 16 pixels below centerSection and is 80% of its height.
			// controlsLayout's left is added because centerSection's left is measured inside that
			// parent. When the map message is visible, the box moves down by the message's height.
			float width = centerSection.getWidth();
			float height = centerSection.getHeight() * 0.80f;
			float left = centerSection.getLeft() + controlsLayout.getLeft();
			float top = centerSection.getBottom() + 16;
			if (mapMessage.getVisibility() == View.VISIBLE )
				top += mapMessage.getHeight();
			RectF bb = new RectF(left, top, left + width, top + height);
			// The box and heading are skipped while recentering, because that mode shows a centred
			// bearing or crosspoint with trueNorth forced to 0.
			if (!recentering) {
				canvas.drawRect(bb, overlayPaint);
				float heading;
				// Sources other than "0" display trueNorth minus declination through AppUtils.
				// Source "0" displays the raw sensor bearing.
				if (rotationSource != "0")
					heading = AppUtils.normalizeDegrees(AppUtils.subtract(trueNorth, declination));
				else
					heading = sensorBearing;
				// Zero is shown as "0°"; any other value gets one decimal, e.g. 12.34 is shown as
				// "12.3°".
				String display = "";
				if (heading == 0f)
					display = "0°";
				else
					display = String.format(MapConstants.DEFAULT_LOCALE, "%3.1f",heading) + "°";
				Rect cb = new Rect();
				int len = display.length();
				headingPaint.getTextBounds(display, 0, len, cb);
				int textWidth = cb.width();
				float centerX = bb.centerX();
				float centerY = bb.centerY();
				// Centres the text horizontally. textWidth/2 is integer division, so an odd width
				// gets one more pixel to the left. Example: width 41 halves to 20, px = centerX −
				// 21, then centerX − 22. The baseline is the box centre plus half the text height.
				float px = (centerX - (textWidth / 2)) - 1;
				if (textWidth % 2 == 1)
					px -= 1;
				float py = centerY + cb.height() / 2;
				canvas.drawText(display, px, py, headingPaint);
			}
			Rect textBounds = new Rect();
			String leftStr;
			String rightStr;
			LatLng map_point = googleMap.getCameraPosition().target;
			textPaint.setTextSize((16 * displayMetrics.density));
			// Any coordinate format other than 3 or 4 is drawn as format 0's first and second
			// parts. Formats 3 and 4 draw the third and fourth parts joined as a top line, above
			// the fifth and sixth. Both branches end with the same 16-scaled text size.
			int format = Integer.parseInt(prefs.getString("coordinates", "0"));
			if (format != 3 && format != 4) {
				format = 0;
			} else {
				textPaint.setTextSize((16 * displayMetrics.density));
			}
			AppUtils.FormattedPosition pos = AppUtils.formatCoordinates(map_point.latitude, map_point.longitude, format, true);
			if (format == 0) {
				leftStr = pos.getFirst();
				rightStr = pos.getSecond();
			} else {
				leftStr = pos.getFifth();
				rightStr = pos.getSixth();
			}
			// Each line is right-aligned 16 pixels inside mapFrame's right edge. Lines start at
			// the box's vertical centre and step down by each line's height plus 8 pixels.
			float px = mapFrame.getRight() - 16;
			float py = bb.centerY();
			if (format != 0) {
				String info = pos.getThird() + pos.getFourth();
				textPaint.getTextBounds(info, 0, info.length(), textBounds);
				px = px - textBounds.width();
				canvas.drawText(info, px, py, textPaint);
				py += textBounds.height() + 8;
			}
			textPaint.getTextBounds(leftStr, 0, leftStr.length(), textBounds);
			px = mapFrame.getRight() - textBounds.width() - 16;
			canvas.drawText(leftStr, px, py, textPaint);
			py += textBounds.height() + 8;
			textPaint.getTextBounds(rightStr, 0, rightStr.length(), textBounds);
			px = mapFrame.getRight() - textBounds.width() - 16;
			canvas.drawText(rightStr, px, py, textPaint);
		}

		/**
		 * Only an ACTION_DOWN within 22 scaled dp of the location point starts a crosspoint drag
		 * and opens the insert dialog. This needs a known location, the map and a state other than
		 * 6. Every other touch pauses rotateCameraTo for one second. The event always goes on to the
		 * map.
		 */
		@Override
		public boolean dispatchTouchEvent(MotionEvent ev) {
			if (datatraxState == 6 /* RECORDING */ ||
				ev.getAction() != MotionEvent.ACTION_DOWN ||
				lastLocation == null || googleMap == null) {
				suppressCameraFor(1000);
				return super.dispatchTouchEvent(ev);
			}
			LatLng map_point = new LatLng(lastLocation.getLatitude(),lastLocation.getLongitude());
			// The location must lie in the visible region before it is projected, so a fix that is
			// off-screen can never match a touch.
			if (googleMap.getProjection().getVisibleRegion().latLngBounds.contains(map_point)) {
				Point locationPoint = googleMap.getProjection().toScreenLocation(map_point);
				Point touchPoint = new Point((int)ev.getX(),(int)ev.getY());
				if (isWithinTouchRadius(locationPoint,touchPoint, 22)) {
					// crosspointDragging stays true until a button or cancel in
					// showCrosspointDialog clears it; the redraw shows the drag line and accuracy
					// circles in the meantime.
					crosspointDragging = true;
					overlay.invalidate();
					showCrosspointDialog();
				} else
					suppressCameraFor(1000);
			} else
				suppressCameraFor(1000);
			return super.dispatchTouchEvent(ev);
		}
	}
	
	////////////////////////////////////////////////////////////////////
	// Member Data
	
	// Views
	
	private ViewGroup rootView = null;
	
	// Map View
	
	private GoogleMap googleMap;
	/**
	 * Holds mapView and then overlay. The overlay is added second, so it draws above the map, and
	 * mapFrame's right edge anchors the overlay's coordinate text.
	 */
	private FrameLayout mapFrame;
	private RotatableMapView mapView;
	private TextView mapMessage;
	/**
	 * Applied in onMapReady and applySettings. The map_type preference values 0–3 select normal,
	 * satellite, hybrid or terrain; any other value keeps the current type.
	 */
	private int mapType = GoogleMap.MAP_TYPE_SATELLITE;
	
	// Map Overlay
	
	private Paint accuracyPaint;
	private Paint headingPaint;
	private Paint guidelinePaint;
	private Paint labelPaint;
	private Paint overlayPaint;
	private Paint textPaint;
	private MapOverlayView overlay;

	/**
	 * Heading in degrees that drives the north label, the guidelines and map rotation. The sensor,
	 * touch rotation or shuttle sets it; it is forced to 0 while a bearing, crosspoint or
	 * recording is centred, and it is kept in instance state.
	 */
	private float trueNorth = 0.0f;
	/**
	 * NaN means no heading is saved. showBearing, showCrosspoint and updateShuttleUi store
	 * trueNorth here only while it is NaN, so repeated centring keeps the first heading.
	 * recenterOnLocation and updateShuttleUi write it back and reset this to NaN.
	 */
	private float savedNorth = Float.NaN;
	/**
	 * Refreshed from locationTracker on every location update and in setupMap. The overlay
	 * subtracts it from trueNorth for non-sensor sources; onHeadingChanged adds it to the sensor
	 * bearing.
	 */
	private float declination;
	/**
	 * setupMap replaces a null value with fixed fallback coordinates. onResume and
	 * onLocationChanged overwrite it with real fixes.
	 */
	private Location lastLocation;	
	
	// Crosspoint View
	
	private ArrayList<NavigationPoint> savedBearings = null; 
	
	// Control Buttons

	private ImageButton menuButton;
	private ImageButton crosspointButton;
	
	private ImageButton leftShuttleButton;
	private ImageButton rightShuttleButton;
	private Button centerShuttleButton;
	private RecordButton recordButton;
	
	// Layout Containers
	
	private RelativeLayout centerSection;
	private RelativeLayout shuttleControl;
	private RelativeLayout recordButtonView;
	private RelativeLayout controlsLayout;
	private TextView trueNorthLabel;
	
	// Dynamic Crosspoint Control

	private LatLng selectedPoint;
	/**
	 * Index in bearingManager of the bearing highlighted by showBearing, or -1 when none is
	 * selected. selectedPoint holds its coordinates so deleteBearing can tell whether the deleted
	 * bearing was the selected one.
	 */
	private int selectedIndex = -1;
	
	private LocalBroadcastManager localBroadcastManager;
	private IntentFilter broadcastFilter;
	private Context context;
	private SharedPreferences prefs;
	/**
	 * Created in onCreateView after the first applySettings call, which is why applySettings
	 * null-checks it.
	 */
	private CrosspointManager bearingManager;
	private BleConnection connectionManager;
	/**
	 * Shared provider singleton. onResume registers this fragment as its listener and onPause
	 * removes it, unless launchingActivity shows the pause is for an in-app screen.
	 */
	private LocationProvider locationTracker;
	
	/** Broadcast receiver for local Events
	 */
	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {

			// If our fragment is not currently active,
			// queue the broadcast for later delivery

			if (!isResumed()) {
				// Queued intents are replayed in the order they arrived, through pollPendingIntent
				// at the end of onResume.
				QueuedIntent qi = new QueuedIntent(intent);
				pendingIntents.offer(qi);
				String action = intent.getAction();
				SigTraxLog.logDebug(TAG, "Queued Broadcast: " + action);
				return;
			}

			// Our fragment is active, so
			// So process the intent immediately

			String action = intent.getAction();
			SigTraxLog.logDebug(TAG, "Map Broadcast: " + action);
			Bundle extraParams = intent.getExtras();
			Bundle parms;
			// Each case except lost, disconnected and terminate_activity reads its arguments from
			// the nested extra_parms bundle.
			switch (action) {
			case "add_bearing":
			    parms = extraParams.getBundle("extra_parms");
			    addBearing(parms);
			    break;
			case "show_bearing":
				parms = extraParams.getBundle("extra_parms");
			    showBearing(parms);
			    break;
			case "delete_bearing":
				parms = extraParams.getBundle("extra_parms");
			    deleteBearing(parms);
			    break;
			case "show_archive":
				parms = extraParams.getBundle("extra_parms");
			    showArchiveFixDialog(parms);
			    break;
			case "show_crosspoint":
				parms = extraParams.getBundle("extra_parms");
			    showCrosspoint(parms);
			    break;
			case "show_traxteam":
				parms = extraParams.getBundle("extra_parms");
			    showTraxTeamDialog(parms);
			    break;
			case "lost":
				// Lost and disconnected only raise the alert when the connection manager's state
				// is not 6; showConnectionLost itself also returns early when datatraxState is
				// already 1.
				if (connectionManager.getState() != 6) {
				    SigTraxLog.logDebug(TAG, "Map onreceive: Lost Connection");
				    showConnectionLost();
				}
			    break;
			case "disconnected":
				if (connectionManager.getState() != 6) {
					SigTraxLog.logDebug(TAG, "Map onreceive: Disconnected");
					showConnectionLost();
				}
			    break;
			case "course_status":
				parms = extraParams.getBundle("extra_parms");
			    onCourseStatus(parms);
				break;
			case "terminate_activity":
				getActivity().finish();
				break;
			default:
			    break;
			}
		}		
	};

	/** Camera animation callback: re-enables camera event handling when done
	 */
	GoogleMap.CancelableCallback cameraCallback = new GoogleMap.CancelableCallback() {
		@Override
		public void onFinish() {
			// Clearing the flag here ends the pause that recenterOnLocation, showBearing and
			// showCrosspoint set before animating, so rotateCameraTo can move the camera again.
			ignoreCameraEvents = false;
		}

		@Override
		public void onCancel() {
			ignoreCameraEvents = false;
			overlay.invalidate();
		}
	};
	
	/**
	 * Filled in onCreate from the default display; used for density scaling of text and touch
	 * radii and for the screen width in the accuracy circle.
	 */
	private DisplayMetrics displayMetrics;
	
	/**
	 * Degrees per shuttle tap: 10, 1 or 0.1, matching shuttleMode 0, 1 and 2 and the centre
	 * button's label.
	 */
	private float rotationStep = 10.0f;
	private float trueNorthHeading = 0.0f;
	private float magneticHeading = 0.0f;
	private float lastAppliedBearing;
	private float sensorBearing = 0.0f;
	/**
	 * Angle from the previous rotation callback. It is reset to 0 on each touch, so the first move
	 * of a gesture is measured from 0.
	 */
	private float lastTouchAngle;
	private int shuttleMode = 0;
	/**
	 * Hold the spacings used last time, so applySettings only rebuilds crosspoints when the min or
	 * max spacing preference changes.
	 */
	private float prevMinSpacing = -1.0f;
	private float prevMaxSpacing = -1.0f;
	
	/**
	 * Listener given by the map's LocationSource on activate and cleared on deactivate. Fixes
	 * pushed into it place the map's my-location layer from LocationProvider's data.
	 */
	private LocationSource.OnLocationChangedListener locationSink;
	
	/**
	 * Concurrent queue, so broadcasts offered by the receiver can be polled safely in onResume.
	 */
	private Queue<QueuedIntent> pendingIntents;
	
	/**
	 * While true, rotateCameraTo does nothing. It is set before camera animations and by
	 * suppressCameraFor, and cleared by cameraCallback or the suppress timer.
	 */
	private boolean ignoreCameraEvents = false;
	/**
	 * True while a bearing or crosspoint is centred or while recording. It hides the heading box
	 * and shuttle and keeps sensor headings from rotating the camera.
	 */
	private boolean recentering = false;
	/**
	 * Stops onLocationChanged from touching the map while a bearing or crosspoint is shown;
	 * recenterOnLocation, deleteBearing and the Bearing button clear it.
	 */
	private boolean suppressFollow = false;
	/**
	 * Makes only the first fix after creation zoom in to level 17.
	 */
	private boolean firstFixDone = false;
	/**
	 * Read by the overlay. It is set in applySettings, recentering and pan handling, and only
	 * cleared when the map is not rotating.
	 */
	private boolean guidelinesHidden = true;

	/**
	 * Set on pan start and cleared by any camera change, so the delayed check in onPanEnd knows
	 * whether the camera has already reported.
	 */
	private boolean panning;
	/**
	 * Set before starting any in-app activity so onPause keeps the location listener and onResume
	 * does not add it again; onResume clears it.
	 */
	private boolean launchingActivity = false;
	/**
	 * Local record toggle, written to instance state. applySettings forces it false whenever
	 * datatraxState is not 6.
	 */
	private boolean recording = false;
	/**
	 * Last course status received; with a nonzero bearing reference mode, false makes the record
	 * button read "no course".
	 */
	private boolean validCourse = false;
	private boolean crosspointDragging;
	
	/**
	 * Set when onTrimMemory archives bearings during recording; the next record stop or
	 * connection-lost acknowledgement shows showArchiveWarning, which clears it.
	 */
	private boolean archiveOnRestore = false;
	/**
	 * "0" uses the heading sensor, "1" uses touch rotation on the map view and "2" shows the
	 * shuttle buttons, as set up in onResume and updateShuttleUi.
	 */
	private String rotationSource = "2";
	/**
	 * Read from the datatrax_state preference in applySettings; the code treats 6 as recording and
	 * sets 1 after a lost connection.
	 */
	private int datatraxState = 1;
	
	/**
	 * From the rotation_component preference. If true the camera bearing follows trueNorth; if
	 * false the map stays north-up and the overlay draws the heading as guidelines.
	 */
	private boolean rotateMap = false;
	
	////////////////////////////////////////////////////////////////////
	// Lifecycle Services
	
	@Override
	public void onConfigurationChanged(Configuration config) {
		super.onConfigurationChanged(config);
	}

	/**
	 * Runs before onCreateView, which needs prefs, pendingIntents, displayMetrics and lastLocation
	 * ready before applySettings runs and the receiver is registered.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = getActivity();
		displayMetrics = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		connectionManager = BleConnection.getInstance();
		locationTracker = LocationProvider.getInstance();
		prefs = context.getSharedPreferences("com.sigtrax.preferences",Context.MODE_PRIVATE);
		lastLocation = locationTracker.findLastKnownLocation();
		pendingIntents = new ConcurrentLinkedQueue<>();
		AppUtils.checkPlayServices(getActivity());
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		// Inflate the menu; this adds items to the action bar if it is present.
		inflater.inflate(R.menu.map_menu, menu);		
	}

	/**
	 * Order matters. Paints are built before applySettings colours them. applySettings runs before
	 * bearingManager and the overlay exist and relies on its null checks. setupMap creates the
	 * overlay that updateShuttleUi invalidates. Then the receiver is registered and saved state is
	 * restored.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = (ViewGroup)inflater.inflate(R.layout.mapview_layout, container, false);
		
		// Controls Layout and controls contained within it
		
		centerSection = (RelativeLayout)rootView.findViewById(R.id.center_section);
		controlsLayout = (RelativeLayout)rootView.findViewById(R.id.controls);
		crosspointButton = (ImageButton)rootView.findViewById(R.id.crosspoint_button);
		trueNorthLabel = (TextView)rootView.findViewById(R.id.true_north_heading);
		
		// Shuttle control buttons
		
		shuttleControl = (RelativeLayout)rootView.findViewById(R.id.shuttle_control);
		leftShuttleButton = (ImageButton)rootView.findViewById(R.id.shuttle_left_button);
		rightShuttleButton = (ImageButton)rootView.findViewById(R.id.shuttle_right_button);
		centerShuttleButton = (Button)rootView.findViewById(R.id.shuttle_center_button);
		
		// Record button
		
		recordButtonView = (RelativeLayout) rootView.findViewById(R.id.record_button_view);
		recordButton = (RecordButton) rootView.findViewById(R.id.record_button);
		
		// Map message (displayed on poor GPS signal)
		
		mapMessage = (TextView)rootView.findViewById(R.id.map_message);
		
		// Function Buttons
		
		ImageButton locationButton = (ImageButton)rootView.findViewById(R.id.location_button);
		locationButton.setTag(MapButtonType.Location);
		locationButton.setOnClickListener(this);
		locationButton.setOnLongClickListener(this);
		
		ImageButton bearingButton = (ImageButton)rootView.findViewById(R.id.bearing_button);
		bearingButton.setTag(MapButtonType.Bearing);
		bearingButton.setOnClickListener(this);
		bearingButton.setOnLongClickListener(this);

		ImageButton saveButton = (ImageButton)rootView.findViewById(R.id.save_button);
		saveButton.setTag(MapButtonType.Save);
		saveButton.setOnClickListener(this);
		saveButton.setOnLongClickListener(this);

		crosspointButton.setTag(MapButtonType.Crosspoint);
		crosspointButton.setOnClickListener(this);
		crosspointButton.setOnLongClickListener(this);
		
		menuButton = (ImageButton)rootView.findViewById(R.id.menu_button);
		menuButton.setOnClickListener(menuClickListener);
		
		leftShuttleButton.setTag(ShuttleDirection.Left);
		leftShuttleButton.setOnClickListener(leftShuttleClickListener);
		
		rightShuttleButton.setTag(ShuttleDirection.Right);
		rightShuttleButton.setOnClickListener(rightShuttleClickListener);
		centerShuttleButton.setOnLongClickListener(shuttleLongClickListener);
		
		recordButton.setOnClickListener(recordClickListener);

		// Paint object for Location Labels
		
		Typeface robotoTypeFace = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Regular.ttf");
		labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		labelPaint.setColor(Color.WHITE);
		labelPaint.setTextSize((30 * displayMetrics.density));
		labelPaint.setTypeface(robotoTypeFace);
		
		accuracyPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

		// Guideline paint
		
		guidelinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		guidelinePaint.setColor(guidelineColor());
		guidelinePaint.setStrokeWidth(9);

		overlayPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		overlayPaint.setColor(Color.WHITE);
		overlayPaint.setAlpha(50);
		overlayPaint.setStyle(Paint.Style.FILL);
		
		// headingPaint and textPaint copy trueNorthLabel's paint so they start with its text
		// settings; textPaint is then set to 17 density-scaled pixels.
		headingPaint = new Paint(trueNorthLabel.getPaint());
		headingPaint.setColor(labelPaint.getColor());
		headingPaint.setTypeface(robotoTypeFace);
		
		textPaint = new Paint(trueNorthLabel.getPaint());
		textPaint.setColor(labelPaint.getColor());
		textPaint.setTextSize((17 * displayMetrics.density));
		textPaint.setTypeface(robotoTypeFace);

		applySettings();
		
		bearingManager = new CrosspointManager(context,null);
		// The icon starts dark; onResume and onMapReady brighten it once bearings exist.
		setCrosspointIcon(false);
		setHasOptionsMenu(true);

		setupMap(rootView);
		updateShuttleUi(false);

		// Create our local Broadcast Manager and broadcast receiver

		localBroadcastManager = LocalBroadcastManager.getInstance(context);
		// Must list every action the receiver's switch handles; an action not added here never
		// reaches onReceive.
		broadcastFilter = new IntentFilter();
	    broadcastFilter.addAction("add_bearing");
		broadcastFilter.addAction("delete_bearing");
		broadcastFilter.addAction("show_archive");
		broadcastFilter.addAction("show_bearing");
		broadcastFilter.addAction("show_crosspoint");
		broadcastFilter.addAction("show_traxteam");
		broadcastFilter.addAction("lost");
		broadcastFilter.addAction("disconnected");
		broadcastFilter.addAction("course_status");
		broadcastFilter.addAction("terminate_activity");
		localBroadcastManager.registerReceiver(broadcastReceiver, broadcastFilter);

		// Keys match onSaveInstanceState. savedBearings are only handed to the manager in
		// onMapReady, after the map exists; bearing_array is absent when no bearings were saved.
		if (savedInstanceState != null) {
			savedBearings = savedInstanceState.getParcelableArrayList("bearing_array");
		    rotationStep = savedInstanceState.getFloat("rotation_step");
		    trueNorth = savedInstanceState.getFloat("true_north");
	        shuttleMode = savedInstanceState.getInt("fsm");
	        boolean isRecording = savedInstanceState.getBoolean("data_recording");
	        if (isRecording) {
	        	recordButton.setLedState(true);
				recording = true;
	        }
			if (isResumed() && rotateMap)
 			   rotateCameraTo(trueNorth);
	        updateNorthLabel(trueNorth);
		}
		return rootView;
	}
	
	@Override
	public void onDestroyView() {
		// Pairs with the registration in onCreateView, which runs again for each new view.
		localBroadcastManager.unregisterReceiver(broadcastReceiver);
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		// mapView was built in code, so it gets its lifecycle calls by hand: onCreate in setupMap,
		// onResume in onMapReady and onResume, onPause in onPause and onDestroy here.
		super.onDestroy();
		if (mapView != null) {
			mapView.onDestroy();
		}
	}
	
	@Override
	public void onPause() {
		// stop geolocation, but only if we're not
		// switching activities within the application
		if (!launchingActivity)
			locationTracker.removeListener();
		// Recording stops on every pause; onResume only restarts it when datatraxState is 6.
		connectionManager.stopRecording();
		if (googleMap != null) {
			mapView.onPause();
		}
		super.onPause();
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		// Writes the XLARGE size bits into the shared Configuration; menuClickListener writes
		// LARGE before opening the menu, so the value depends on which ran last.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			Configuration con = context.getResources().getConfiguration();
			con.screenLayout &= ~Configuration.SCREENLAYOUT_SIZE_LARGE;
			con.screenLayout |= Configuration.SCREENLAYOUT_SIZE_XLARGE;
		}
		MenuItem item = menu.findItem(R.id.map_menu_archives);
		if (item != null) {
		    // The archives item is enabled only when the trax table returns at least one row.
		    Cursor fixes = getActivity().getContentResolver().query(
				SigTraxContract.TraxColumns.contentUri,
				SigTraxContract.TraxColumns.idOnlyProjection,
				null, null, null);
		    item.setEnabled(fixes.getCount() > 0);
		    fixes.close();
		}
		super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Either early return skips the rest of onResume, including the replay of queued
		// broadcasts.
		int state = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
        if (state != ConnectionResult.SUCCESS) // Checked, but errored
        	return;
		if (!PermissionUtils.ensurePermission(this.getActivity(), Manifest.permission.ACCESS_FINE_LOCATION))
        	return;
		// Re-reads settings on each resume so changes made in SettingsActivity take effect on
		// return.
		applySettings();
		if (!prefs.getBoolean("sensors_present_message",false))
			AppUtils.showSensorWarning(getActivity(),context);
		if (datatraxState == 6) // RECORDING
		    connectionManager.startRecording();
		// Ensure the map is prepared for our UI
		if (googleMap != null) {
			mapView.onResume();
			setLocationEnabled(true);
			boolean enable_zoom = prefs.getBoolean("zoom_controls", FeatureFlags.zoomControls);
			UiSettings ui = googleMap.getUiSettings();
			ui.setZoomControlsEnabled(enable_zoom);
		}
		// We dynamically register a touch listener when rotation has been selected
		if (rotationSource == "1") { 
			mapView.setRotationListener(new RotatableMapView.RotationListener() {
				// Called whenever our rotation touch listener registers a move event
	    		@Override
				public void onRotate(float angle) {
					float diff = angle - lastTouchAngle;
					lastTouchAngle = angle;
					// Changes under 0.25° are ignored. The heading wraps into 0–360: 359.8 plus
					// 0.5 gives 360.3, and (360.3 + 360) % 360 = 0.3; 0.2 minus 0.5 gives 359.7.
					if (Math.abs(diff) < 0.25f) return;
					trueNorth += diff;
					trueNorth = (trueNorth + 360) % 360;
					if (rotateMap)
						rotateCameraTo(trueNorth);
					updateNorthLabel(trueNorth);
				}
			});
			mapView.setTouchListener(new RotatableMapView.TouchListener() {
				// Called whenever our rotation touch listener registers a touch event
				@Override
				public void onTouch(MotionEvent event) {
					lastTouchAngle = 0;
				}
			});
		} else {
			// Disable the listener if we change rotation sources.
			mapView.setRotationListener(null);
		}
		// Resume sensors, but only if we're not
		// switching activities within the application 
		if (!launchingActivity)
			locationTracker.setListener(this);
		// Pairs with onPause: after an in-app activity the listener was never removed, so it is
		// not added again here; the flag is then cleared for the next pause.
		launchingActivity = false;
		updateShuttleUi(true);
		// Pushes the last known fix straight into the map's location layer instead of waiting for
		// the next update.
		lastLocation = locationTracker.findLastKnownLocation();
		if (locationSink != null && lastLocation != null)
			locationSink.onLocationChanged(lastLocation);
		if (!rotateMap)
		    overlay.invalidate();
		int count = bearingManager.getBearingCount();
		setCrosspointIcon(count > 0);
		if (rotateMap) { 
 			rotateCameraTo(trueNorth);
		}
        AppUtils.checkPlayServices(getActivity());
        // Deliver the broadcasts that were queued while we were paused
        Intent intent;
        while ((intent = pollPendingIntent()) != null)
        	broadcastReceiver.onReceive(context, intent);
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// Keys are read back in onCreateView. Bearings are written only when some exist, so a
		// restore with none leaves savedBearings null.
		super.onSaveInstanceState(savedInstanceState);
		int count = bearingManager.getBearingCount();
		if (count > 0) {
			savedInstanceState.putParcelableArrayList("bearing_array",bearingManager.getBearings());
		}
		savedInstanceState.putFloat("rotation_step", rotationStep);
		savedInstanceState.putFloat("true_north", trueNorth);
		savedInstanceState.putInt("fsm", shuttleMode);
		savedInstanceState.putBoolean("data_recording", recording);
	}

	/** System calls us when resources are scarce.
	 * 
	 * Removes inactive bearings. If active bearings remain while
	 * recording, they are saved to a new archive, cleared, and recording
	 * is restarted. The user is then warned about the low memory.
	 */
	@Override
    public void onTrimMemory(int level) {
		super.onTrimMemory(level);
		SigTraxLog.logDebug(TAG, "OnTrimMemory received");
		// only take this action if our fragment is currently displayed
	    if (isResumed()) {
			if (level >= TRIM_MEMORY_RUNNING_LOW) {
				SigTraxLog.logDebug(TAG, "OTM: Resumed & Low");
				bearingManager.removeInactive();
				if (bearingManager.countActive() > 0) {
					SigTraxLog.logDebug(TAG, "OTM: Bearings");
					if (recording) {
						connectionManager.stopRecording();
						SpannableStringBuilder title = new SpannableStringBuilder(getString(R.string.low_memory_archive_dialog_title));
						// The archive is named with the low-memory dialog title.
						saveFix(title);
						bearingManager.clear();
						crosspointButton.setEnabled(false);
						selectedPoint = null;
						selectedIndex = -1;
						// Makes the next record stop or connection-lost acknowledgement call
						// showArchiveWarning, which resets the flag.
						archiveOnRestore = true;
						connectionManager.startRecording();
					}
					// Warn the user about the low memory
		    		AlertDialog.Builder builder = new AlertDialog.Builder(context)
					    .setTitle(getString(R.string.low_memory_archive_dialog_title))
					    .setMessage(getString(R.string.low_memory_warning_message))
					    .setCancelable(true)
					    .setPositiveButton(getString(R.string.ok),
							new DialogInterface.OnClickListener() { 
							    public void onClick(DialogInterface dialog, int id) { } 
					     });
		    		AlertDialog dialog = builder.create();
		    		dialog.show();
				}
			}
		}
	}
	
	// Listener methods for LocationProvider Callbacks

	@Override
	public void onLocationChanged(Location location) {
	    // The fix and declination are stored even while paused or with following suppressed, so
	    // the next resume, draw or dialog uses the newest values.
	    lastLocation = location;
		declination = locationTracker.getCurrentDeclination();
		if (!isResumed() || suppressFollow)
			return;
		if(googleMap == null)
			return;
		if (locationSink != null) {
			locationSink.onLocationChanged(location);
		}
		// The first fix zooms to level 17 over 50 ms and returns, so following the location starts
		// with the next update.
		if (!firstFixDone) {
			// zoom in on the first fix
			firstFixDone = true;
			googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(
				new LatLng(location.getLatitude(),location.getLongitude()),17.0f),50,cameraCallback);
			return;
		} 
		// follow_location defaults to off; when on, each fix pans the camera without changing
		// zoom.
		if (prefs.getBoolean("follow_location", false)) {
  		    googleMap.animateCamera(CameraUpdateFactory.newLatLng(new LatLng(location.getLatitude(),location.getLongitude())),50,cameraCallback);
		}
		if (!rotateMap)
		    overlay.invalidate();
	}

	@Override
	public void onHeadingChanged(HeadingReading reading) {
	    // Only source "0" uses sensor readings. Declination is added without wrapping: 350 + 15 =
	    // 365 is sent to the camera, and updateNorthLabel shows it as 5.0°.
	    if (rotationSource != "0")
	    	return;
	    sensorBearing = reading.getBearing();
		trueNorth = sensorBearing + declination;
		if (!isResumed() || googleMap == null)
			return;
		// Changes under 0.1° from the last applied heading are dropped. Example: 45.0 then 45.05
		// is skipped, and 45.2 is applied.
		if (Math.abs(trueNorth - lastAppliedBearing) < 0.1f)
			return;
		lastAppliedBearing = trueNorth;
		if (!recentering && rotateMap) {
    		rotateCameraTo(trueNorth);
		}
		// don't use 360 as a display value
		float bearing = trueNorth;
		if (bearing == 360)
				bearing = 0;
		updateNorthLabel(bearing);
	}

    @Override
	public void onFixStateChanged(FixState state) {
		if (!isResumed())
			return;
		if (googleMap == null)
			return;
		String errorMsg = null;
		boolean enableEffect = false;
		switch (state) {
		case DISABLED:
			enableEffect = true;
	        String which_gps;
			if (hasGoogleLocationSettings(getActivity())) {
	            which_gps = getString(R.string.gps_google_location_settings);
			} else {
				which_gps = getString(R.string.gps_location_access);
			}
			errorMsg = getString(R.string.gps_disabled, which_gps);
			break;
		case NO_FIX:
			errorMsg = getString(R.string.gps_wait_for_signal);
			break;
		case BAD_FIX:
		case GOOD_FIX:
		case FIRST_FIX:
			break;
		default:
		    throw new IllegalArgumentException("Unexpected locationstate: " + state);
		}
		// A good state only acts if an error was showing: it hides the message, turns location
		// display back on and redraws, since the box position depends on the message.
		if (errorMsg == null) {
			// Check if we had an error the last time
			if (mapMessage.getVisibility() == View.VISIBLE) {
				mapMessage.setVisibility(View.GONE);
				setLocationEnabled(true);
				overlay.invalidate();
			}
		} else {
			mapMessage.setText(errorMsg);
			mapMessage.setVisibility(View.VISIBLE);
			// The message is disabled by default so only the DISABLED state, with its click
			// listener, is tappable.
			mapMessage.setEnabled(false);
			overlay.invalidate();
			if (enableEffect) {
				mapMessage.setEnabled(true);
				mapMessage.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent;
						// Marks the trip to system location settings as in-app so onPause keeps
						// the location listener.
						launchingActivity = true;
						if (hasGoogleLocationSettings(getActivity())) {
							intent = new Intent("com.google.android.gsf.GOOGLE_APPS_LOCATION_SETTINGS");
						} else {
							intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
						}
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(intent);
					}
				});
			} else {
				mapMessage.setOnClickListener(null);
			}
		}
	}

	// Map View Callbacks

	@Override
	public void onMapReady(GoogleMap gm) {
		// googleMap is set first; from now on the null checks elsewhere pass and camera work can
		// run.
		googleMap = gm;
		mapView.onResume();
		gm.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
			@Override
			public void onCameraChange(CameraPosition cameraPosition) {
				// Any camera change ends the pan flag and, when the map is not rotated and nothing
				// is centred or recording, shows the guidelines again.
				panning = false;
				if (!rotateMap && !recentering && datatraxState != 6) {
					guidelinesHidden = false;
					overlay.invalidate();
				}
			}
		});
		gm.setLocationSource(new LocationSource() {
			@Override
			public void deactivate() {
				locationSink = null;				
			}
			@Override
			public void activate(LocationSource.OnLocationChangedListener locationSourceListener) {
				locationSink = locationSourceListener;				
			}			
		});
		gm.setMapType(mapType);
		gm.setOnMapClickListener(this);
		gm.setOnMarkerClickListener(this);
		gm.setOnInfoWindowClickListener(this);
		UiSettings settings = gm.getUiSettings();
		// With rotate and tilt gestures off, the map's bearing only changes through rotateCameraTo
		// and the camera animations in this class.
		settings.setCompassEnabled(false);
		settings.setMyLocationButtonEnabled(false);
		settings.setTiltGesturesEnabled(false);
		settings.setRotateGesturesEnabled(false);
		settings.setScrollGesturesEnabled(true);
		settings.setZoomGesturesEnabled(true);
		boolean zoom = prefs.getBoolean("zoom_controls", FeatureFlags.zoomControls);
		settings.setZoomControlsEnabled(zoom);
        // The manager gets the map before the saved bearings are added (and drawn).
        bearingManager.setMap(gm);
        // Fill the manager if caller gave us any
        if (savedBearings != null && savedBearings.isEmpty() == false) {
        	for (NavigationPoint p : savedBearings) {
        		bearingManager.addBearing(p);
        	}
        }
		// Restore any bearings the user was editing
		if (bearingManager.getBearingCount() > 0) {
			setCrosspointIcon(true);
		}
		overlay.invalidate();
		// turn on location if we have permission
		if (ContextCompat.checkSelfPermission(getActivity(),Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
			setLocationEnabled(true);
	}

	////////////////////////////////////////////////////////////////////
	// Map click listener - opens the add bearing dialog for the tapped point
	
	@Override
	public void onMapClick(final LatLng p) {
		// Headings reset for each dialog, and the add button stays disabled at half alpha until
		// either field gets a value.
		magneticHeading = 0;
		trueNorthHeading = 0;
		int format = Integer.parseInt(prefs.getString("coordinates", "0"));
		final AppUtils.FormattedPosition coordPair = AppUtils.formatCoordinates(p.latitude,p.longitude,format);
		
		LayoutInflater inflater = getActivity().getLayoutInflater();
		View dialogLayout = inflater.inflate(R.layout.add_bearing_dialog,null,false);
		
		TextView locationLabel = (TextView)dialogLayout.findViewById(R.id.coordinates);
		// Formats below 3 show the first two parts; 3 and above show the parts showLocationInfo
		// labels zone, easting and northing.
		locationLabel.setText(format < 3 ? coordPair.getFirst() + "  " + coordPair.getSecond()
				: coordPair.getThird() + coordPair.getFourth() + "  " + coordPair.getFifth() + "  " + coordPair.getSixth());

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
	    builder.setView(dialogLayout).setCancelable(true);
		final Dialog dialog = builder.create();
		dialog.setCanceledOnTouchOutside(true);
		
		Button cancelButton = (Button)dialogLayout.findViewById(R.id.button_cancel);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.cancel();
			}
		});
		
		final Button addButton = (Button)dialogLayout.findViewById(R.id.button_add);
		addButton.setEnabled(false);
		addButton.setAlpha(0.5f);
		addButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.cancel();
				Date date = new Date();
				// The bearing stores trueNorthHeading, the fragment's declination field, the
				// current time and textPaint's colour.
				NavigationPoint bearing = new NavigationPoint(p,trueNorthHeading,declination,date.getTime(),textPaint.getColor());
				bearingManager.addBearing(bearing);
			}
		});

		View.OnTouchListener listener;
		final TextView magneticText = (TextView)dialogLayout.findViewById(R.id.magnetic_north_heading);
		final TextView trueNorthText = (TextView)dialogLayout.findViewById(R.id.true_north_heading);

		listener = new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				if (event.getAction() != MotionEvent.ACTION_DOWN)
					return false;
				final NumericKeypadDialog keypad = new NumericKeypadDialog(context,"Magnetic Heading",magneticHeading,0.0f,359.9f,'°');
				keypad.setValueListener(new NumericKeypadDialog.ValueListener() {
					@Override
					public void onValueEntered(Float newValue) {
						magneticHeading = newValue.floatValue();
						magneticText.setText(String.format(MapConstants.DEFAULT_LOCALE,"%1.1f",magneticHeading) + "°");
						// Declination is computed for the tapped point using a copy of
						// lastLocation with the tapped coordinates, at the current time. The true
						// heading is then derived from it.
						Location loc = new Location(lastLocation);
						loc.setLatitude(p.latitude);
						loc.setLongitude(p.longitude);
						float declination = locationTracker.getDeclination(loc,System.currentTimeMillis());
						// The true-north heading is the entered magnetic heading plus declination,
						// through AppUtils.add.
						trueNorthHeading = AppUtils.add(newValue.floatValue(),declination);
						trueNorthText.setText(String.format(MapConstants.DEFAULT_LOCALE,"%1.1f",trueNorthHeading) + "°");
						addButton.setEnabled(true);
						addButton.setAlpha(1.0f);						
					}
				});
				// Returns false so the touch still reaches the TextView.
				return false;
			}
		};
		magneticText.setOnTouchListener(listener);
        listener = new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				if (event.getAction() != MotionEvent.ACTION_DOWN)
					return false;
				final NumericKeypadDialog keypad = new NumericKeypadDialog(context,"True North Heading",trueNorthHeading,0.0f,359.9f,'°');
				keypad.setValueListener(new NumericKeypadDialog.ValueListener() {
					@Override
					public void onValueEntered(Float newValue) {
						trueNorthHeading = newValue.floatValue();
						trueNorthText.setText(String.format(MapConstants.DEFAULT_LOCALE,"%1.1f",trueNorthHeading) + "°");
						Location loc = new Location(lastLocation);
						loc.setLatitude(p.latitude);
						loc.setLongitude(p.longitude);
						float declination = locationTracker.getDeclination(loc,System.currentTimeMillis());
						// Magnetic heading is the entered true heading minus the tapped point's
						// declination, through AppUtils.subtract.
						magneticHeading = AppUtils.subtract(newValue.floatValue(),declination);
						magneticText.setText(String.format(MapConstants.DEFAULT_LOCALE,"%1.1f",magneticHeading) + "°");
						addButton.setEnabled(true);
						addButton.setAlpha(1.0f);
					}
				});
				return false;
			}
		};
		trueNorthText.setOnTouchListener(listener);

		magneticText.setHint("0-359.9°");
		trueNorthText.setHint("0-359.9°");

		dialog.show();
	}

	// Marker click: consumed when the marker lies at our current location
	@Override
	public boolean onMarkerClick(Marker marker) {
		// Returning true consumes clicks on markers within 22 scaled dp of the user's own
		// position, so the map's default centring and info window do not run for them. Other
		// markers, or any marker while recentering, get the default.
		if (lastLocation != null && !recentering) {
			LatLng location = new LatLng(lastLocation.getLatitude(),lastLocation.getLongitude());
			int size = 22;
			Point p = googleMap.getProjection().toScreenLocation(location);
			Point m = googleMap.getProjection().toScreenLocation(marker.getPosition());
			if (isWithinTouchRadius(p,m,size)) {
				return true;
			}
		}		
		return false;
	}

	// Marker callback: opens the route view from our location to the marker
	@Override
	public void onInfoWindowClick(Marker marker) {
		// Untitled markers and an unknown location open nothing. Coordinates are passed to the
		// route screen as decimal strings.
		if (marker.getTitle() == null)
			return;
		if (lastLocation == null)
			return;
		// Launch our Routeview activity
		Bundle args = new Bundle();
		args.putString("to_lat", Double.toString(marker.getPosition().latitude));
		args.putString("to_lon", Double.toString(marker.getPosition().longitude));
		args.putString("from_lat", Double.toString(lastLocation.getLatitude()));
		args.putString("from_lon", Double.toString(lastLocation.getLongitude()));
		launchingActivity = true;
		Intent intent = new Intent(getActivity(), MapRouteActivity.class);
		intent.putExtras(args);
		startActivity(intent);
	}				
	
	////////////////////////////////////////////////////////////////////
	// Provider callbacks
	
	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}
	
	////////////////////////////////////////////////////////////////////
	// Public access
	
	/**
	 * Returns the fragment root view
	 * 
	 * @return - the root view of the fragment
	 */
	@Override
	public View getView() {
		// Returns the root kept from onCreateView.
		return rootView;
	}
	
	////////////////////////////////////////////////////////////////////
	// onClick methods
	
	@Override
	public void onClick(View view) {
		// Only the four function buttons use this listener; the menu, shuttle and record buttons
		// have their own.
		MapButtonType which = (MapButtonType)view.getTag();
		switch (which) {
		case Bearing:
			// Opens the bearing list only when active bearings exist, passing the highlighted
			// bearing's position when one is selected.
			if (bearingManager.countActive() > 0) {
				suppressFollow = false;
				Intent intent = new Intent(getActivity(), BearingListActivity.class);
				if (selectedIndex != -1) {
					Bundle extra = new Bundle();
				    extra.putInt("position", selectedIndex);
				    intent.putExtras(extra);
				}
				launchingActivity = true;
				startActivity(intent);
			}
			break;
		case Location:
			recenterOnLocation();
			break;
		case Crosspoint:
			openCrosspointList();
			break;
		case Save:
			showSaveFixDialog();
			break;
		default:
			break;
		}
	}

	/** Menu button onClick
	 * 
	 */
	private View.OnClickListener menuClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Writes LARGE size bits into the shared Configuration before opening the menu;
			// onPrepareOptionsMenu writes XLARGE.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				Configuration con = context.getResources().getConfiguration();
				con.screenLayout &= ~Configuration.SCREENLAYOUT_SIZE_XLARGE;
				con.screenLayout |= Configuration.SCREENLAYOUT_SIZE_LARGE;
			}
			getActivity().openOptionsMenu();
		}
	};
	
	/** Left Shuttle Button onClick
	 * 
	 */
	private View.OnClickListener leftShuttleClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			onShuttleClick((ImageButton)v);
		}
	};
	
	/** Right Shuttle Button onClick
	 * 
	 */
	private View.OnClickListener rightShuttleClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			onShuttleClick((ImageButton)v);
		}
	};
	
	/** Center Shuttle Button onLongClick: cycles the rotation step
	 * 
	 */
	private View.OnLongClickListener shuttleLongClickListener = new View.OnLongClickListener() {
		@Override
		public boolean onLongClick(View v) {
			centerShuttleButton.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
			// Cycles 0 → 1 → 2 → 0, giving steps of 10, 1 and 0.1 degrees with matching labels.
			shuttleMode++;
			if (shuttleMode == 3)
				shuttleMode = 0;
			String state = "";
			switch (shuttleMode) {
			case 0:
				rotationStep = 10.0f;
				state = "10";
				break;
			case 1:
				rotationStep = 1.0f;
				state = "1";
				break;
			case 2:
				rotationStep = 0.1f;
				state = ".1";
				break;
			default:
				break;
			}
			centerShuttleButton.setText(state);
			// Returns false, so the long press is not reported as consumed.
			return false;
		}		
	};
	
	/** Record button onClick
	 * 
	 */
	private View.OnClickListener recordClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// A bearing reference mode other than 0 with no valid course labels the button "no
			// course".
			int refMode = Integer.parseInt(prefs.getString("datatrax_bearing_reference", "1"));
			recording = !recording;
			String label = getString(R.string.record);
		    if (refMode != 0 && !validCourse)
				label = getString(R.string.no_course);
			if (recording) {
   			    recordButton.setLedState(true);
   			    // Starting a recording first drops inactive bearings; stopping shows the pending
   			    // archive warning, if any.
   			    bearingManager.removeInactive();
   		    } else {
				recordButton.setLedState(false);
				if (archiveOnRestore)
					showArchiveWarning();
   		    }
			recordButton.setText(label);
		}
	};

	/** Rotates the heading by one shuttle step in the button's direction
	 * 
	 * @param rotationControl - the right or left rotation control button
	 */
	private void onShuttleClick(ImageButton rotationControl) {
		rotationControl.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
		// Left subtracts the step and right adds it. AppUtils.normalizeDegrees then wraps the
		// result.
		trueNorth += (rotationControl.getTag() == ShuttleDirection.Left) ? -rotationStep : rotationStep;
		trueNorth = AppUtils.normalizeDegrees(trueNorth);
		if (rotateMap)
			rotateCameraTo(trueNorth);
		updateNorthLabel(trueNorth);
	}
	
	/** Open the crosspoint manager
	 * 
	 */
	private void openCrosspointList() {
		// Needs at least one crosspoint and a known location; the list gets the current position
		// and declination.
		int ncrosspoints = bearingManager.getCrosspointCount();
		if (ncrosspoints==0)
			return;
		if (lastLocation == null)
			return;
		launchingActivity = true;
		Intent intent = new Intent(getActivity(), CrosspointListActivity.class);
		Bundle extras = new Bundle();
		LatLng currentLocation = new LatLng(lastLocation.getLatitude(),lastLocation.getLongitude());
		extras.putParcelable("location", currentLocation);
		extras.putFloat("declination", declination);
		intent.putExtras(extras);
		startActivity(intent);
	}

	@Override
	public boolean onLongClick(View view) {
		switch ((MapButtonType)view.getTag()) {
		case Bearing:
			if (datatraxState != 6) {
				launchingActivity = true;
				Bundle parms = new Bundle();
				Bundle bearing = new Bundle();
				LatLng cam = googleMap.getCameraPosition().target;
		    	bearing.putDouble("latitude", cam.latitude);
		    	bearing.putDouble("longitude", cam.longitude);
		    	// The entry screen gets the camera target's coordinates and the declination
		    	// computed there at the current time.
		    	Location location = new Location(lastLocation);
		    	location.setLatitude(cam.latitude);
		    	location.setLongitude(cam.longitude);
		    	double declination = locationTracker.getDeclination(location,(new Date()).getTime());
		    	bearing.putDouble("declination", declination);
			    parms.putBundle("coords", bearing);
			    Intent intent = new Intent(getActivity(),BearingEntryActivity.class);
			    intent.putExtra("extra_parms", parms);
			    startActivity(intent);
		    }
			break;
		case Location:
			showLocationInfo();
			break;
		case Crosspoint:
			// With active bearings, a long press asks before erasing everything; otherwise it only
			// removes inactive ones.
			if (bearingManager.countActive() > 0) {
				confirmEraseAll();
				break;
			}
			bearingManager.removeInactive();
			break;
		case Save:
			// Save archives
			Cursor fixCursor = getActivity().getContentResolver().query(
				SigTraxContract.TraxColumns.contentUri,
				SigTraxContract.TraxColumns.idOnlyProjection,
				"type='A'",
				null,
				null);
			// Opens the archive list without animation, and only if at least one type 'A' row
			// exists.
			if (fixCursor != null) {
				if (fixCursor.getCount() > 0) {
					launchingActivity = true;
					Intent intent = new Intent(getActivity(), ArchiveActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
					startActivity(intent);
					getActivity().overridePendingTransition(0, 0);
				}
				fixCursor.close();	
			}
			break;
		default:
			break;
		}
		// Always returns true, so no click follows any long press.
		return true;
	}

	/** Optionsmenu taps
	 * @param item The menu item tapped
	 * @return false if not handled, true otherwise
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Every screen is started with launchingActivity set, so location tracking survives the
		// pause.
		switch(item.getItemId())	{
		case R.id.map_menu_archives:
			launchingActivity = true;
			startActivity(new Intent(getActivity(), ArchiveActivity.class));
			return true;
		case R.id.map_menu_traxteam:
			launchingActivity = true;
			startActivity(new Intent(getActivity(), TraxTeamActivity.class));
			return true;
		case R.id.map_menu_settings:
			launchingActivity = true;
			startActivity(new Intent(getActivity(), SettingsActivity.class));
			return true;
		case R.id.map_menu_info:
			launchingActivity = true;
			startActivity(new Intent(getActivity(), InfoActivity.class));
			return true;
		default:
		     return false;
		}
	}

	/**
	 * Compares squared distances against a radius scaled by scaledDensity, and the edge counts as
	 * outside. Example: 22 dp at scaledDensity 3 gives 66 px; dx=40, dy=50 gives 4100 < 4356, so
	 * it is inside.
	 */
	private boolean isWithinTouchRadius(Point gpoint, Point mpoint, int dpSize) {
		float size = dpSize * displayMetrics.scaledDensity;
		double dx = gpoint.x - mpoint.x;
		double dy = gpoint.y - mpoint.y;
		if (dx * dx + dy * dy < size * size)
			return true;
		return false;
	}
	
	/** Rotates the map to the required bearing.
	 * Does nothing while camera events are being ignored.
	 * @param bearing to which we should rotate
	 */
	private void rotateCameraTo(final float bearing) {
		// Moves the camera at once, keeping its target, with tilt 0 and zoom rounded to an integer
		// (16.6 becomes 17). The work runs on the UI thread and is skipped while camera events are
		// ignored or the fragment is not resumed.
		if (ignoreCameraEvents)
		    return;
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Don't draw when inactive
				if (!isResumed()) return;
				if(googleMap == null) return;
				CameraPosition cameraPosition = new CameraPosition.Builder()
					.target(googleMap.getCameraPosition().target)
					.bearing(bearing)
					.tilt(0)
					.zoom(Math.round(googleMap.getCameraPosition().zoom))
					.build();
				googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
			}
		});
	}
	
	/** Utility method to set the icon for our Crosspoint button
	 * 
	 * The icon can be bright - crosspoints active
	 * or dark - no active Crosspoints
	 * 
	 * @param active - true if button should be bright, false if dark
	 */
	private void setCrosspointIcon(boolean active) {
		int id = (active) ? R.drawable.crosspoint_icon : R.drawable.crosspoint_disabled_icon;
		crosspointButton.setImageResource(id);
	}

	/** Enables or disables the map's location display if location permission is granted
	 * 
	 * @param enable: if true, enables location. If false, disables location 
	 */
	private void setLocationEnabled(boolean enable) {
		// Callers must only call this once googleMap is set. Without location permission it does
		// nothing.
		if (!PermissionUtils.ensurePermission(this.getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)) 
			return;
		googleMap.setMyLocationEnabled(enable);
	}
	
	/** Utility function to determine if the device has
	 *  Google Maps location settings installed
	 * 
	 * @param context - the parent context of the caller
	 * @return true if the device has a Google location settings activity. False otherwise.
	 */
    private static boolean hasGoogleLocationSettings(Context context) {
        // True only if some installed activity resolves the intent action with MATCH_DEFAULT_ONLY.
        boolean exists = false;
        final Intent intent = new Intent("com.google.android.gsf.GOOGLE_APPS_LOCATION_SETTINGS");
        PackageManager packageManager = context.getPackageManager();
        if (packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null)
            exists = true;
        return exists;
    }

	/** Updates the record button label for a new course status
	 * 
	 */
	private void onCourseStatus(Bundle parms) {
		int refMode = Integer.parseInt(prefs.getString("datatrax_bearing_reference", "1"));
		String label = getString(R.string.record);
		// validCourse is updated even when paused; the label only changes while resumed, and
		// applySettings recomputes it on resume.
		validCourse = parms.getBoolean("valid");
		SigTraxLog.logDebug(TAG, "GCSC: " + (validCourse ? "True" : "False"));
		if (isResumed()) {
			SigTraxLog.logDebug(TAG, "GCSC: Resumed");
			String text = refMode != 0 && !validCourse ? getString(R.string.no_course) : label;
			recordButton.setText(text);
		}
	}

	private void addBearing(Bundle extra) {
	    LatLng p = new LatLng(extra.getDouble("latitude"),extra.getDouble("longitude"));
	    NavigationPoint bearing = new NavigationPoint(p,extra.getFloat("heading"),
				extra.getFloat("declination"),
				extra.getLong("date_time"),
				textPaint.getColor());
	    // A data key marks the bearing's status; a bearing that arrives in state 6 while not
	    // recording is highlighted. Adding any bearing clears the selection.
	    if (extra.containsKey("data")) {
	    	bearing.setStatus(true);
	    }
	    if (datatraxState == 6 /* RECORDING */ && !recording) {
	    	bearing.setHighlighted(true);
	    }
		bearingManager.addBearing(bearing);
		setCrosspointIcon(true);
		selectedIndex = -1;		
	}
	
	/**
	 * Moves to our current location on the map.
	 * If a bearing or crosspoint was centered, its rotation is restored.
	 */
	private void recenterOnLocation() {
		// Following resumes even if the method then returns early for lack of a map or location.
		suppressFollow = false;
		if (!isResumed()) return;
		if(googleMap == null) return;
		if (lastLocation == null) return;
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (recentering) {
					// stop centered crosspoint
					trueNorth = savedNorth;
					savedNorth = Float.NaN;
					updateNorthLabel(trueNorth);
					centerSection.setBackgroundColor(TRANSPARENT);
					if (!rotateMap)
						guidelinesHidden = false;
				}
				recentering = false;
				overlay.invalidate();
				// Blocks rotateCameraTo until cameraCallback reports the animation's end. The
				// camera bearing is trueNorth only when the map rotates, otherwise north-up.
				ignoreCameraEvents = true;
				CameraPosition p = new CameraPosition.Builder()
						.target(new LatLng(lastLocation.getLatitude(),lastLocation.getLongitude()))
						.bearing(rotateMap ? trueNorth : 0)
						.tilt(0)
						.zoom(Math.round(googleMap.getCameraPosition().zoom))
						.build();
				if (!rotateMap)
					guidelinesHidden = true;
				googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(p), 500, cameraCallback);
			}
		});
	}
	
    /**
     * Display a dialog which allows the user to merge or replace the existing
     * waypoints in memory with the specified traxteam record.
     * @param parms The parameters bundle containing the traxteam description
     */
	private void showTraxTeamDialog(Bundle parms) {
		SigTraxLog.logDebug(TAG, "showTraxTeamDialog");
		final String traxteam = parms.getString("record_id");
		// With no bearings loaded there is nothing to merge, so the team's bearings load straight
		// in as a replace.
		if (bearingManager.getBearingCount() == 0) {
			loadTraxTeamBearings(traxteam, true);
			return; 
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(context)
		    .setTitle(getString(R.string.replace_trax_title))
		    .setMessage(getString(R.string.replace_trax_text))
		    .setCancelable(true);
		builder.setPositiveButton(getString(R.string.replace),
			new DialogInterface.OnClickListener() { 
				public void onClick(DialogInterface dialog, int id) {
					loadTraxTeamBearings(traxteam, true);
				} 
		});
		builder.setNegativeButton(getString(R.string.combine), 
			new DialogInterface.OnClickListener() { 
				public void onClick(DialogInterface dialog, int id) {
					loadTraxTeamBearings(traxteam, false);
				} 
		});
		builder.show();
	}

    /**
     * Display a dialog which allows the user to merge or replace the existing
     * waypoints in memory with the specified archived fix.
     * @param parms The parameters bundle containing the fix record id
     */
	private void showArchiveFixDialog(Bundle parms) {
		final long fixId = parms.getLong("record_id");
		// With no bearings loaded the fix loads directly; otherwise the user picks replace or
		// combine.
		if (bearingManager.getBearingCount() == 0) {
			loadFixById(fixId, true);
			return;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(context)
		    .setTitle(getString(R.string.replace_fix_title))
		    .setMessage(getString(R.string.replace_fix_text))
		    .setCancelable(true);
		builder.setPositiveButton(getString(R.string.replace),
			new DialogInterface.OnClickListener() { 
				public void onClick(DialogInterface dialog, int id) {
					loadFixById(fixId, true);
				} 
		});
		builder.setNegativeButton(getString(R.string.combine), 
			new DialogInterface.OnClickListener() { 
				public void onClick(DialogInterface dialog, int id) {
					loadFixById(fixId, false);
				} 
		});
		builder.show();
	}

	/** Load a traxteam
	 *  Called from the intent broadcaster to override or add to the
	 *  current bearing array.
	 */
	private void loadTraxTeamBearings(String traxteam, boolean replace) {
		// The first query only checks that the team has rows. Rows are added from last to first.
		// Afterwards the team's first row, the last bearing added, is shown and centered.
		SigTraxLog.logDebug(TAG, "AddBearing");
		if (getActivity() == null) {
			SigTraxLog.logDebug(TAG, "AddBearing Failed");
			return;
		}
		Cursor fixCursor = context.getContentResolver().query(
				SigTraxContract.BearingColumns.contentUri,
				SigTraxContract.BearingColumns.projection,
				"traxteam=?",
				SigTraxContract.BearingColumns.stringSelectionArgs(traxteam),
				null);
		SigTraxLog.logDebug(TAG, "AddBearing Cursor Fetched");
		if (fixCursor == null)
			return;
		SigTraxLog.logDebug(TAG, "AddBearing Cursor");
		if (fixCursor.moveToFirst() == true) {
			if (replace) {
				// Replacing also drops the selection, since indexes into the old list are no
				// longer valid.
				bearingManager.clear();
				selectedIndex = -1;
				selectedPoint = null;
			}
			Cursor bearingCursor = getActivity().getContentResolver().query(
					SigTraxContract.BearingColumns.contentUri,
					SigTraxContract.BearingColumns.projection,
					"traxteam=?",
					SigTraxContract.BearingColumns.stringSelectionArgs(traxteam),
					null);
			if (bearingCursor != null) {
				if (bearingCursor.moveToLast() == true) {
					setCrosspointIcon(true);
					do {
						double lat = bearingCursor.getDouble(bearingCursor.getColumnIndex("latitude"));
						double lon = bearingCursor.getDouble(bearingCursor.getColumnIndex("longitude"));
						LatLng point = new LatLng(lat,lon);
						float heading = bearingCursor.getFloat(bearingCursor.getColumnIndex("heading"));
						float declination = bearingCursor.getFloat(bearingCursor.getColumnIndex("declination"));
						long date = bearingCursor.getLong(bearingCursor.getColumnIndex("datetime"));
						NavigationPoint bearing = new NavigationPoint(point,heading,declination,date,textPaint.getColor());
						bearingManager.addBearing(bearing);
					} while (bearingCursor.moveToPrevious());
				}
			    bearingCursor.close();
			}
		}
		fixCursor.close();
		// now show the team's first bearing (added last, after any kept ones)
		int first = bearingManager.getBearingCount() - 1;
		NavigationPoint p = bearingManager.getBearing(first);
		Bundle parms = new Bundle();
		parms.putInt("position" ,first);
		parms.putDouble("latitude", p.getStartPoint().latitude);
		parms.putDouble("longitude", p.getStartPoint().longitude);
		showBearing(parms);
	}

	/** Update the UI for the rotation control.
	 * Sets the appropriate visible/collapsed state of the shuttle,
	 * record, and recentering buttons
	 */
	private void updateShuttleUi(boolean useDefaults) {
		// Recording state hides the shuttle, forces recentering, saves and zeroes the heading and
		// shows only the record button. Otherwise recentering ends and the rotation source decides
		// the controls.
		recordButtonView.setVisibility(View.GONE);
		if (datatraxState == 6 /* RECORDING */) {
			shuttleControl.setVisibility(View.GONE);
			guidelinesHidden = true;
			recentering = true;
			// Taken only when empty, so a second pass in state 6 keeps the heading from before.
			if (Float.isNaN(savedNorth))
				savedNorth = trueNorth;
		    trueNorth = 0;
		    overlay.invalidate();
		    recordButtonView.setVisibility(View.VISIBLE);
			return;
	    }
		if (recentering) { // end the recentering if it was happening
			trueNorth = savedNorth;
			savedNorth = Float.NaN;
			updateNorthLabel(trueNorth);
			centerSection.setBackgroundColor(TRANSPARENT);
			if (!rotateMap)
				guidelinesHidden = false;
		}
		recentering = false;
		overlay.invalidate();
		// Source "0" starts the sensors, hides the shuttle and enlarges the label, then returns
		// without refreshing the label text; the next heading reading does that.
		if (rotationSource == "0") {
			shuttleControl.setVisibility(View.GONE);
			locationTracker.startSensors();
			trueNorthLabel.setTextSize(30.0f);
			return;
		} else if (rotationSource == "1" || datatraxState == 6) { // 6 = RECORDING
			shuttleControl.setVisibility(View.GONE);
			locationTracker.stopSensors();
		} else if (rotationSource == "2") {
			locationTracker.stopSensors();
			shuttleControl.setVisibility(View.VISIBLE);
			rightShuttleButton.setHapticFeedbackEnabled(true);
			String state = "";
			// useDefaults is true from onResume, keeping the restored step; false from
			// onCreateView and showConnectionLost, resetting it to 10.
			if (!useDefaults) {
			    shuttleMode = 0;
			    rotationStep = 10.0f;
			}
			switch (shuttleMode) {
			case 0: state = "10"; break;
			case 1: state = "1"; break;
			case 2: state = ".1"; break;
			default: break;
			}
			centerShuttleButton.setText(state);
		} else {
			return;
		}
		updateNorthLabel(trueNorth);
	}

	/**
	 * Updates the north heading label bearing
	 */
	private void updateNorthLabel(final float bearing) {
		if (!isResumed()) return;
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Wraps the bearing and snaps values within 0.01 of zero to 0. Example: 720 gives
				// 1080 % 360 = 0, shown as "0°"; 0.004 also shows "0°".
				float heading = (bearing + 360) % 360;
				if (heading == 360 || heading > -0.01f && heading < 0.01f)
					heading = 0;
				String display = "";
				if (heading == 0.0f)
					display = "0°";
				else
					display = String.format(MapConstants.DEFAULT_LOCALE, "%3.1f",heading) + "°";
				trueNorthLabel.setText(display);
				trueNorthLabel.setTextColor(Color.BLACK);
				if (!recentering)
					overlay.invalidate();
			}
		});
	}

	private void deleteBearing(Bundle parms) {
		// Only the selected bearing being deleted with a known location triggers the return to the
		// user's position; other deletions leave the view alone.
		LatLng p = new LatLng(parms.getDouble("latitude"),parms.getDouble("longitude"));
		// If the deleted bearing was selected, de-select it
		// and zoom back to the current location.
		if (selectedPoint != null && lastLocation != null && selectedPoint.equals(p)) {
			selectedPoint = null;
			selectedIndex = -1;
			recentering = false;
			suppressFollow = false;
			centerSection.setBackgroundColor(TRANSPARENT);
			CameraPosition cam = new CameraPosition.Builder()
				    .target(new LatLng(lastLocation.getLatitude(),lastLocation.getLongitude()))
			        .bearing(trueNorth)
			        .tilt(0)
			        .zoom(Math.round(googleMap.getCameraPosition().zoom))
			        .build();
			googleMap.animateCamera(
					CameraUpdateFactory.newCameraPosition(cam),500,cameraCallback);
		}
	}	

	/** Highlights a bearing in memory and moves the camera to it
	 * 
	 */
	private void showBearing(Bundle parms) {
		// The previously selected bearing gets its normal colour back before the new one turns
		// yellow.
		if (selectedIndex != -1) {
			NavigationPoint bearing = bearingManager.getBearing(selectedIndex);
			bearing.setColor(textPaint.getColor());
			bearingManager.setBearing(selectedIndex, bearing);
		}
		ignoreCameraEvents = true;
		suppressFollow = true;
		recentering = true;
		LatLng bpoint = new LatLng(parms.getDouble("latitude"),parms.getDouble("longitude"));
		selectedPoint = bpoint;
		selectedIndex = parms.getInt("position");
		centerSection.setBackgroundColor(CROSSPOINT_HIGHLIGHT);
		// The heading is saved once and zeroed, and the camera animates north-up to the bearing's
		// start over 200 ms.
		if (Float.isNaN(savedNorth))
		    savedNorth = trueNorth;
		trueNorth = 0;
		NavigationPoint bearing = bearingManager.getBearing(selectedIndex);
		bearing.setColor(Color.YELLOW);
		bearingManager.setBearing(selectedIndex, bearing);
		CameraPosition pos = new CameraPosition.Builder()
			.target(new LatLng(bpoint.latitude,bpoint.longitude))
		    .bearing(0)
		    .tilt(0)
		    .zoom(Math.round(googleMap.getCameraPosition().zoom))
		    .build();
		googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(pos),200,cameraCallback);
	}

	/** Asks the user whether to add a bearing at the current location
	 * with the current heading.
	 */
	private void showCrosspointDialog() {
		// The location dot is hidden while the dialog is open; every outcome turns it back on and
		// ends the drag.
		setLocationEnabled(false);
		String message = getString(R.string.insert_fix_bearing);
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(message)
		.setCancelable(false)
		.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				setLocationEnabled(true);
				crosspointDragging = false;
				overlay.invalidate();
			}
		}).setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (lastLocation == null)
					return;
				LatLng position = new LatLng(lastLocation.getLatitude(),lastLocation.getLongitude());
				// crosspoint_max is parsed as an index into crosspoint_max_options.
				int maxIndex = Integer.parseInt(prefs.getString("crosspoint_max", "4"));
				// Result unused; the configured maximum is only parsed here
				Integer.parseInt(getResources().getStringArray(R.array.crosspoint_max_options)[maxIndex]);
				Date date = new Date();
				NavigationPoint bearing = new NavigationPoint(position,trueNorth,declination,date.getTime(),textPaint.getColor());
				bearingManager.addBearing(bearing);
				selectedIndex = -1;
				setLocationEnabled(true);
				crosspointDragging = false;
				overlay.invalidate();
				setCrosspointIcon(true);
			}
		}).setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
				setLocationEnabled(true);
				crosspointDragging = false;
				overlay.invalidate();
			}
		});
		AlertDialog d = builder.create();
		// Shown at the bottom without dimming so the drag line and circles on the map stay
		// visible.
		d.getWindow().setGravity(Gravity.BOTTOM);
		d.setCanceledOnTouchOutside(true);
		d.show();
		// Don't dim the map behind the dialog
		WindowManager.LayoutParams attributes = d.getWindow().getAttributes();
		attributes.dimAmount = 0.0f;
		d.getWindow().setAttributes(attributes);
		d.getWindow().addFlags(0);
	}

	/** Informs user that the Datatrax connection was lost.
	 * Also resets the shuttle and record controls
	 * 
	 */
	private void showConnectionLost() {
		if (datatraxState == 1)
			return;
		// Setting state 1 makes later lost or disconnected broadcasts return at the check above,
		// so the alert shows once per transition.
		datatraxState = 1;
		// From onCreateView's first applySettings the overlay does not exist yet; onCreateView
		// updates the shuttle itself once setupMap has made it.
		if (overlay != null)
			updateShuttleUi(false);
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(getString(R.string.ble_lost_connection_title))
			.setMessage(getString(R.string.ble_lost_connection_message))
			.setCancelable(true)
			.setPositiveButton(getString(R.string.ok),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						if (archiveOnRestore)
							showArchiveWarning();
						dialog.cancel();
					}
			});

		AlertDialog dialog = builder.create();
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
	}

	/** Dialog telling user that the bearings were archived.
	 * 
	 */
	private void showArchiveWarning() {
		SigTraxLog.logDebug(TAG, "OTM: Archive dialog");
		// Clearing the flag first means the warning shows only once per archive.
		archiveOnRestore = false;
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(getString(R.string.low_memory_archive_dialog_title))
				.setMessage(getString(R.string.low_memory_archive_dialog_message))
				.setCancelable(true)
				.setPositiveButton(getString(R.string.ok),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});

		AlertDialog dialog = builder.create();
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();		
	}

	/** Loads a saved set of NavigationPoints into our map
	 * 
	 */
	private void loadFixById(long id, boolean replace) {
		Uri uri = SigTraxContract.TraxColumns.contentUri;
		String where;
		String[] args;
		where = "_id=?";
		args = SigTraxContract.TraxColumns.idSelectionArgs(id);
		Cursor fixCursor = getActivity().getContentResolver().query(uri, SigTraxContract.TraxColumns.idProjection, where, args, null);
		// The fix row is checked by _id first; its bearings, matched on trax_id, are then added
		// from the last row back to the first.
		if (fixCursor.moveToFirst() == true) {
			if (replace) {
				bearingManager.clear();
				selectedIndex = -1;
				selectedPoint = null;
			}
			Cursor bearingCursor = getActivity().getContentResolver().query(
				SigTraxContract.BearingColumns.contentUri,
				SigTraxContract.BearingColumns.projection,
				"trax_id=?",
				SigTraxContract.BearingColumns.idSelectionArgs(id),
				null);
			if (bearingCursor.moveToLast() == true) {
				setCrosspointIcon(true);
				do {
					double lat = bearingCursor.getDouble(bearingCursor.getColumnIndex("latitude"));
					double lon = bearingCursor.getDouble(bearingCursor.getColumnIndex("longitude"));
					LatLng point = new LatLng(lat,lon);
					float heading = bearingCursor.getFloat(bearingCursor.getColumnIndex("heading"));
					float declination = bearingCursor.getFloat(bearingCursor.getColumnIndex("declination"));
					long date = bearingCursor.getLong(bearingCursor.getColumnIndex("datetime"));
					NavigationPoint bearing = new NavigationPoint(point,heading,declination,date,textPaint.getColor());
					bearingManager.addBearing(bearing);
				} while (bearingCursor.moveToPrevious());
			}
			bearingCursor.close();
			fixCursor.close();
		}
	}

	/** Saves the bearings in memory as a new archive
	 * 
	 */
	private void saveFix(Editable name) {
		// Store the data in archives
		ContentValues values = new ContentValues();
		// unlabelled fixes get the default fix label
		String label = name.length() == 0 ? getString(R.string.fix) : name.toString().trim();
		values.put("description", label);
		values.put("date_time", System.currentTimeMillis());
		int bcount = bearingManager.getBearingCount();
		values.put("bearing_count", bcount);
		values.put("type", "A");
		Uri uri = context.getContentResolver().insert(SigTraxContract.TraxColumns.contentUri, values);
		// The new row's id is taken from the last path segment of the returned URI and written
		// into each bearing row as trax_id.
		long fix_id = Long.parseLong(uri.getLastPathSegment());
		ArrayList<NavigationPoint> bearings = bearingManager.getBearings();
		List<ContentValues> valueList = new ArrayList<>();
		for (NavigationPoint b : bearings) {
			ContentValues bearingValues = new ContentValues();
			bearingValues.put("latitude", b.getStartPoint().latitude);
			bearingValues.put("longitude", b.getStartPoint().longitude);
			bearingValues.put("heading", b.getHeading());
			bearingValues.put("declination", b.getDeclination());
			bearingValues.put("datetime", b.getDateTime());
			bearingValues.put("trax_id", fix_id);
			valueList.add(bearingValues);
		}
		context.getContentResolver().bulkInsert(SigTraxContract.BearingColumns.contentUri, valueList.toArray(new ContentValues[0]));
	}
	
	/** Show popup for saving file.
	 * 
	 */
	private void showSaveFixDialog() {
		// Nothing is saved when no bearings exist.
		if (bearingManager.getBearingCount() == 0) return;
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		final EditText input = new EditText(context);
		input.setRawInputType(InputType.TYPE_TEXT_FLAG_CAP_WORDS);
		input.setHint(getString(R.string.optional_description));
		builder.setMessage(R.string.confirm_save)
		.setView(input)
		.setCancelable(true).setPositiveButton(getString(R.string.save), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// look for a duplicate name before saving
				Cursor fixCursor = null;
				 fixCursor = getActivity().getContentResolver().query(
					SigTraxContract.TraxColumns.contentUri,
					SigTraxContract.TraxColumns.summaryProjection,
					"type='A' AND description=?",
					SigTraxContract.TraxColumns.editableSelectionArgs(input.getText()),
				null);
				// A type 'A' archive with the same description triggers a second dialog; replacing
				// deletes the old record by id, then saves.
				if (fixCursor.moveToFirst() == true) {
					// prevent duplicate names
					String title = getString(R.string.duplicate_fix_preamble) + input.getText();
					title += getString(R.string.duplicate_fix_postamble);
					final long fixId = fixCursor.getLong(fixCursor.getColumnIndex("_id"));
					AlertDialog.Builder builder = new AlertDialog.Builder(context);
					builder.setMessage(getString(R.string.duplicate_fix_message))
					.setTitle(title)
					.setCancelable(true)
					.setPositiveButton(getString(R.string.replace),
							new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							SigTraxProvider.deleteTraxById(context, fixId);
							saveFix(input.getText());
						}
                    })
					.setNegativeButton(getString(R.string.cancel),
	    				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});
					AlertDialog d;
					d = builder.create();
					d.setCanceledOnTouchOutside(true);
					d.show();
					return;
				}
				saveFix(input.getText());
			}
		})
		.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});
		AlertDialog d;
		d = builder.create();
		d.getWindow().setGravity(Gravity.BOTTOM);
		d.setCanceledOnTouchOutside(true);
		d.show();
	}
	
	/** Shows a crosspoint previously selected from the crosspoint list view
	 * 
	 * @param parms our intent
	 */
	private void showCrosspoint(Bundle parms) {
		// Starts recentering: following and guidelines stop, the heading is saved once and zeroed,
		// and the centre section turns red.
		recentering = true;
		suppressFollow = true;
		guidelinesHidden = true;
		centerSection.setBackgroundColor(CROSSPOINT_HIGHLIGHT);
		if (Float.isNaN(savedNorth))
		    savedNorth = trueNorth;
		trueNorth = 0;
		updateNorthLabel(trueNorth);
		overlay.invalidate();
		int position = parms.getInt("position");
		// position indexes the manager's crosspoint list; the camera only moves when a location is
		// known.
		Crosspoint xp = bearingManager.getCrosspoints().get(position);
		LatLng p = xp.getPosition();
		if (lastLocation != null) {
			Location ourLocation = new Location(lastLocation);
			ourLocation.setLatitude(p.latitude);
			ourLocation.setLongitude(p.longitude);			
			CameraPosition pos = new CameraPosition.Builder()
				.target(p)
				.bearing(0)
				.tilt(0)
				.zoom(Math.round(googleMap.getCameraPosition().zoom))
				.build();
			ignoreCameraEvents = true;
			googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(pos),500,cameraCallback);
		}
	}

	/** Show the information popup for the user's current location
	 * 
	 */
	private void showLocationInfo() {
		String message;
		// Formats 0–2 show latitude and longitude. Any other format shows easting, northing and
		// zone from the fifth, sixth, third and fourth parts.
		int format = Integer.parseInt(prefs.getString("coordinates", "0"));
		float smallOffset = 0;
		if (format == 1 && displayMetrics.density < 2)
			smallOffset = (2 * displayMetrics.density);
		Location thisLocation = lastLocation;
		if (thisLocation == null) return;
		AppUtils.FormattedPosition pos = AppUtils.formatCoordinates(thisLocation.getLatitude(), thisLocation.getLongitude(),format);
		if (format == 0 || format == 2 || format == 1) { 
			message = getString(R.string.latitude) + ":       " + pos.getFirst();
			message += "\n" + getString(R.string.longitude) + ":    " + pos.getSecond();
		} else {
			message = getString(R.string.easting) + ":         ";
			if (smallOffset > 0) message += "  ";
			message += pos.getFifth();
			message += "\n" + getString(R.string.northing) + ":      " + pos.getSixth();
			message += "\n" + getString(R.string.zone) + ":             ";
			if (smallOffset > 0) message += "  ";
			message += pos.getThird() + pos.getFourth();
		}
		message += "\n" + getString(R.string.declination) + ":  ";
		message += String.format(MapConstants.DEFAULT_LOCALE, "%2.1f",Math.abs(declination)) + "°";
		// Declination is shown as a magnitude with E for positive and W for negative, and no
		// suffix at exactly 0.
		message += declination > 0 ? " E" : declination < 0 ? " W" : ""; 
		message += "\n" + getString(R.string.accuracy) + ":     ";
		float meters = thisLocation.getAccuracy();
        if (usesMetricUnits()) { 
        	message += String.format(MapConstants.DEFAULT_LOCALE, "%3.1f",meters) + " m";
        } else {
        	// The "units" preference "0" means meters; otherwise meters become feet, e.g. 10 m
        	// gives 32.8 ft.
        	meters *= 3.28084f;
            message += String.format(MapConstants.DEFAULT_LOCALE, "%3.1f",meters) + " ft";
        }
		message += "\n" + getString(R.string.source) + ":         ";
		message += (thisLocation.getProvider().equalsIgnoreCase("gps")) ? getString(R.string.gps) : getString(R.string.network);
		// Age is made positive. One day or more shows a fixed string. Over an hour shows hours and
		// minutes, e.g. 3,725,000 ms gives 1 hour 2 minutes. Exactly one hour falls to the minute
		// branch as 60 minutes 0 seconds. Under a minute shows at least 1 second.
		long age = System.currentTimeMillis() - thisLocation.getTime();
		if (age < 0) age = -age;
		message += "\n" + getString(R.string.age) + "              ";
		if (age >= TimeUnit.DAYS.toMillis(1))
			message += getString(R.string.more_than_day);
		else if (age > TimeUnit.HOURS.toMillis(1)) {
			long val = TimeUnit.MILLISECONDS.toHours(age);
			message += String.format(MapConstants.DEFAULT_LOCALE, "%d", val);
			message += " " + getString(R.string.hour) + " ";
			long rem = age - TimeUnit.HOURS.toMillis(val);
			val = TimeUnit.MILLISECONDS.toMinutes(rem);
			message += String.format(MapConstants.DEFAULT_LOCALE, "%d", val);
			message += " " + getString(R.string.minute);
		} else {
			if (age > TimeUnit.MINUTES.toMillis(1)) {
				long val = TimeUnit.MILLISECONDS.toMinutes(age);
				message += " " + String.format(MapConstants.DEFAULT_LOCALE, "%d", val);
				message += " " + getString(R.string.minute) + " ";
				long rem = age - TimeUnit.MINUTES.toMillis(val);
				val = TimeUnit.MILLISECONDS.toSeconds(rem);
				message += String.format(MapConstants.DEFAULT_LOCALE, "%d", val);
				message += " " + getString(R.string.second);				
			} else {
				long val = TimeUnit.MILLISECONDS.toSeconds(age);
				// Show at least one second
				if (val == 0)
					val = 1;
				message += " " + String.format(MapConstants.DEFAULT_LOCALE, "%d", val);
				message += " " + getString(R.string.second);
			}
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage(message)
		.setTitle(getString(R.string.current_location))
		.setInverseBackgroundForced(true)
		.setCancelable(true).setPositiveButton(getString(R.string.ok),
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});
		AlertDialog d;
		d = builder.create();
		d.setCanceledOnTouchOutside(true);
		d.show();
		// On devices below 2.0 density the text size is reduced
		TextView tv = (TextView)d.findViewById(android.R.id.message);
		// Divides the pixel text size by density and subtracts smallOffset, then sets that as the
		// message's new size.
		tv.setTextSize(tv.getTextSize() / displayMetrics.density - smallOffset);
	}

	/** Prompt the user to verify that he indeed wants to erase all the bearings
	 * from the map.
	 * 
	 */
	private void confirmEraseAll() {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage(getString(R.string.erase_all))
		.setCancelable(true).setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// Erasing also resets the icon and selection, and returns the camera to the user's
				// location.
				bearingManager.clear();
				setCrosspointIcon(false);
				selectedIndex = -1;
				selectedPoint = null;
				recenterOnLocation();
			}
		}).setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});
		AlertDialog d;
		d = builder.create();
		d.getWindow().setGravity(Gravity.BOTTOM);
		d.setCanceledOnTouchOutside(true);
		d.show();
	}

	/** Utility function to determine the users preference for measuring units
	 * @return true for metric units, false for imperial units
	 */
	private boolean usesMetricUnits() {
		// Only the exact string "0" counts as metric.
		int compare = prefs.getString("units","0").compareTo("0");
		if (compare == 0)
			return true;
		else
			return false;
	}

	/** Creates the map view and its overlay
	 */
	private void setupMap(ViewGroup container) {
		GoogleMapOptions options = new GoogleMapOptions();
		// Without a known fix, lastLocation becomes a network-provider Location at fixed
		// coordinates, so the overlay and dialogs always have a point to use.
		lastLocation = locationTracker.findLastKnownLocation();
		declination = locationTracker.getCurrentDeclination();
		LatLng defaultLocation = new LatLng(37.422000885009766,-122.08399963378906);
		if (lastLocation == null) {
		    // Default view if no prior location loaded
			lastLocation = new Location(LocationManager.NETWORK_PROVIDER);
			lastLocation.setLatitude(37.422000885009766);
			lastLocation.setLongitude(-122.08399963378906);
			lastLocation.setTime(System.currentTimeMillis());
		} else {
			defaultLocation = new LatLng(lastLocation.getLatitude(),lastLocation.getLongitude());			  						
		}
		// The starting camera uses trueNorth as it stands when the view is built; the saved-state
		// restore in onCreateView runs after this.
		options.camera(new CameraPosition.Builder()
     		.target(defaultLocation)
     		.zoom(17)
     		.bearing(trueNorth)
     		.tilt(0)
     		.build());
		mapView = new RotatableMapView(getActivity(), options);
		mapView.onCreate(null);
		// The map is only requested when none exists yet; onMapReady stores it.
		if (googleMap == null)
			mapView.getMapAsync(this);
		mapFrame = (FrameLayout)container.findViewById(R.id.mapview);
		mapFrame.addView(mapView);
		// Added after mapView so it draws above the map.
		overlay = new MapOverlayView(getActivity());
		mapFrame.addView(overlay);
		mapView.setPanChangeListener(new RotatableMapView.PanListener() {
			@Override
			public void onPanStart(Point p) {
				panning = true;
				if (!rotateMap) {
					guidelinesHidden = true;
				    overlay.invalidate();
				}					
			}
			@Override
			public void onPanMove(Point p) {
				overlay.invalidate();
			}
			@Override
			public void onPanEnd(Point p) {
				// 500 ms after a pan ends, guidelines come back only if no camera change has
				// cleared panning first; onCameraChange otherwise shows them itself.
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						if (panning) {
							panning = false;
							if (!rotateMap) {
							    guidelinesHidden = false;
							    overlay.invalidate();
							}
						}
					}}, 500);
			}
		});
	}

	/** Utility method to ignore camera events for a short time.
	 * 
	 * @param durationMS - how long camera events are ignored
	 */
	private void suppressCameraFor(int durationMS) {
		// Each call posts its own reset and no timer is cancelled, so the first timer to fire
		// clears the flag.
		ignoreCameraEvents = true;
		Handler handler = new Handler();
		Runnable resume = new Runnable() {
			@Override
			public void run() {
				ignoreCameraEvents = false;
			}};
		handler.postDelayed(resume, durationMS);		
	}
	
	/** Apply user settings to internal vars
	 * 
	 */
	private void applySettings() {
		// A change to state 7 raises the connection-lost alert. Any state other than 6 clears the
		// recording flag.
		int oldState = datatraxState;
		datatraxState = prefs.getInt("datatrax_state",1);
		if (oldState != datatraxState) {
			if (datatraxState == 7)
				showConnectionLost();
		}
    	int refMode = Integer.parseInt(prefs.getString("datatrax_bearing_reference", "1"));
		String label = getString(R.string.record);
		if (datatraxState != 6) { // 6 = RECORDING
			recording = false;
		} else  if (!validCourse && refMode != 0)
			label = getString(R.string.no_course);
		recordButton.setText(label);

		int oldColor = labelPaint.getColor();
		Resources res = getResources();
		int color_id;
		int colorsel = Integer.parseInt(prefs.getString("map_color","4"));
		// map_color values 0–4 pick the label colour and matching shuttle drawables; any other
		// value keeps the current colour.
		switch (colorsel) {
		case 0:
			labelPaint.setColor(MapConstants.ORANGE);
			color_id = R.drawable.shuttle_control_left_amber;
			leftShuttleButton.setBackgroundDrawable(ContextCompat.getDrawable(context,color_id));
			color_id = R.drawable.shuttle_control_right_amber;
			rightShuttleButton.setBackgroundDrawable(ContextCompat.getDrawable(context,color_id));
			break;
		case 1:
			labelPaint.setColor(Color.BLACK);
			color_id = R.drawable.shuttle_control_left_black;
			leftShuttleButton.setBackgroundDrawable(ContextCompat.getDrawable(context,color_id));
			color_id = R.drawable.shuttle_control_right_black;
			rightShuttleButton.setBackgroundDrawable(ContextCompat.getDrawable(context,color_id));
			break;
		case 2:
			labelPaint.setColor(MapConstants.LIGHT_ORANGE);
			color_id = R.drawable.shuttle_control_left_orange;
			leftShuttleButton.setBackgroundDrawable(ContextCompat.getDrawable(context,color_id));
			color_id = R.drawable.shuttle_control_right_orange;
			rightShuttleButton.setBackgroundDrawable(ContextCompat.getDrawable(context,color_id));
			break;
		case 3:
			labelPaint.setColor(Color.RED);
			color_id = R.drawable.shuttle_control_left_red;
			leftShuttleButton.setBackgroundDrawable(ContextCompat.getDrawable(context,color_id));
			color_id = R.drawable.shuttle_control_right_red;
			rightShuttleButton.setBackgroundDrawable(ContextCompat.getDrawable(context,color_id));
			break;
		case 4:
			labelPaint.setColor(Color.WHITE);
			color_id = R.drawable.shuttle_control_left_white;
			leftShuttleButton.setBackgroundDrawable(ContextCompat.getDrawable(context,color_id));
			color_id = R.drawable.shuttle_control_right_white;
			rightShuttleButton.setBackgroundDrawable(ContextCompat.getDrawable(context,color_id));
			break;
		default:
			break;
		}
		int newColor = labelPaint.getColor();
		// selector events will often recall this method, so don't dupe if the
		// color didn't change
		if (bearingManager != null && oldColor != newColor) {
			bearingManager.setColor(newColor);
		}
		headingPaint.setColor(newColor);
		textPaint.setColor(newColor);
		menuButton.setColorFilter(newColor);
		centerShuttleButton.setTextColor(newColor);
		guidelinePaint.setColor(guidelineColor());
		// Crosspoint spacing changes trigger a spacing recalculation
		int choice = Integer.parseInt(prefs.getString("crosspoint_min","1"));
	    float minSpacing = Float.parseFloat(res.getStringArray(R.array.crosspoint_min_options)[choice]);
		choice = Integer.parseInt(prefs.getString("crosspoint_max","4"));
		float maxSpacing = Float.parseFloat(res.getStringArray(R.array.crosspoint_max_options)[choice]);
		if (bearingManager != null)
		{
			if (minSpacing != prevMinSpacing || maxSpacing != prevMaxSpacing) {
				// Changing either spacing clears the manager and re-adds a copy of every bearing,
				// so crosspoints are rebuilt with the new limits.
				ArrayList<NavigationPoint> bearings = new ArrayList<>(bearingManager.getBearings());
				if (bearings.size() > 0) {
					bearingManager.clear();
					for (NavigationPoint p : bearings)
						bearingManager.addBearing(p);
				}
			}
		}
		prevMinSpacing = minSpacing;
		prevMaxSpacing = maxSpacing;
		choice = Integer.parseInt(prefs.getString("rotation_source","2"));
		boolean hasSensors = prefs.getBoolean("sensors_present",true);
		// Without sensors the choice moves up by one: 0 becomes "1", 1 becomes "2", and 2 (now 3)
		// also maps to "2".
		if (hasSensors == false)
			choice++;
		switch (choice) {
		case 0:
			rotationSource = "0";
			break;
		case 1:
			rotationSource = "1";
			break;
		case 2: // INTERNAL_CONTROL
		case 3:
			rotationSource = "2";
			break;
		default:
			break;
		}
		guidelinesHidden = true;
		
		// rotation_component "0" keeps the map north-up; any other value rotates it.
		if (prefs.getString("rotation_component", "0").compareTo("0") == 0)
			rotateMap = false;
		else
			rotateMap = true;

		guidelinesHidden = true;
		if (!rotateMap && !recentering && datatraxState != 6)
			guidelinesHidden = false;

		// A north-up map is reset to bearing 0, which rotateCameraTo only applies while resumed.
		if (!rotateMap)
			rotateCameraTo(0);
		if (overlay != null)
		    overlay.invalidate();
		
		if (lastLocation == null) return;
		// For sources other than "0", a camera that is not at bearing 0 animates back to the
		// user's location with the right bearing, and guidelines are hidden during the move.
		if (googleMap != null && rotationSource != "0" && googleMap.getCameraPosition().bearing != 0) {
			CameraPosition p = new CameraPosition.Builder()
					.target(new LatLng(lastLocation.getLatitude(),lastLocation.getLongitude()))
					.bearing(rotateMap ? trueNorth : 0)
					.tilt(0)
					.zoom(Math.round(googleMap.getCameraPosition().zoom))
					.build();
			guidelinesHidden = true;
			googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(p), 500, cameraCallback);
		}

		// Now set the maptype
		int index = Integer.parseInt(prefs.getString("map_type", "1"));
		switch (index) {
		case 0:
			mapType = GoogleMap.MAP_TYPE_NORMAL;
			break;
		case 1:
			mapType = GoogleMap.MAP_TYPE_SATELLITE;
			break;
		case 2:
			mapType = GoogleMap.MAP_TYPE_HYBRID;
			break;
		case 3:
			mapType = GoogleMap.MAP_TYPE_TERRAIN;
			break;
		default:
			break;
		}
		if (googleMap != null)
			googleMap.setMapType(mapType);		
	}

	// Returns the next queued broadcast intent, or null if none is queued
	protected Intent pollPendingIntent() {
		// Returns null when the queue is empty, which ends onResume's replay loop.
		if (pendingIntents.size() > 0) {
		    QueuedIntent qi = pendingIntents.poll();
		    return qi.getIntent();
		}
		return null;
	}

	/** The users preference for guideline color
	 * 
	 * @return The Android color for the labelled format
	 */
	private int guidelineColor() {
		// The default "3" gives green, 0 follows the label colour, and any unlisted value gives
		// white.
		switch (Integer.valueOf(prefs.getString("guideline_color","3"))) {
		case 0:
			return labelPaint.getColor();
		case 1:
			return MapConstants.ORANGE;
		case 2:
			return Color.BLACK;
		case 3:
			return Color.GREEN;
		case 4:
			return MapConstants.LIGHT_ORANGE;
		case 5:
			return Color.RED;
		default:
			return Color.WHITE;
		}
	}
	
}
