/*
 * Shows a route between two points on a Google map, with buttons for map type, traffic and a
 * directions screen. onCreate reads the four coordinate strings from the fragment arguments.
 * onCreateView places the map view in the layout and requests the map. When onMapReady fires, it
 * centres the camera on the start, shows a progress dialog and starts RouteFetchTask, which parses
 * the route into the route field on a worker thread. onPostExecute then closes the dialog and
 * either draws the route and fits the camera to both endpoints or shows a failure message.
 */
package com.welmeto.sigtrax.ui;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.welmeto.sigtrax.R;
import com.welmeto.sigtrax.directions.DirectionsParser;
import com.welmeto.sigtrax.directions.DirectionsRoute;
import com.welmeto.sigtrax.util.AppUtils;
import com.welmeto.sigtrax.util.PermissionUtils;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class RouteMapFragment extends com.google.android.gms.maps.MapFragment implements com.google.android.gms.maps.OnMapReadyCallback {

	/**
	 * Host activity from onCreate, used for dialogs, toasts, drawables and intents.
	 */
	private Context context;
	/**
	 * Set in onMapReady. updateMapType and the result display both use it, so they need the map to
	 * be ready.
	 */
	private com.google.android.gms.maps.GoogleMap map;
	private TextView description;
	private RelativeLayout mapContainer;
	private ProgressDialog progressDialog = null;
	/**
	 * onCreate replaces these defaults with the argument values, which are null for a missing key.
	 * They must parse as doubles in onMapReady and showRouteResult.
	 */
	private String fromLat = "0";
	private String fromLon = "0";
	private String toLat = "0";
	private String toLon = "0";
	/**
	 * Toggled by the view and traffic buttons and combined in updateMapType.
	 */
	private boolean satelliteView = false;
	private boolean trafficEnabled = false;
	/**
	 * Set by RouteFetchTask on the worker thread and read on the UI thread; null until a parse
	 * succeeds.
	 */
	private DirectionsRoute route;

	private void updateMapType() {
		// Traffic matters only when satellite is on. Both on gives hybrid, satellite alone gives
		// satellite, and any state without satellite gives normal.
		if (satelliteView && trafficEnabled) {
			map.setMapType(GoogleMap.MAP_TYPE_HYBRID);
		} else if (satelliteView) {
			map.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
		} else {
			map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
		}
	}

	// draw the route as line segments between consecutive points
	private void drawRoute(DirectionsRoute route) {
		com.google.android.gms.maps.model.PolylineOptions mapPolyline;

		// N points give N-1 separate segments, and fewer than 2 points draw nothing.
		if (route.getPoints().size() > 0) {
			LatLng myLatLng;
			LatLng latLng = route.getPoints().get(0);
			for (int i = 1; i < route.getPoints().size(); i++) {
				myLatLng = route.getPoints().get(i);
				// Each segment is its own blue polyline, 3 px wide, drawn as a straight line
				// rather than a geodesic.
				mapPolyline = new com.google.android.gms.maps.model.PolylineOptions()
						.add(latLng).add(myLatLng).width(3.0F)
						.color(Color.BLUE).geodesic(false);
				map.addPolyline(mapPolyline);
				// The end of this segment becomes the start of the next.
				latLng = myLatLng;
			}
		}
	}

	@Override
	public void onMapReady(com.google.android.gms.maps.GoogleMap googleMap) {

		// Stored first, since onCreateView calls getMapAsync only while map is still null.
		this.map = googleMap;
		
		// check the fine location permission
		if (PermissionUtils.ensurePermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION))
			googleMap.setMyLocationEnabled(false);
		
		googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);

		// position the map camera over the starting point
		googleMap
				.moveCamera(com.google.android.gms.maps.CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder()
						.target(new LatLng(Double.parseDouble(fromLat), Double.parseDouble(fromLon)))
						.zoom(8.0F).bearing(0.0F).tilt(0.0F).build()));

		// enable/disable map controls or gestures
		com.google.android.gms.maps.UiSettings settings = googleMap.getUiSettings();
		settings.setMyLocationButtonEnabled(false);
		settings.setZoomControlsEnabled(true);
		settings.setZoomGesturesEnabled(true);
		settings.setTiltGesturesEnabled(true);
		settings.setScrollGesturesEnabled(true);
		settings.setRotateGesturesEnabled(true);
		settings.setCompassEnabled(false);

		// Shown here rather than in onCreateView, so the download starts only once the map exists
		// to draw on; showRouteResult closes it.
		progressDialog = ProgressDialog.show(context, "",
				getResources().getString(R.string.progress_loading), true);

		// build the URL for asynchronous route fetch
		String url = DirectionsParser.directionsUrl(fromLat, fromLon, toLat, toLon);

		// finally, start the route fetch thread
		new RouteFetchTask().execute(url);
		
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		context = this.getActivity();

		Bundle bundle = this.getArguments();

		fromLat = bundle.getString("from_lat");
		fromLon = bundle.getString("from_lon");
		toLat = bundle.getString("to_lat");
		toLon = bundle.getString("to_lon");
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.settings_menu, menu);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// The MapFragment's own view, which is moved into the container below.
		View mapView = super.onCreateView(inflater, container, savedInstanceState);

		// The map view is added at index 0 of the container, so the container's other children are
		// drawn over it.
		View rootView = inflater.inflate(R.layout.map_route,
				container, false);

		// Find the map container created in the XML layout
		mapContainer = (RelativeLayout) rootView
				.findViewById(R.id.map_container);
		// Add the map to the layout
		mapContainer.addView(mapView, 0);

		setHasOptionsMenu(true);

		AppUtils.setupActionBar(getActivity());

		description = (TextView) rootView.findViewById(R.id.description);
		
		Button b = (Button) rootView.findViewById(R.id.viewButton);
		b.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				satelliteView = !satelliteView;
				Button b = (Button) v;
				// The label names the mode the next press switches to.
				b.setText(satelliteView ? getString(R.string.street)
						: getString(R.string.satellite));
				updateMapType();
			}
		});

		b = (Button) rootView.findViewById(R.id.trafficButton);
		b.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				trafficEnabled = !trafficEnabled;
				Button b = (Button) v;

				// The pressed background marks traffic as on.
				b.setBackgroundDrawable(android.support.v4.content.ContextCompat.getDrawable(context,
						trafficEnabled ? R.drawable.segmented_control_button_pressed
						: R.drawable.segmented_control_button_default));
				
				updateMapType();
			}
		});

		b = (Button) rootView.findViewById(R.id.directionsButton);
		b.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				// bail if route fetch failed
				if (route == null) {
					// route is null while the fetch is still running or after it failed, so a
					// press in either case only reports failure.
					Toast.makeText(context,
							getString(R.string.route_failure),
							Toast.LENGTH_LONG).show();
					description.setText(getString(R.string.route_failure));
					description.setTextColor(Color.RED);
					return;
				}

				// Same keys that onCreate reads, so the next screen receives the same endpoints.
				Bundle bundle = new Bundle();
				bundle.putString("to_lat", toLat);
				bundle.putString("to_lon", toLon);
				bundle.putString("from_lat", fromLat);
				bundle.putString("from_lon", fromLon);

				Intent i = new Intent(context, MapDirectionsActivity.class);
				i.putExtras(bundle);

				startActivity(i);
			}
		});

		// setup the map
		if (this.map == null) {
			// Skipped once map has been set by onMapReady.
			getMapAsync(this);
		}

		return rootView;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			getActivity().finish();
			return true;
		case R.id.menu_info:
			Intent i = new Intent(getActivity(), UserGuideActivity.class);
			startActivity(i);
			return true;
		default:
			return false;
		}
	}

	/**
	 * downloadRoute returns the empty string on success, or two spaces plus the exception message.
	 */
	private class RouteFetchTask extends AsyncTask<String, Void, String> {
		protected String downloadRoute(String... urls) {
			HttpURLConnection connection = null;
			try {
				URL url = new URL(urls[0]);
				connection = (HttpURLConnection) url.openConnection();

				// DirectionsParser.parseRoute reads this stream into route. An exception before
				// the assignment leaves route as it was.
				InputStream in = new BufferedInputStream(connection
						.getInputStream());

				if (in == null)
					return "";

				// get the route from the returned XML data
				route = DirectionsParser.parseRoute(in);

			} catch (Exception e) {
				return "  " + e.getMessage();
			} finally {
				// Disconnect runs on every path out of the try.
				if (connection != null)
					connection.disconnect();
			}

			return "";
		}

		protected void showRouteResult(String result) {

			// Set to null after cancelling so the dialog is cancelled only once.
			if (progressDialog != null) {
				progressDialog.cancel();
				progressDialog = null;
			}

			// Reference comparison with the interned literal is true only for the success return.
			// An error result with route already non-null skips the whole block, so only the
			// dialog is closed.
			if (result == "" || route == null) {
				// A failed download, or an empty result that still leaves route null, is reported
				// as a route failure.
				if (route == null) {
					Toast.makeText(context,
							getString(R.string.route_failure),
							Toast.LENGTH_LONG).show();
					description.setText(getString(R.string.route_failure));
					description.setTextColor(Color.RED);
					return;
				}

				// A route without a distance or duration leaves the description unchanged and
				// draws nothing.
				if (route.getDistance() != null && route.getDuration() != null) {
					String summary = getString(R.string.approximately) + " " + route.getDistance() + " (" + route.getDuration() + ")";
					description.setText(summary);
					description.setTextColor(Color.BLACK);
					drawRoute(route);

					// fit the map camera to both endpoints
					double fromLatValue = Double.valueOf(fromLat);   
					double fromLonValue = Double.valueOf(fromLon);                     
					double toLatValue = Double.valueOf(toLat);  
					double toLonValue = Double.valueOf(toLon);  
					// Example: from (10, 20) and to (5, 30) give ne (10, 30) and sw (5, 20). Only
					// the two endpoints set the box, not the route points.
					LatLng ne = new LatLng(Math.max(fromLatValue, toLatValue),  
					                       Math.max(fromLonValue, toLonValue));
					LatLng sw = new LatLng(Math.min(fromLatValue, toLatValue),  
					                       Math.min(fromLonValue, toLonValue));  
					LatLngBounds bounds = new LatLngBounds(sw, ne);  
					// The container size is passed explicitly, with 50 px of padding on each side.
					map.moveCamera(com.google.android.gms.maps.CameraUpdateFactory.newLatLngBounds(bounds, mapContainer.getWidth(), mapContainer.getHeight(), 50));

				}
			}
		}

		@Override
		protected String doInBackground(String... urls) {
			return downloadRoute(urls);
		}

		// onPostExecute displays the result of doInBackground() while the screen is still shown
		@Override
		protected void onPostExecute(String result) {
			if (isAdded())
				showRouteResult(result);
		}
	}
}
