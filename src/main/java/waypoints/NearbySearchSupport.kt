package waypoints

import android.content.Context
import app.geo.NetworkUtils
import app.search.TagDictionary
import com.miberen.mapapp.SingletonHolder

/**
 * Whether "search nearby" can be offered: its place types (the tag dictionary) exist in the
 * device language and the search server can be reached.
 */
class NearbySearchSupport private constructor(@Suppress("UNUSED_PARAMETER") ctx: Context) {

    companion object : SingletonHolder<NearbySearchSupport, Context>(::NearbySearchSupport)

    fun isAvailable(ctx: Context): Boolean = TagDictionary.isLanguageSupported && NetworkUtils.isNetworkAvailable(ctx)
}
