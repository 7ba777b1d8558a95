/*
 * ViewModel that holds a single enabled flag, which starts as true and lives as long as its
 * ViewModel owner.
 */
package com.miberen.mapapp;

import androidx.lifecycle.ViewModel;

public final class BooleanViewModel extends ViewModel {

    private boolean enabled = true;

    public final boolean isEnabled() {
        return enabled;
    }

    public final void setEnabled(boolean value) {
        this.enabled = value;
    }
}
