/*
 * ViewModel that holds the state of one capture: a File, a Uri, a Waypoint and a pending flag,
 * each set separately. clear() resets all four together.
 */
package com.miberen.mapapp;

import model.Waypoint;

import android.net.Uri;

import androidx.lifecycle.ViewModel;

import java.io.File;

public final class CaptureViewModel extends ViewModel {

    private File file;
    private Uri uri;
    private Waypoint photo;

    public final void setPending(boolean value) {
        this.pending = value;
    }

    private boolean pending;

    public final void setUri(Uri value) {
        this.uri = value;
    }

    public final File getFile() {
        return file;
    }

    public final Waypoint getPhoto() {
        return photo;
    }

    public final void setFile(File value) {
        this.file = value;
    }

    public final void setPhoto(Waypoint value) {
        this.photo = value;
    }

    /**
     * Resets file, uri and photo to null and pending to false, which are the same values a new
     * instance starts with.
     */
    public final void clear() {
        this.file = null;
        this.uri = null;
        this.photo = null;
        this.pending = false;
    }
}
