/*
 * Listener with two methods, one called on start and one on stop.
 */
package com.miberen.mapapp;

public interface LifecycleListener {

    void onStarted();

    void onStopped();
}
