package app.featureinfo

import android.app.Application
import android.location.Location
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import app.geo.DistanceUnits
import com.miberen.mapapp.CoordFormatProvider
import com.miberen.mapapp.R
import model.LocationUpdate
import model.Waypoint
import java.util.Locale

/**
 * What the location info sheet (FeatureInfoFragment) shows of the device's current location: the
 * texts of its rows and the waypoint its Add/Edit buttons and coordinate dialog use. The sheet feeds
 * it the location it opens with and every update of the tracking service.
 */
class FeatureInfoViewModel(app: Application) : AndroidViewModel(app) {

    private var waypoint: Waypoint? = null

    /** Latitude and longitude in decimal degrees. */
    private val labelValue = MutableLiveData<CharSequence>()

    /** Altitude of the fix, null when the fix has none. */
    private val secondaryValue = MutableLiveData<CharSequence?>()

    /** Accuracy of the fix, null when the fix has none (the sheet then shows a placeholder). */
    private val fallbackValue = MutableLiveData<CharSequence?>()

    /** Heading, null when neither the compass nor the fix gives one. */
    private val orientationText = MutableLiveData<CharSequence?>()

    /** Title line: the name the waypoint is saved under. */
    private val primaryText = MutableLiveData<CharSequence>(app.getString(R.string.my_location))

    /** Hint while there is no fix yet; empty once there is a location to save. */
    private val actionText = MutableLiveData<CharSequence>(app.getString(R.string.msg_waiting_for_fix))

    /** Coordinates in the format chosen in the settings. */
    private val secondaryText = MutableLiveData<CharSequence>()

    fun getWaypoint(): Waypoint? = waypoint

    fun getLabelValue(): LiveData<CharSequence> = labelValue

    fun getSecondaryValue(): LiveData<CharSequence?> = secondaryValue

    fun getFallbackValue(): LiveData<CharSequence?> = fallbackValue

    fun getOrientationText(): LiveData<CharSequence?> = orientationText

    fun getPrimaryText(): LiveData<CharSequence> = primaryText

    fun getActionText(): LiveData<CharSequence> = actionText

    fun getSecondaryText(): LiveData<CharSequence> = secondaryText

    /** A tracking update: the location and the heading that goes with it. */
    fun updateLocation(location: Location, update: LocationUpdate) {
        updateFromLocation(location)
        orientationText.value = formatHeading(update.heading())
    }

    /** A location without a separate heading (the last known one); its own bearing, if any, is used. */
    fun updateFromLocation(location: Location) {
        val ctx = getApplication<Application>()
        val name = ctx.getString(R.string.my_location)
        waypoint = if (location.hasAltitude()) {
            Waypoint(name, location.latitude, location.longitude, location.altitude, location.time)
        } else {
            Waypoint(name, location.latitude, location.longitude, location.time)
        }

        labelValue.value = String.format(Locale.US, "%.6f, %.6f", location.latitude, location.longitude)
        secondaryValue.value = if (location.hasAltitude()) DistanceUnits.formatAltitude(location.altitude).format(ctx) else null
        fallbackValue.value = if (location.hasAccuracy()) DistanceUnits.formatAccuracy(location.accuracy, null).format(ctx) else null
        orientationText.value = if (location.hasBearing()) formatHeading(location.bearing) else null
        primaryText.value = name
        actionText.value = ""
        secondaryText.value = CoordFormatProvider.createFromDefaultPrefs(ctx).formatLocationWithType(ctx, location)
    }

    private fun formatHeading(degrees: Float): CharSequence {
        val ctx = getApplication<Application>()
        return "${ctx.getString(R.string.labelHeading)}: ${DistanceUnits.bearingValue(degrees, null).format(ctx)}"
    }
}
