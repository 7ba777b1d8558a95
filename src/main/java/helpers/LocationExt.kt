package helpers

import android.location.Location
import model.GeoPoint

/** The position of this fix as a GeoPoint, with its altitude when it has one. */
fun Location.toGeoPoint(): GeoPoint = GeoPoint.fromLocation(this)
