package com.miberen.mapapp.whatsnew

/** The keys of a message in the messages' JSON (assets/whatsnew.json). */
class MessageJsonKeys private constructor() {
    companion object {
        /** Start time in milliseconds. */
        val startTimeKey = "start"
        /** End time in seconds. */
        val endTimeKey = "end"
        val titleKey = "title"
        val bodyKey = "body"
        val actionsKey = "actions"
        val labelsKey = "labels"
        val typeKey = "type"
        val targetKey = "target"
    }
}
