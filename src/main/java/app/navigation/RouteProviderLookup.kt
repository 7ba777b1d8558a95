package app.navigation

import android.content.Context
import androidx.preference.PreferenceManager
import com.miberen.mapapp.MapAppSpecificsLoader
import routing.RouteProvider

object RouteProviderLookup {

    /**
     * Returns the first provider whose id matches, or null when none matches or no list is
     * available.
     */
    fun findProvider(ctx: Context, id: String): RouteProvider? {
        MapAppSpecificsLoader.getInstance(ctx.applicationContext).getRouteProviders()?.also { list ->
            for (rp in list) if (rp.getId() == id) return rp
        }
        return null
    }

    /**
     * Returns null when no providers are available. Otherwise it returns the saved provider,
     * falling back to the first one.
     */
    fun getDefaultProvider(ctx: Context): RouteProvider? {
        MapAppSpecificsLoader.getInstance(ctx.applicationContext).getRouteProviders()?.also { list ->
            if (list.isEmpty()) return null

            // Load the saved default route provider.
            val routePrefId = PreferenceManager.getDefaultSharedPreferences(ctx).getString("routeprovider_id", null)
            if (routePrefId == null) {
                // No default route provider, so use the first one.
                return list.first()
            }

            // Search for the provider with the saved id.
            list.forEach { rp ->
                if (rp.getId() == routePrefId) return rp
            }

            // Not found, so use the first one.
            return list.first()
        }
        return null
    }
}
