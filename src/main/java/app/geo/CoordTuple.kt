package app.geo

/** A UTM position: zone number, latitude band letter, easting and northing in metres. */
class CoordTuple {
    var zoneNumber = 0
    var bandLetter = 'N'
    var easting = 0.0
    var northing = 0.0

    fun zone() = zoneNumber.toString()

    fun band() = bandLetter.toString()

    fun easting() = easting

    fun northing() = northing

    fun isNorthern() = bandLetter >= 'N'

    fun copyFrom(other: CoordTuple): CoordTuple {
        zoneNumber = other.zoneNumber
        bandLetter = other.bandLetter
        easting = other.easting
        northing = other.northing
        return this
    }

    /** Zone and band, e.g. "33U". */
    fun zoneString() = zone() + band()

    /** The zone number under its other name. */
    var longZone: Int
        get() = zoneNumber
        set(value) {
            zoneNumber = value
        }

    /** The band letter under its other name. */
    var latZone: String?
        get() = band()
        set(value) {
            if (!value.isNullOrEmpty()) bandLetter = value[0]
        }

    val x: Double get() = easting
    val y: Double get() = northing
}
