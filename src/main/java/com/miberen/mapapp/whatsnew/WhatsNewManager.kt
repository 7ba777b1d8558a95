package com.miberen.mapapp.whatsnew

import android.content.Context
import app.geo.Logger
import org.json.JSONArray

/**
 * The app's messages: read from assets/whatsnew.json, read state kept in the preferences file
 * "whatsnew" (the start times of the messages read).
 */
class WhatsNewManager private constructor(private val ctx: Context) {

    private val prefs get() = ctx.getSharedPreferences("whatsnew", Context.MODE_PRIVATE)

    private fun readIds(): Set<String> = prefs.getStringSet("read", emptySet())!!

    fun loadMessages(): ArrayList<Message> {
        val read = readIds()
        val list = ArrayList<Message>()
        try {
            val json = JSONArray(ctx.assets.open("whatsnew.json").bufferedReader().use { it.readText() })
            for (i in 0 until json.length()) {
                val msg = Message.getParser().fromJson(json.getJSONObject(i))
                msg.isUnread = msg.startTime.toString() !in read
                list.add(msg)
            }
        } catch (e: Exception) {
            Logger.logError(e)
        }
        return list
    }

    /** The number of unread messages. */
    fun countMessages(): Int = loadMessages().count { it.isUnread }

    /** There is no message server: the new messages are the unread ones of the app's own list. */
    fun sync(): Int = countMessages()

    fun markAllRead() {
        prefs.edit().putStringSet("read", loadMessages().map { it.startTime.toString() }.toSet()).apply()
    }

    companion object {
        fun getInstance(ctx: Context) = WhatsNewManager(ctx.applicationContext)
    }
}
