/*
 * Shared constants for intent and bundle extra keys, ride type codes, date and time keys, and
 * activity request codes, so the sending and receiving sides use the same strings and numbers.
 */
package com.lantara.android.shared.util;

public class BundleUtils
{
    /**
     * Keys with the package prefix and the bare keys below share one namespace; a new key must not
     * reuse an existing value.
     */
    public static final String EXTRA_RIDE           = "com.lantara.android.extra.RIDE";
    public static final String EXTRA_RIDE_ID        = "com.lantara.android.extra.RIDE_ID";
    public static final String EXTRA_CURRENT_LOC    = "com.lantara.android.extra.CURRENT_LOC";
    public static final String EXTRA_USER           = "com.lantara.android.extra.USER";
    public static final String EXTRA_USER_ID        = "com.lantara.android.extra.USER_ID";
    public static final String EXTRA_MESSAGE        = "com.lantara.android.extra.MESSAGE";
    public static final String EXTRA_TITLE          = "com.lantara.android.extra.TITLE";
    public static final String EXTRA_HIDE           = "com.lantara.android.extra.HIDE";
    public static final String EXTRA_PRICE          = "com.lantara.android.extra.PRICE";
    public static final String EXTRA_SURCHARGE_TYPE = "com.lantara.android.extra.SURCHARGE_TYPE";
    public static final String EXTRA_DRIVE_SESSION  = "com.lantara.android.extra.DRIVE_SESSION";
    public static final String EXTRA_RIDE_TYPE      = "com.lantara.android.extra.RIDE_TYPE";
    public static final String EXTRA_PAYMENT_STATUS = "com.lantara.android.extra.PAYMENT_STATUS";
    /**
     * Unlike the keys above, these carry no package prefix.
     */
    public static final String EXTRA_SELECTED_VEHICLE = "EXTRA_SELECTED_VEHICLE";
    public static final String EXTRA_SELECTED_COMPANY = "EXTRA_SELECTED_COMPANY";
    public static final String EXTRA_PLACE          = "EXTRA_PLACE";
    public static final String EXTRA_QUOTE          = "EXTRA_QUOTE";

    public static final String EXTRA_DIALOG_ID      = "EXTRA_DIALOG_ID";
    public static final String EXTRA_ISDRIVER       = "EXTRA_ISDRIVER";
    public static final String EXTRA_CANCELABLE     = "EXTRA_CANCELABLE";

    public static final String TIME                 = "TIME";
    public static final String DATE                 = "DATE";

    /**
     * The ride type codes run from 0 to 2, and receivers must compare against these exact values.
     */
    public static final int RIDETYPE_ACTIVE         = 0;
    public static final int RIDETYPE_ASSIGNED       = 1;
    public static final int RIDETYPE_AVAILABLE      = 2;

    /**
     * These request codes tell the two results apart in onActivityResult; support-library
     * activities require request codes below 65536, and both of these are well under that limit.
     */
    public static final int REQUEST_IMAGE_CAPTURE   = 2000;
    public static final int REQUEST_GALLERY         = 2001;

    public static final String EXTRA_ITEMS          = "EXTRA_ITEMS";
}
