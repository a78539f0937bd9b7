/*
 * Unchecked exception that DRLyftSDK.getInstance throws when initialize has not run first.
 */
package com.lantara.android.template.lyft;

public class LyftSDKNotInitializedException extends RuntimeException {

    public LyftSDKNotInitializedException(String msg) {
        super(msg);
    }
}
