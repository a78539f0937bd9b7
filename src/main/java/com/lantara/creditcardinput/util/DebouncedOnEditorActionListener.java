/*
 * Runs a subclass's doOnEditorAction only while the static flag DebounceState.ready is set, and
 * returns false for calls that arrive at other times.
 */
package com.lantara.creditcardinput.util;

import android.view.KeyEvent;
import android.widget.TextView;

/**
 * A simple implementation of {@link android.widget.TextView.OnEditorActionListener} which prevents rapid
 * clicks of the editor button
 */
public abstract class DebouncedOnEditorActionListener implements TextView.OnEditorActionListener {

    @Override public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
        boolean result = false;
        
        if (DebounceState.ready) {
            // Clearing the flag first and posting resetAction to the view's message queue drops
            // repeat actions that arrive before that posted action runs.
            DebounceState.ready = false;
            textView.post(DebounceState.resetAction);
            result = doOnEditorAction(textView, actionId, keyEvent);
        }

        return result;
    }

    public abstract boolean doOnEditorAction(TextView textView, int actionId, KeyEvent keyEvent);
}
