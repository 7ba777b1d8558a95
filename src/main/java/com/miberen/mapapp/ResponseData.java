/*
 * Mutable result holder with a success flag, a cancelled flag, a message and a JSON payload.
 * Fields keep their Java defaults (false and null) until a setter changes them.
 */
package com.miberen.mapapp;

import org.json.JSONObject;

public final class ResponseData {
    private boolean success;
    private String message;
    private boolean cancelled;

    public final String getMessage() {
        return message;
    }

    public final void setMessage(String value) {
        this.message = value;
    }

    private JSONObject json;

    public final JSONObject getJson() {
        return json;
    }

    public final void setJson(JSONObject value) {
        this.json = value;
    }

    public final boolean isCancelled() {
        return cancelled;
    }

    public final void setCancelled(boolean value) {
        this.cancelled = value;
    }

    public final void setSuccess(boolean value) {
        this.success = value;
    }

    public final boolean isSuccess() {
        return success;
    }
}
