/*
 * Declares an empty type in the temp model package, with no fields or methods.
 */
package com.lantara.android.sdk.model.temp;

public class DriveSessionNoCarCompany {
}
