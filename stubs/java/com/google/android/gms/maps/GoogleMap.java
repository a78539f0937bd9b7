// Stand-in for Google Maps' GoogleMap (Google Play services maps): no rendering; keeps the camera, markers, padding
// and UI settings in memory, and calls the camera-idle listener on the main thread after each camera move.
package com.google.android.gms.maps;

import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {
    public static final int MAP_TYPE_NORMAL = 1;

    View view;
    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<>();
    private final int[] padding = new int[4];
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2f);
    private int mapType = MAP_TYPE_NORMAL;
    private boolean myLocationEnabled;
    private OnCameraIdleListener cameraIdleListener;

    GoogleMap() {
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public final void setMapType(int type) { mapType = type; }

    public final int getMapType() { return mapType; }

    public final CameraPosition getCameraPosition() { return camera; }

    public final void setMyLocationEnabled(boolean enabled) { myLocationEnabled = enabled; }

    public final boolean isMyLocationEnabled() { return myLocationEnabled; }

    public final UiSettings getUiSettings() { return uiSettings; }

    public final void setOnCameraIdleListener(OnCameraIdleListener listener) { cameraIdleListener = listener; }

    public final void setPadding(int left, int top, int right, int bottom) {
        padding[0] = left;
        padding[1] = top;
        padding[2] = right;
        padding[3] = bottom;
    }

    /**
     * The camera jumps at once, exactly as in moveCamera, and the idle listener is called once
     * afterwards; in Google Maps animateCamera moves the camera gradually over time.
     */
    public final void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public final void moveCamera(CameraUpdate update) {
        LatLng target = update.bounds != null ? update.bounds.getCenter() : update.target != null ? update.target : camera.target;
        float zoom = update.bounds != null ? zoomToFit(update.bounds, update.padding) : update.zoom != null ? update.zoom : camera.zoom;
        camera = new CameraPosition(target, Math.max(2f, Math.min(21f, zoom)));
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (cameraIdleListener != null) {
                    cameraIdleListener.onCameraIdle();
                }
            }
        });
    }

    public final Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, markers);
        markers.add(marker);
        return marker;
    }

    // Web Mercator: the world is 256dp wide at zoom 0 and doubles with each zoom level.
    private float zoomToFit(LatLngBounds bounds, int boundsPadding) {
        // When the map's view has no size yet, this stub falls back to the screen's size; Google
        // Maps throws IllegalStateException for a bounds update made before the map has been laid
        // out.
        boolean laidOut = view != null && view.getWidth() > 0;
        DisplayMetrics metrics = (view != null ? view.getResources() : Resources.getSystem()).getDisplayMetrics();
        float width = (laidOut ? view.getWidth() : metrics.widthPixels) - padding[0] - padding[2] - 2 * boundsPadding;
        float height = (laidOut ? view.getHeight() : metrics.heightPixels) - padding[1] - padding[3] - 2 * boundsPadding;
        double lngFraction = (bounds.northeast.longitude - bounds.southwest.longitude) / 360;
        double latFraction = (mercatorY(bounds.northeast.latitude) - mercatorY(bounds.southwest.latitude)) / (2 * Math.PI);
        double worldDp = Math.min(Math.max(width, 1) / lngFraction, Math.max(height, 1) / latFraction) / metrics.density;
        return (float) (Math.log(worldDp / 256) / Math.log(2));
    }

    private static double mercatorY(double latitude) {
        double sin = Math.sin(Math.toRadians(latitude));
        return 0.5 * Math.log((1 + sin) / (1 - sin));
    }
}
