/*
 * Extends MapView so touch events can be read before they are passed on, reporting two-finger
 * rotation, panning and pointer changes to optional listeners. dispatchTouchEvent stores the first
 * and second pointer ids on down events and turns their positions into screen points with
 * toScreenPoint. On moves it settles the gesture once: fingers moving in opposite directions
 * (isSwipe) lock it into rotation, and an angle change under 0.1 degrees locks it into a state
 * that never rotates. Up, pointer-up and cancel reset that state. Every event reaches the
 * underlying MapView except moves taken by a rotation listener.
 */
package com.welmeto.sigtrax.classes;

import android.content.Context;
import android.graphics.Point;
import android.graphics.PointF;
import android.view.MotionEvent;

import com.google.android.gms.maps.GoogleMapOptions;

public class RotatableMapView extends com.google.android.gms.maps.MapView {
	private int pointerId1 = -1;
	private int pointerId2 = -1;
	private PointF startPointA = new PointF();
	private PointF startPointB = new PointF();
	private PointF lastPointA;
	private PointF lastPointB;
	private int[] lastCoords = new int[] { 0, 0, 0, 0 };
	/**
	 * 0 means undecided, 1 means rotating and 2 means settled without rotation; only the reset
	 * cases return it to 0.
	 */
	private int gestureState = 0;

	private boolean panning;

	private PanListener panListener;
	private RotationListener rotationListener;
	private TouchListener touchListener;

	public RotatableMapView(Context context, GoogleMapOptions options) {
		super(context, options);
	}

	/**
	 * Signed angle in degrees between line b→a and line b2→a2, wrapped into [-180, 180] and
	 * negated. For a = (1,0), b = (0,0) and a2 = (0,1), b2 = (0,0), the raw value 0 − 90 = −90
	 * becomes 90.
	 */
	private float angleDelta(PointF a, PointF b, PointF a2, PointF b2) {
		float alpha = (float) Math.toDegrees((float) Math.atan2(a.y - b.y, a.x - b.x) - (float) Math.atan2(a2.y - b2.y, a2.x - b2.x)) % 360;
		float wrapped = alpha < -180.0f ? alpha + 360.0f : alpha;
		alpha = wrapped > 180.0f ? wrapped - 360.0f : wrapped;
		alpha = -alpha;
		return alpha;
	}

	/**
	 * Compares each pointer's movement with lastCoords and stores the new positions. When both
	 * pointers move mostly horizontally, opposite x signs (each at least 1 pixel) count; otherwise
	 * opposite y signs do. For example, pointer 1 moving (+3, 0) and pointer 2 moving (−2, 1)
	 * gives true.
	 */
	private boolean isSwipe(MotionEvent ev) {
		int point1XDelta = (int) (ev.getX(0) - lastCoords[0]);
		int point1YDelta = (int) (ev.getY(0) - lastCoords[1]);
		int point2XDelta = (int) (ev.getX(1) - lastCoords[2]);
		int point2YDelta = (int) (ev.getY(1) - lastCoords[3]);

		lastCoords[0] = (int) ev.getX(0);
		lastCoords[1] = (int) ev.getY(0);
		lastCoords[2] = (int) ev.getX(1);
		lastCoords[3] = (int) ev.getY(1);

		if (Math.abs(point1XDelta) > Math.abs(point1YDelta) && Math.abs(point2XDelta) > Math.abs(point2YDelta)) {
			// Check whether the two fingers move in opposite directions
			if (point1XDelta >= 1 && point2XDelta <= -1) {
				return true;
			} else if (point1XDelta <= -1 && point2XDelta >= 1) {
				return true;
			}
		} else {
			if (point1YDelta >= 1 && point2YDelta <= -1) {
				return true;
			} else if (point1YDelta <= -1 && point2YDelta >= 1) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Rotates the pointer's view position about the view origin by the view's own rotation, then
	 * adds the view's screen offset.
	 */
	void toScreenPoint(MotionEvent ev, int pointerId, PointF p) {
		int[] mapLocation = { 0, 0 };
		getLocationOnScreen(mapLocation);

		float screenX = ev.getX(pointerId);
		float screenY = ev.getY(pointerId);

		double theta = Math.toDegrees(Math.atan2(screenY, screenX)) + getRotation();
		double length = PointF.length(screenX, screenY);
		float x = (float) (Math.cos(Math.toRadians(theta)) * length) + mapLocation[0];
		float y = (float) (length * Math.sin(Math.toRadians(theta))) + mapLocation[1];
		p.set(x, y);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				pointerId1 = ev.getPointerId(ev.getActionIndex());
				lastCoords[0] = (int) ev.getX(0);
				lastCoords[1] = (int) ev.getY(0);
				break;
			case MotionEvent.ACTION_POINTER_DOWN:
				pointerId2 = ev.getPointerId(ev.getActionIndex());

				// startPointB gets the first pointer and startPointA the second; lastPointA and
				// lastPointB are crossed over so that lastPointA follows pointer 1, as a does on
				// moves.
				toScreenPoint(ev, pointerId1, startPointB);
				toScreenPoint(ev, pointerId2, startPointA);
				lastPointA = startPointB;
				lastPointB = startPointA;

				lastCoords[0] = (int) ev.getX(0);
				lastCoords[1] = (int) ev.getY(0);
				lastCoords[2] = (int) ev.getX(1);
				lastCoords[3] = (int) ev.getY(1);

				if (touchListener != null) touchListener.onTouch(ev);
				break;
			case MotionEvent.ACTION_MOVE:
				if (pointerId1 != -1 && pointerId2 != -1) {
					PointF b = new PointF();
					PointF a = new PointF();

					toScreenPoint(ev, pointerId1, a);
					toScreenPoint(ev, pointerId2, b);
					// Both arguments are passed second pointer first, matching the stored start
					// points, so the angle is that of the line from pointer 1 to pointer 2.
					float delta = Math.abs(angleDelta(lastPointB, lastPointA, b, a));

					lastPointA = a;
					lastPointB = b;

					// Classification happens only while undecided, so a gesture keeps its first
					// state until reset.
					if (gestureState == 0) {
						if (isSwipe(ev)) {
							gestureState = 1;
						} else if (delta < 0.1f) {
							gestureState = 2;
						}
					}

					if (gestureState == 1) {
						if (rotationListener != null) {
							// Rotation is measured from where the fingers first landed, not from
							// the previous move, and the event is consumed without reaching the
							// MapView.
							rotationListener.onRotate(angleDelta(startPointA, startPointB, b, a));
							return true;
						}
					}
				}

				// The first move after a reset only starts a pan; later moves report it. Both use
				// view coordinates of pointer index 0.
				if (!panning) {
					panning = true;

					if (panListener != null) panListener.onPanStart(new Point((int) ev.getX(), (int) ev.getY()));
					break;
				} else {
					if (panListener != null) panListener.onPanMove(new Point((int) ev.getX(), (int) ev.getY()));
				}

				break;
			case MotionEvent.ACTION_UP:
				pointerId1 = -1;
				lastCoords = new int[] { 0, 0, 0, 0 };
				gestureState = 0;
				if (panning) {
					panning = false;
					if (panListener != null) {
						// The end of a pan is reported in raw screen coordinates, unlike its start
						// and moves.
						panListener.onPanEnd(new Point((int) ev.getRawX(), (int) ev.getRawY()));
					}
				}
				break;
			case MotionEvent.ACTION_POINTER_UP:
				pointerId2 = -1;
				lastCoords = new int[] { 0, 0, 0, 0 };
				gestureState = 0;
				if (touchListener != null) touchListener.onTouch(ev);
				break;
			case MotionEvent.ACTION_CANCEL:
				pointerId1 = -1;
				pointerId2 = -1;
				lastCoords = new int[] { 0, 0, 0, 0 };
				gestureState = 0;
				if (touchListener != null) touchListener.onTouch(ev);
				break;
		}

		super.dispatchTouchEvent(ev);

		return true;
	}

	public void setPanChangeListener(PanListener listener) {
		// Resetting panning makes the next move report onPanStart to the new listener.
		this.panListener = listener;
		this.panning = false;
	}

	public void setRotationListener(RotationListener listener) {
		this.rotationListener = listener;
	}

	public void setTouchListener(TouchListener listener) {
		this.touchListener = listener;
	}

	public interface RotationListener {
		void onRotate(float delta);
	}

	public interface PanListener {
		void onPanStart(Point point);
		void onPanMove(Point point);
		void onPanEnd(Point point);
	}

	public interface TouchListener {
		void onTouch(MotionEvent ev);
	}
}
