package com.lantara.creditcardinput.validation;

/**
 * Interface definition for a callback to be invoked when an error occurs
 */
public interface OnErrorListener {

    /**
     * Callback invoked when an error occurs
     */
    void onError();

}
