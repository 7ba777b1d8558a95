package com.miberen.mapapp

import java.util.Locale

/**
 * Short labels of location providers.
 */
object CM {

    /**
     * The label shown for a location provider name, e.g. "gps" gives "GPS"; empty when there is
     * no provider.
     */
    @JvmStatic
    fun getProviderLabel(provider: String?): String = provider?.uppercase(Locale.ROOT) ?: ""
}
