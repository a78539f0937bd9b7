// Stand-in for Stripe's Clock: the current time, as a Calendar.
package com.stripe.android.time;

import java.util.Calendar;

public class Clock {
    public static Calendar getCalendarInstance() {
        return Calendar.getInstance();
    }
}
