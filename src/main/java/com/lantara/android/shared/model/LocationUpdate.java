/*
 * Plain data holder, with public mutable fields, for one location update result and its
 * coordinates.
 */
package com.lantara.android.shared.model;

import java.util.List;

public class LocationUpdate
{
    public String message;
    public long timeStamp;
    public String statusCode;
    public boolean success;
    public List<Float> coordinates;
}
