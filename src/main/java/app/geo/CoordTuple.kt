package app.geo

/** A UTM position: zone number, latitude band letter, easting and northing in metres. */
class CoordTuple {
    var zoneNumber = 0
    var bandLetter = 'N'
    var eastingValue = 0.0
    var northingValue = 0.0

    fun zone() = zoneNumber.toString()

    fun band() = bandLetter.toString()

    fun easting() = eastingValue

    fun northing() = northingValue

    fun isNorthern() = bandLetter >= 'N'
}
