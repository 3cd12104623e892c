/*
 * Stand-in for the Google Maps Android SDK's MapView (the SDK is not served by any registry): a
 * FrameLayout that holds one GoogleMap, hands it out through getMapAsync and turns taps on it
 * into the map's clicks. It draws no tiles.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {
    private final GoogleMap map;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private float downX;
    private float downY;

    public MapView(Context context, GoogleMapOptions options) {
        super(context);
        map = new GoogleMap(this, options != null ? options.getCamera() : null);
    }

    /**
     * Does nothing here; the SDK's MapView needs these lifecycle calls forwarded before it shows
     * the map.
     */
    public void onCreate(Bundle savedInstanceState) {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
        handler.removeCallbacksAndMessages(null);
    }

    /** Delivers the map on the main thread, after the caller returns, as the SDK does. */
    public void getMapAsync(final OnMapReadyCallback callback) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(map);
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = event.getX();
            downY = event.getY();
        } else if (event.getActionMasked() == MotionEvent.ACTION_UP
                && Math.abs(event.getX() - downX) <= slop && Math.abs(event.getY() - downY) <= slop) {
            map.onTap((int) event.getX(), (int) event.getY());
        }
        // Every touch is consumed, but only taps act: drags and pinches move no camera, unlike the
        // SDK's gestures.
        return true;
    }
}
