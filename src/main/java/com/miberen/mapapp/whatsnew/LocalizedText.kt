package com.miberen.mapapp.whatsnew

import app.geo.DateFormatHelper
import org.json.JSONObject

/** Texts given per language code ({"en": "...", "de": "..."}) and the messages' dates. */
class LocalizedText private constructor() {
    companion object {
        /** The text for [lang], else the English one, else null. */
        fun localize(lang: String, texts: JSONObject): String? =
            texts.optString(lang, null) ?: texts.optString("en", null)

        fun formatDate(ms: Long): String = DateFormatHelper.formatDate(ms)
    }
}
