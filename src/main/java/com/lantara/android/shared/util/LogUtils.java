/*
 * Builds a log tag from a class's simple name, cut to the 23 characters older Android releases
 * allow.
 */
package com.lantara.android.shared.util;

public class LogUtils
{
    private static final int MAX_TAG_LENGTH = 23;

    public static String makeLogTag(Class cls)
    {
        String tag = cls.getSimpleName();
        return tag.length() > MAX_TAG_LENGTH ? tag.substring(0, MAX_TAG_LENGTH) : tag;
    }
}
