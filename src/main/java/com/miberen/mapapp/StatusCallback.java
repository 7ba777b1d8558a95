package com.miberen.mapapp;

public abstract class StatusCallback {

    /**
     * The process is complete.
     */
    public abstract void onComplete();

    /**
     * Callback for messages.
     *
     * @param msg The message.
     */
    public void onMessage(String msg) {
    }

    /**
     * Callback for enabled states.
     *
     * @param enabled The enabled state.
     */
    public void onEnabledChanged(boolean enabled) {
    }
}
