package com.miberen.mapapp;

/**
 * Generic callback for results.
 *
 **/
public interface ResultCallback {
    /**
     * Callback for getting the result.
     */
    void onResult(Object result);
}
