// Stand-in for Google Maps' UiSettings (Google Play services maps): the map's gesture and button switches, in memory.
package com.google.android.gms.maps;

public final class UiSettings {
    private boolean scroll = true, zoom = true, rotate = true, tilt = true, myLocationButton = true;

    public void setScrollGesturesEnabled(boolean enabled) { scroll = enabled; }

    public void setZoomGesturesEnabled(boolean enabled) { zoom = enabled; }

    public void setAllGesturesEnabled(boolean enabled) { scroll = zoom = rotate = tilt = enabled; }

    public void setMyLocationButtonEnabled(boolean enabled) { myLocationButton = enabled; }

    public boolean isScrollGesturesEnabled() { return scroll; }

    public boolean isZoomGesturesEnabled() { return zoom; }

    public boolean isMyLocationButtonEnabled() { return myLocationButton; }
}
