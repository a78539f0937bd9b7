/*
 * Callback interface with one method that hands over a ride duration as text.
 */
package com.lantara.android.template.listeners;

public interface IGetRideDirectionsListener {
    void GetRideDirectionsComplete(String duration);
}
