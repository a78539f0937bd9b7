/*
 * Declares an empty model type with no fields, so it carries no data.
 */
package com.lantara.android.sdk.model;

public class Adjustment {
}
