// Stand-in for Google Places' AutocompletePrediction: one suggested place for typed text.
package com.google.android.gms.location.places;

import android.text.style.CharacterStyle;

public class AutocompletePrediction {
    private final Place place;

    AutocompletePrediction(Place place) {
        this.place = place;
    }

    public String getPlaceId() {
        return place.getId();
    }

    /**
     * matchStyle is ignored in this stub; Google Places applies it to the matched parts of the
     * text.
     */
    public CharSequence getFullText(CharacterStyle matchStyle) {
        String name = place.getName().toString(), address = place.getAddress().toString();
        return address.startsWith(name) ? address : name + ", " + address;
    }
}
