package com.miberen.mapapp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

/**
 * Handle the result of an activity started for a result.
 */
public interface ActivityResultHandler {

    String getRequestKey();

    /**
     * Codes are as Android delivers them to an activity; data may be null.
     */
    void onActivityResult(Activity ctx, int requestCode, int resultCode, Intent data);

    interface MapShareCallback {
        void onRenderConfigChanged(Context ctx, String configNameSuggestion);
        void onShareResult(String targetId);
    }
}
