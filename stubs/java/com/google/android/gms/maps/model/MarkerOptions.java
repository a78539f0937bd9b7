// Stand-in for Google Maps' MarkerOptions (Google Play services maps): what a new marker looks like.
package com.google.android.gms.maps.model;

public final class MarkerOptions {
    private LatLng position;
    /**
     * The title, icon, anchor and flat values are stored but have no getters, so no marker uses
     * them; Google Maps' MarkerOptions exposes each of them and draws them.
     */
    private String title;
    private BitmapDescriptor icon;
    private float anchorU = 0.5f, anchorV = 1f, rotation;
    private boolean flat;

    public MarkerOptions position(LatLng position) { this.position = position; return this; }

    public MarkerOptions title(String title) { this.title = title; return this; }

    public MarkerOptions icon(BitmapDescriptor icon) { this.icon = icon; return this; }

    public MarkerOptions anchor(float u, float v) { anchorU = u; anchorV = v; return this; }

    public MarkerOptions rotation(float rotation) { this.rotation = rotation; return this; }

    public MarkerOptions flat(boolean flat) { this.flat = flat; return this; }

    public LatLng getPosition() { return position; }

    public float getRotation() { return rotation; }
}
