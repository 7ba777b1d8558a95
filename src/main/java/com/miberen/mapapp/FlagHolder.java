package com.miberen.mapapp;

/**
 * Holder for a single boolean flag.
 *
 **/
final public class FlagHolder {

    private boolean enabled;

    public final boolean isEnabled() {
        return enabled;
    }

    public final void setEnabled(boolean value) {
        this.enabled = value;
    }
}
