package com.lantara.creditcardinput.util;

/**
 * Shared gate of the debounced editor action listeners: one action is accepted, then the gate
 * stays shut until resetAction runs from the message queue.
 */
public class DebounceState {

    public static boolean ready = true;

    public static final Runnable resetAction = new Runnable() {
        @Override public void run() {
            ready = true;
        }
    };
}
