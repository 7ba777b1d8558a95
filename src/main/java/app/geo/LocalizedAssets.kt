package app.geo

import android.content.res.AssetManager
import org.apache.commons.lang3.StringUtils
import java.util.Locale

/**
 * Common functionality regarding localized assets.
 */
object LocalizedAssets {

    /**
     * Tries to open the asset file. Returns the [Boolean] result.
     *
     * @param aMan the [AssetManager] to use
     * @param assetName the name of the asset
     * @return `true` if the asset exists
     */
    fun assetExists(aMan: AssetManager, assetName: String): Boolean {
        // The stream is closed straight away. Any exception, not only a missing file, yields
        // false.
        return try {
            aMan.open(assetName).use { is_ ->
                true
            }
        } catch (e: Exception) {
            // if opening an asset throws an exception, then the asset does not exist
            false
        }
    }

    /**
     * Returns a localized version of the base name and appends the suffix.
     *
     * @param baseName the base name of the asset
     * @param suffix the suffix to append, if any
     */
    fun localizedName(baseName: String, suffix: String): String {
        // Only the language code is used, with no country part.
        val deviceLang = Locale.getDefault().language

        // Example: "help", language "de" and suffix ".html" give "help_de.html". A blank suffix is
        // left out.
        val sb = StringBuilder(baseName + '_'.toString() + deviceLang)
        if (!StringUtils.isBlank(suffix)) {
            sb.append(suffix)
        }
        return sb.toString()
    }
}
