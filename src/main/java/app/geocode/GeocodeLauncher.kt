/*
 * Runs a reverse geocoder off the main thread and hands its text to a callback. launch does the
 * lookup on the IO dispatcher, then calls cb on the main dispatcher with the address or null. Each
 * call starts its own scope, not tied to any lifecycle.
 */
package app.geocode

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

object GeocodeLauncher {

    private fun launch(
        geocoder: CoordinateFormatter,
        lat: Double,
        lon: Double,
        cb: (address: String?) -> Unit
    ) {
        CoroutineScope(Dispatchers.Main).launch {
            val result = withContext(Dispatchers.IO) {
                geocoder.reverseGeocode(lat, lon)
            }
            cb(result)
        }
    }

    fun reverseGeocodeWithNominatim(ctx: Context, lat: Double, lon: Double, cb: (address: String?) -> Unit) {
        launch(NominatimGeocoder(ctx), lat, lon, cb)
    }

    fun reverseGeocodeWithPhoton(ctx: Context, lat: Double, lon: Double, cb: (address: String?) -> Unit) {
        launch(PhotonReverseGeocoder(), lat, lon, cb)
    }
}
