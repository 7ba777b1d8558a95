package location

import android.content.Context
import provider.LocationProvider

/**
 * Provides API to access location providers. Currently, we only have a single location provider.
 *
 */
open class LocationProviderFactory {

    private val typeIds = arrayOf("ALocationProviderALM")

    /**
     * Create a provider instance using the type ID.
     *
     * @param ctx                    the current context.
     * @param locationProviderTypeId The provider's type ID.
     * @return A location provider or null if the provider wasn't found.
     */
    open fun getProvider(ctx: Context, locationProviderTypeId: String): LocationProvider? {
        // Only this ID is known, and it must match AndroidLocationProvider.getId(). Every call
        // builds a new instance.
        return if (locationProviderTypeId == "ALocationProviderALM") AndroidLocationProvider(ctx) else null
    }
}
