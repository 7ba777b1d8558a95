/*
 * Holds one announcement with a start time, an end time, a localized title and body, and a list of
 * actions. Companion.fromJson builds it from JSON, localizing each text to the device language
 * through LocalizedText and scaling the end time from seconds to milliseconds. The parcel carries
 * the times, title, body and actions. enabled and unread are left out of it and come back as true.
 * The single Companion instance is reachable through the static field or through getParser.
 */
package com.miberen.mapapp.whatsnew;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Data-object for a single message.
 */
public final class Message implements Parcelable {

    public static final Companion Companion = new Companion();

    /** The same instance for Kotlin callers, where Message.Companion names the nested class. */
    public static Companion getParser() {
        return Companion;
    }

    private final long startTime, endTime;
    private String title, body;
    /**
     * Empty rather than null, so callers can iterate it when the JSON has no actions.
     */
    private Action[] actions = new Action[0];
    private boolean enabled = true;
    /** Set by WhatsNewManager from the read state it keeps; not in the parcel. */
    private boolean unread = true;

    public Message(long startTime, long endTime) {
        this.startTime = startTime;
        this.endTime = endTime;
    }

    /**
     * Reads in the order writeToParcel writes; enabled and unread keep their field defaults of
     * true.
     */
    public Message(Parcel parcel) {
        startTime = parcel.readLong();
        endTime = parcel.readLong();
        title = parcel.readString();
        body = parcel.readString();
        actions = parcel.createTypedArray(Action.Companion.getCREATOR());
    }

    public final long getStartTime() {
        return startTime;
    }

    public final long getEndTime() {
        return endTime;
    }

    public final String getTitle() {
        return title;
    }

    public final String getBody() {
        return body;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public final boolean isEnabled() {
        return enabled;
    }

    public final void setEnabled(boolean b) {
        enabled = b;
    }

    public final boolean isUnread() {
        return unread;
    }

    public final void setUnread(boolean b) {
        unread = b;
    }

    /** When the message was published: its start time (milliseconds). */
    public final long getTimestamp() {
        return startTime;
    }

    public final Action[] getActions() {
        return actions;
    }

    public final String getDateText() {
        // endTime is in milliseconds once fromJson has converted it from seconds.
        return LocalizedText.Companion.formatDate(endTime);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(startTime);
        dest.writeLong(endTime);
        dest.writeString(title);
        dest.writeString(body);
        // Read back in the constructor with Action's CREATOR, after the two longs and two strings.
        dest.writeTypedArray(actions, 0);
    }

    public static final Parcelable.Creator<Message> CREATOR = new Creator<Message>() {
        @Override
        public Message createFromParcel(Parcel in) {
            return new Message(in);
        }

        @Override
        public Message[] newArray(int size) {
            return new Message[size];
        }
    };

    public static final class Companion {

        /**
         * Private, so the static Companion field holds the only instance.
         */
        private Companion() {

        }

        public final Message fromJsonString(String jsonString) throws JSONException {
            // Parsing happens first, so malformed text throws JSONException before any field is
            // read.
            return fromJson(new JSONObject(jsonString));
        }

        public final Message fromJson(JSONObject jsonMsg) throws JSONException {
            // Language code of the default locale, such as "en"; the same code localizes the
            // title, the body and every action label.
            final String lang = Locale.getDefault().getLanguage();
            // Taken as stored, with no scaling, unlike the end time.
            long startTime = jsonMsg.getLong(MessageJsonKeys.Companion.getStartTimeKey());
            // the end time is given in seconds
            long endTime = jsonMsg.getLong(MessageJsonKeys.Companion.getEndTimeKey()) * 1000L;
            // endTime is already in milliseconds here; for example, 90 in the JSON becomes 90000.
            Message message = new Message(startTime, endTime);

            // Title and body are required: getJSONObject throws JSONException when the key is
            // absent.
            JSONObject t = jsonMsg.getJSONObject(MessageJsonKeys.Companion.getTitleKey());
            message.title = LocalizedText.Companion.localize(lang, t);

            t = jsonMsg.getJSONObject(MessageJsonKeys.Companion.getBodyKey());
            message.body = LocalizedText.Companion.localize(lang, t);
            // Actions are optional; a missing key or an empty array leaves the default empty
            // array.
            if (jsonMsg.has(MessageJsonKeys.Companion.getActionsKey())) {
                JSONArray ja = jsonMsg.getJSONArray(MessageJsonKeys.Companion.getActionsKey());
                if (ja != null && ja.length() > 0) {
                    int len = ja.length();
                    message.actions = new Action[len];
                    for (int i = 0; i < len; i++) {
                        // Each action needs labels, type and target; a missing key throws, and the
                        // whole message fails to parse.
                        JSONObject jsonAction = ja.getJSONObject(i);
                        JSONObject jsonLabels = jsonAction.getJSONObject(MessageJsonKeys.Companion.getLabelsKey());
                        String localized = LocalizedText.Companion.localize(lang, jsonLabels);
                        String type = jsonAction.getString(MessageJsonKeys.Companion.getTypeKey());
                        String target = jsonAction.getString(MessageJsonKeys.Companion.getTargetKey());
                        // A null localization becomes "", so an action label is never null.
                        message.actions[i] = new Action(type, target, localized != null ? localized : "");
                    }
                }
            }
            return message;
        }

    }
}
