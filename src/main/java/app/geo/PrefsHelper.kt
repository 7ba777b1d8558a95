package app.geo

import android.content.SharedPreferences

/**
 * Lists of ids kept in one preference, as comma separated text ("3,17,42").
 */
object PrefsHelper {

    @JvmStatic
    fun putLongList(editor: SharedPreferences.Editor, key: String, ids: List<Long>) {
        editor.putString(key, ids.joinToString(","))
    }

    /** The ids stored under [key]; empty when there are none. Parts that are no number are skipped. */
    @JvmStatic
    fun readIdList(prefs: SharedPreferences, key: String): List<Long> =
        prefs.getString(key, null)?.split(',')?.mapNotNull { it.trim().toLongOrNull() } ?: emptyList()
}
