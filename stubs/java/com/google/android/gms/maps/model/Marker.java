// Stand-in for Google Maps' Marker (Google Play services maps): a marker on the in-memory map. Position and rotation
// have getters and setters, so android.util.Property.of can animate them.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {
    private final List<Marker> map;
    private LatLng position;
    private float rotation;

    public Marker(MarkerOptions options, List<Marker> map) {
        this.map = map;
        this.position = options.getPosition();
        this.rotation = options.getRotation();
    }

    public void remove() {
        map.remove(this);
    }

    public LatLng getPosition() { return position; }

    public void setPosition(LatLng position) { this.position = position; }

    public float getRotation() { return rotation; }

    public void setRotation(float rotation) { this.rotation = rotation; }
}
