/*
 * A Place subtype whose equals accepts only OsmPlace instances, and whose hashCode is Place's plus
 * one.
 */
package app.search

import app.geocode.Place

/**
 * Extended [Place]
 */
class OsmPlace(
        provider: String,
        title: String, lat: Double, lon: Double, type: String? = null) : Place(provider, title, lat, lon, type) {

    override fun equals(other: Any?): Boolean =
            if (other == null || other !is OsmPlace) false else super.equals(other)

    override fun hashCode(): Int = super.hashCode() + 1
}
