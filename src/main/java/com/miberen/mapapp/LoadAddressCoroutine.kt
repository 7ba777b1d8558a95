/*
 * Names a waypoint through a reverse geocoding lookup of its location, then applies settings
 * through the repository.
 */
package com.miberen.mapapp

import app.geo.HttpClient
import app.geo.Logger
import app.geocode.NominatimGeocoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import model.Waypoint
import org.json.JSONException
import org.json.JSONObject
import waypoints.WaypointRepository

suspend fun loadAddressCoroutine(
    waypoint: Waypoint,
    activity: BaseMapActivity,
    repository: WaypointRepository
) {
    // The HTTP fetch and the parsing run on the IO dispatcher, and applySettings runs afterwards
    // in the caller's context.
    withContext(Dispatchers.IO) {
        val geocoder = NominatimGeocoder(activity)
        val url = geocoder.getReverseUrl(waypoint.location.latitude, waypoint.location.longitude)
        try {
            val jsonData = HttpClient().fetchText(url).content
            // With no response nothing changes; otherwise a road that is found becomes the name,
            // and the suburb replaces the description.
            jsonData?.also {
                val rootObject = JSONObject(jsonData)
                val road = geocoder.getRoad(rootObject)
                val city = geocoder.getSuburb(rootObject)

                road?.also { waypoint.name = it }
                waypoint.description = city
            }

        } catch (e: JSONException) {
            // Only JSON parse errors are caught, so other exceptions leave this function.
            Logger.logException(e)
        }

        // fall back to a generated name when no address was found
        if (waypoint.name.isBlank()) {
            waypoint.name = repository.createFallbackName("")
        }
    }

    applySettings(repository, activity, waypoint)
}
