/*
 * Keeps trip ratings in a static in-memory map, so they last only as long as the process.
 */
package com.lantara.android.template.utils;

import java.util.HashMap;

public class RatingUtils {

    private static HashMap<String, Integer> ratings = new HashMap<>();

    public static int getRating(String trip) {
        // -1 marks a trip with no stored rating; setting the same trip again replaces its rating.
        int rating = -1;
        if (ratings.containsKey(trip)) {
            rating = ratings.get(trip);
        }
        return rating;
    }

    public static void setRating(String trip, int rating) {
        ratings.put(trip, rating);
    }
}
