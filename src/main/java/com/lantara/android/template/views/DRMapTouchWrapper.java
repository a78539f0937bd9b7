/*
 * Wraps a Google map in a frame layout and intercepts its touches so that pinch and double-tap
 * zoom come from this view's own detectors, not from the map's built-in zoom gestures. For every
 * intercepted event, and only while the view is enabled and a map has been set, it first turns off
 * all map gestures and feeds the event to both detectors. It then turns the map's gestures back
 * on, minus zoom, but only for a single-finger touch that began with ACTION_DOWN and has not since
 * become a pinch. The scale listener clears that flag when a pinch starts and moves the camera
 * directly, while a double tap animates one zoom level in. Until setMap is called, touches pass
 * through and nothing zooms.
 */
package com.lantara.android.template.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.FrameLayout;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;

public class DRMapTouchWrapper  extends FrameLayout {
    private GoogleMap map;

    /**
     * Set on a single-finger ACTION_DOWN and cleared when a pinch begins; while true,
     * single-finger touches get the map's non-zoom gestures back.
     */
    private boolean gestureActive = false;
    private boolean scaleHandled = false;

    private GestureDetector gestureDetector;
    private ScaleGestureDetector scaleDetector;

    public DRMapTouchWrapper(Context context) {
        super(context);
        initDetectors();
    }

    public DRMapTouchWrapper(Context context, AttributeSet attrs) {
        super(context, attrs);
        initDetectors();
    }

    public DRMapTouchWrapper(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initDetectors();
    }

    private void initDetectors() {
        gestureDetector = new GestureDetector(getContext(), new DoubleTapListener());
        scaleDetector = new ScaleGestureDetector(getContext(), new ScaleListener());
    }

    public void setMap(GoogleMap map) {
        this.map = map;
    }

    /**
     * Does nothing without a map; double tap animates, while pinch steps jump so each scale update
     * lands at once.
     */
    private void zoomCamera(float zoom, boolean animate) {
        if (map != null) {
            CameraUpdate update = CameraUpdateFactory.zoomTo(zoom);
            if (animate)
                map.animateCamera(update);
            else
                map.moveCamera(update);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (isEnabled() && map != null) {
            // Turned off first so that during a pinch, or with more than one finger down, the map
            // handles no gestures of its own.
            map.getUiSettings().setAllGesturesEnabled(false);

            gestureDetector.onTouchEvent(ev);
            scaleDetector.onTouchEvent(ev);

            if (!scaleDetector.isInProgress() && ev.getPointerCount() == 1) {
                if (ev.getAction() == MotionEvent.ACTION_DOWN) {
                    gestureActive = true;
                    scaleHandled = false;
                }


                if (gestureActive) {
                    map.getUiSettings().setAllGesturesEnabled(true);
                    // Zoom stays off so only the detectors above change the zoom level, even for
                    // one finger.
                    map.getUiSettings().setZoomGesturesEnabled(false);
                }
            }
        }

        // Returns the parent's result, so events still reach the map; this view only toggles the
        // map's gesture settings.
        return super.onInterceptTouchEvent(ev);
    }

    class DoubleTapListener extends GestureDetector.SimpleOnGestureListener {
        private DoubleTapListener() {}

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            if (map == null)
                return false;

            float zoom = map.getCameraPosition().zoom;
            zoomCamera(zoom + 1, true);
            return true;
        }
    }

    class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        private ScaleListener() {}

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            boolean zoomed = false;
            if (map != null) {
                // The zoom change is twice the natural log of the scale factor: a factor of 1.1
                // gives about +0.19 levels, 0.9 about -0.21, and 1 gives no change.
                float zoom = (float) (map.getCameraPosition().zoom + 2 * Math.log(detector.getScaleFactor()));
                zoomCamera(zoom, false);
                zoomed = true;
            }
            return zoomed;
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            // Clearing the flag keeps map gestures off for the rest of this touch sequence, even
            // once only one finger remains.
            gestureActive = false;
            return super.onScaleBegin(detector);
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            super.onScaleEnd(detector);
        }
    }
}
