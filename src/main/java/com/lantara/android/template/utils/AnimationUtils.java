package com.lantara.android.template.utils;

import android.animation.ObjectAnimator;
import android.animation.TypeEvaluator;
import android.animation.ValueAnimator;
import android.location.Location;
import android.util.Property;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

public class AnimationUtils {

    /**
     * The duration of the animation for turning the car.
     *
     * @see #rotateAndTranslateMarker
     */
    private static final long ANIM_ROTATE_MS = 1500;

    /**
     * Rotate a marker to the appropriate bearing, then translate to the new location.
     */
    public static void rotateAndTranslateMarker(final Marker marker, final LatLng latLng, float rotation) {
        // Get the previous Lat/Lng coordinates.
        LatLng prevLatLng = marker.getPosition();

        // Create a new location using the previous Marker position and rotation.
        Location start = toLocation(prevLatLng, marker.getRotation());

        // Create a new location using the destination and rotation values.
        Location finish = toLocation(latLng, rotation);

        // Get the bearing between the starting and destination locations.
        float bearing = start.bearingTo(finish);

        // Interface to listen to any rotation ended.
        final AnimationEndListener animationEndListener = new AnimationEndListener() {
            @Override
            public void onAnimationEnd() {
                // We've concluded the Rotation animation, now we translate the marker
                // to the Location that was passed in.
                animatePosition(marker, latLng);
            }
        };
        animateRotation(marker, bearing, animationEndListener);
    }

    interface AnimationEndListener {
        void onAnimationEnd();
    }

    /**
     * Generate a {@link Location} object from a {@link LatLng} object and a bearing.
     */
    private static Location toLocation(LatLng latLng, float bearing) {
        Location location = new Location("");
        location.setLatitude(latLng.latitude);
        location.setLongitude(latLng.longitude);
        location.setBearing(bearing);
        return location;
    }

    /**
     * Rotation animation.
     */
    private static void animateRotation(Marker marker, float rotation, final AnimationEndListener listener) {
        TypeEvaluator<Float> typeEvaluator = new TypeEvaluator<Float>() {
            @Override
            public Float evaluate(float fraction, Float startValue, Float endValue) {
                return interpolateAngle(fraction, startValue, endValue);
            }
        };
        Property<Marker, Float> floatProperty = Property.of(Marker.class, Float.class, "rotation");
        ObjectAnimator animator = ObjectAnimator.ofObject(marker, floatProperty, typeEvaluator, rotation);
        animator.setDuration(ANIM_ROTATE_MS);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                if (valueAnimator.getAnimatedFraction() >= 1.0f) {
                    // The animated fraction reaching one marks the end of the animation.
                    listener.onAnimationEnd();
                }
            }
        });
        animator.start();
    }

    /**
     * Take a rotation in degrees and interpolate it linearly along the shorter direction,
     * keeping the result in the range [0, 360).
     */
    private static float interpolateAngle(float fraction, float a, float b) {
        float delta = (b - a + 360) % 360;
        if (delta > 180) {
            delta -= 360;
        }
        return (delta * fraction + a + 360) % 360;
    }

    /**
     * Animate the position of the marker.
     */
    private static void animatePosition(Marker marker, LatLng finish) {
        TypeEvaluator<LatLng> latLngTypeEvaluator = new TypeEvaluator<LatLng>() {
            @Override
            public LatLng evaluate(float fraction, LatLng startValue, LatLng endValue) {
                return interpolate(fraction, startValue, endValue);
            }

            public LatLng interpolate(float fraction, LatLng a, LatLng b) {
                double lat = (b.latitude - a.latitude) * fraction + a.latitude;
                double lng = (b.longitude - a.longitude) * fraction + a.longitude;
                return new LatLng(lat, lng);
            }
        };
        Property<Marker, LatLng> latLngProperty = Property.of(Marker.class, LatLng.class, "position");
        ObjectAnimator animator = ObjectAnimator.ofObject(marker, latLngProperty, latLngTypeEvaluator, finish);
        animator.setDuration(3000);
        animator.start();
    }
}
