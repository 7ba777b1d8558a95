/*
 * Callback with a single method that receives one JSONObject.
 */
package com.miberen.mapapp;

import org.json.JSONObject;

public interface JsonCallback {

    void onJson(JSONObject json);
}
