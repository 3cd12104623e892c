/*
 * Holds a route as parseRoute builds it; the given list is kept, not copied, so changes to it show
 * through getPoints.
 */
package com.welmeto.sigtrax.directions;

import com.google.android.gms.maps.model.LatLng;

import java.util.List;

/**
 * A route read from the directions service: its points in order, and the leg's distance and
 * duration as the service words them.
 */
public class DirectionsRoute {
	/**
	 * Each step's start in order, then the last step's end; empty when the answer had no steps.
	 */
	private final List<LatLng> points;
	private final String distance;
	private final String duration;

	public DirectionsRoute(List<LatLng> points, String distance, String duration) {
		this.points = points;
		this.distance = distance;
		this.duration = duration;
	}

	public List<LatLng> getPoints() {
		return points;
	}

	public String getDistance() {
		return distance;
	}

	public String getDuration() {
		return duration;
	}
}
