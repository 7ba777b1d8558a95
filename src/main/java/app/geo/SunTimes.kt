/*
 * Estimates today's local sunrise and sunset for a fixed position using closed-form sine
 * approximations. The constructor computes both as fractional hours in the device's default time
 * zone. The format methods turn those hours into HH:mm strings through Dates that are built once
 * and then cached. The day of year and zone offset are read from the clock at construction, so an
 * instance keeps the day it was created on.
 */
package app.geo

import android.location.Location
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.TimeZone
import kotlin.math.PI
import kotlin.math.acos
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.sin

/**
 * Computes sunrise and sunset, knowing latitude and longitude.
 *
 * @param latitude location latitude, for which to compute sunrise/sunset.
 * @param longitude longitude location, for which to compute.
 */
class SunTimes(
  private val latitude: Double, private val longitude: Double
) {
  private var latitudeRad = 0.0
  private var sunriseHours = 0.0
  private var sunsetHours = 0.0
  private val timeFormat = SimpleDateFormat("HH:mm")

  private var sunriseCache: Date? = null
  private var sunsetCache: Date? = null

  constructor(loc: Location): this(loc.latitude, loc.longitude)

  init {
    computeTimes()
  }

  private fun computeTimes() {
    val cal = Calendar.getInstance()
    // The offset in ms is divided by 3,600,000 into fractional hours, e.g. 7,200,000 gives
    // 2.
    val timeZoneHours = TimeZone.getDefault().getOffset(cal.time.time) / (1000.0 * 60 * 60)
    val dayOfYear = cal.get(Calendar.DAY_OF_YEAR).toDouble()
    this.latitudeRad = this.latitude * (PI / 180)
    this.sunriseHours = this.sunriseHour(dayOfYear)
    this.sunsetHours = this.sunsetHour(dayOfYear)
    // Shifts the noon-centred solar hours to zone time: each 15 degrees of longitude east
    // subtracts one hour, and the zone offset is added. For example, longitude 15 with offset 2
    // adds 1 hour.
    this.sunriseHours = this.sunriseHours - this.longitude / 15.0 + timeZoneHours
    this.sunsetHours = this.sunsetHours - this.longitude / 15.0 + timeZoneHours
  }

  private fun computeSunriseDate(): Date {
    // Built on the first call only, and later calls return the same Date.
    if(this.sunriseCache == null) {
      val cal = Calendar.getInstance()
      var csec = this.sunriseHours
      val chrs = floor(csec)
      cal.set(Calendar.HOUR_OF_DAY, chrs.toInt())
      // Turns the fractional part into minutes, e.g. 6.75 % 6 = 0.75 gives 45.
      csec = (csec % chrs) * 60
      cal.set(Calendar.MINUTE, csec.toInt())
      this.sunriseCache = cal.time
    }
    return this.sunriseCache!!
  }

  private fun computeSunsetDate(): Date {
    if(this.sunsetCache == null) {
      val cal = Calendar.getInstance()
      var csec = this.sunsetHours
      val chrs = floor(csec)
      cal.set(Calendar.HOUR_OF_DAY, chrs.toInt())
      csec = (csec % chrs) * 60
      cal.set(Calendar.MINUTE, csec.toInt())
      this.sunsetCache = cal.time
    }
    return this.sunsetCache!!
  }

  private fun declination(dayOfYear: Double): Double {
    return 0.409526325277017 * sin(0.0169060504029192 * (dayOfYear - 80.0856919827619))
  }

  private fun timeCorrection(dayOfYear: Double): Double {
    return -0.170869921174742 * sin(0.0336997028793971 * dayOfYear + 0.465419984181394) -
           0.129890681040717 * sin(0.0178674832556871 * dayOfYear - 0.167936777524864)
  }

  /**
   * Half the daylight span in hours. acos yields radians in 0..PI, and 12/PI turns PI into 12
   * hours. If the cosine ratio falls outside -1..1, as in polar day or night, acos returns NaN.
   */
  private fun hourAngle(declinationRad: Double): Double {
    val elevation = -0.01454441043328608
    val elevationSin = sin(elevation)
    val declinationCos = cos(declinationRad)
    val declinationSin = sin(declinationRad)
    val latitudeCos = cos(this.latitudeRad)
    val latitudeSin = sin(this.latitudeRad)
    val hourAngleCos = ((elevationSin - latitudeSin * declinationSin) / (latitudeCos * declinationCos))
    return 12.0 * acos(hourAngleCos) / PI
  }

  private fun sunriseHour(dayOfYear: Double): Double {
    // Sunrise and sunset lie symmetrically, one hour angle either side of 12 minus the time
    // correction.
    return 12.0 - this.hourAngle(this.declination(dayOfYear)) - this.timeCorrection(dayOfYear)
  }

  private fun sunsetHour(dayOfYear: Double): Double {
    return 12 + this.hourAngle(this.declination(dayOfYear)) - this.timeCorrection(dayOfYear)
  }

  fun formatSunset(): String {
    return this.timeFormat.format(this.computeSunsetDate())
  }

  fun formatSunrise(): String {
    return this.timeFormat.format(this.computeSunriseDate())
  }

  companion object
}
