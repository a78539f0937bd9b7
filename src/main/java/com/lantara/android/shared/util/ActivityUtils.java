/*
 * Holds process-wide static state: a counter of open activities and a flag for being in chat. The
 * counter has no lower bound, so unmatched decrements make it negative.
 */
package com.lantara.android.shared.util;

public class ActivityUtils
{
    private static int openActivities = 0;
    private static boolean inChat = false;

    public static void incrementOpenActivities()
    {
        openActivities++;
    }

    public static void decrementOpenActivities()
    {
        openActivities--;
    }

    public static int getOpenActivities()
    {
        return openActivities;
    }

    public static void setInChat(boolean value)
    {
        inChat = value;
    }

    public static boolean isInChat()
    {
        return inChat;
    }
}
