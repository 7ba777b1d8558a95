/*
 * Loads a raw JSON resource that maps tag keys to arrays of values into a singleton built from a
 * Context. It then offers case-insensitive prefix lookup across all values.
 */
package app.search

import android.content.Context
import app.geo.Logger
import com.miberen.mapapp.SingletonHolder
import org.json.JSONObject
import java.util.Locale
import com.miberen.mapapp.R

/**
 * Holds the tag values read from a raw JSON resource, grouped by tag key.
 */
class TagDictionary private constructor(context: Context) {

    /**
     * The private constructor is reachable only through this holder.
     */
    companion object : SingletonHolder<TagDictionary, Context>(::TagDictionary) {
        /**
         * This is recomputed on each read and is true only when the default locale language is
         * "en" or "de".
         */
        val isLanguageSupported: Boolean
            get() {
                val langs = arrayOf("en", "de")
                return langs.asList().contains(Locale.getDefault().language)
            }
    }

    val entries: Map<String, List<String>>

    init {
        // Any failure, such as a missing resource, bad JSON or a non-string array element, leaves
        // entries empty. In that case findMatches returns nothing.
        entries = try {
            val istr = context.resources.openRawResource(R.raw.osm_tag_values)
            val jsonStr = istr.bufferedReader(Charsets.UTF_8).use {
                it.readText()
            }

            val k = JSONObject(jsonStr)
            val result = HashMap<String, List<String>>()
            k.keys().forEach { key ->
                val tmp = mutableListOf<String>()
                k.getJSONArray(key).apply {
                    for (i in 0 until this.length()) tmp.add(this.getString(i))
                }
                result[key] = tmp
            }

            // toMap exposes a read-only Map instead of the mutable HashMap.
            result.toMap()
        } catch (e: Exception) {
            Logger.error(e)
            HashMap<String, List<String>>()
        }

    }

    /**
     * Find all matches for 'term'
     */
    fun findMatches(t: String): List<String> {
        val result = mutableListOf<String>()

        val sTrimmed = t.trim()
        // Terms shorter than 3 characters after trimming give an empty list; for example, " ca "
        // trims to "ca".
        if (sTrimmed.length < 3) return result

        // Matches follow the map's key order, and the same value under two keys is added twice.
        entries.forEach { e ->
            e.value.forEach { v ->
                if (v.startsWith(sTrimmed, true)) result.add(v)
            }
        }
        return result
    }
}
