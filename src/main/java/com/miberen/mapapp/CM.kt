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

    /**
     * A map tag key or value as a label, e.g. "opening_hours" gives "Opening hours" and
     * "addr:street" gives "Addr street".
     */
    @JvmStatic
    fun translate(tag: String): String =
        tag.replace('_', ' ').replace(':', ' ').trim().replaceFirstChar { it.titlecase(Locale.getDefault()) }
}
