/*
 * Parses TCX activity data through SAX events into a WaypointCollection. The factory creates a new
 * TcxSaxHandler on every createHandler call, so parse state never carries over from one handler to
 * the next. The handler records which element it is inside with boolean flags and collects the
 * text of Id, Time, coordinate, altitude and Name elements into a buffer. It turns that text into
 * values when each element closes. A closing Trackpoint may add a point, a closing Lap ends a
 * segment, and a closing Activity finishes the track together with its validity flags.
 */
package app.io

import app.geo.Logger
import app.geo.TimeFormatter
import org.xml.sax.Attributes
import org.xml.sax.SAXException
import org.xml.sax.helpers.DefaultHandler
import java.text.ParseException
import java.util.Date

class TcxHandlerFactory(
    /**
     * Whether Time values are parsed
     */
    private val parseTime: Boolean = false,
    private val strictPoints: Boolean = false

) : HandlerFactory() {

    /**
     * Creates a handler which parses TCX files
     */
    override fun createHandler(dCol: WaypointCollection, options: ParseOptions?): TcxSaxHandler {
        return TcxSaxHandler(dCol, options, parseTime, strictPoints)
    }

    /**
     * SAX handler parsing TCX files
     */
    class TcxSaxHandler internal constructor(
        private val dCol: WaypointCollection,
        private val options: ParseOptions?,
        private val parseTime: Boolean,
        private val checkFlag: Boolean
    ) : DefaultHandler() {
        /**
         * Nesting flags are set in startElement and cleared in endElement; characters uses the
         * text-element flags to decide whether to buffer.
         */
        private var inActivities: Boolean = false
        private var inActivity: Boolean = false
        private var inTrack: Boolean = false
        private var inLap: Boolean = false
        private var inId: Boolean = false
        private var inTrackpoint: Boolean = false
        private var inName: Boolean = false
        private var inTime: Boolean = false
        private var inPosition: Boolean = false
        private var inLatitude: Boolean = false
        private var inLongitude: Boolean = false
        private var inAltitude: Boolean = false
        /**
         * Set when an Id element closes and passed to finishTrack at the end of the Activity.
         */
        private var activityId: String? = null
        /**
         * Updated only when an Activity carries a Sport attribute, so an Activity without one
         * keeps the previous Activity's sport.
         */
        private var sport: String? = null
        /**
         * latitude, longitude, time and altitude hold the current Trackpoint's values until that
         * Trackpoint closes.
         */
        private var latitude: Double = 0.toDouble()
        private var longitude: Double = 0.toDouble()
        private var time: Date? = null
        private var altitude: Double = 0.toDouble()
        /**
         * Both are cleared at every Trackpoint end; hasPosition is set as soon as a Position
         * element opens, before any coordinate is read.
         */
        private var hasAltitude: Boolean = false
        private var hasPosition: Boolean = false
        /**
         * Both start true, are cleared only by problems inside the current Activity, and are reset
         * when that Activity closes.
         */
        private var trackValid: Boolean = true
        private var pointValid: Boolean = true
        /**
         * Null until the first text element starts; each such start replaces it with an empty
         * builder.
         */
        private var textBuffer: StringBuilder? = null

        private fun resetBuffer() {
            textBuffer = StringBuilder()
        }

        /**
         * SAX may split one text node across several calls, so chunks are appended rather than
         * assigned.
         */
        override fun characters(ch: CharArray, start: Int, length: Int) {
            if (inId || inTime || inLatitude || inLongitude || inAltitude || inName)
                textBuffer!!.append(ch, start, length)
        }

        @Throws(SAXException::class)
        override fun endElement(uri: String, localName: String, qName: String) {
            super.endElement(uri, localName, qName)
            when (localName) {
                "Activities" -> {
                    inActivities = false
                }
                "Activity" -> {
                    // pointValid and trackValid are reset once the Activity is passed on, so one bad
                    // point marks only its own Activity.
                    dCol.finishTrack(activityId, sport, pointValid, trackValid, false, false)
                    pointValid = true
                    trackValid = true
                    inActivity = false
                }
                "Lap" -> {
                    // endSegment is called once for each closing Lap.
                    dCol.endSegment()
                    inLap = false
                }
                "Id" -> {
                    activityId = textBuffer!!.toString()
                    inId = false
                }
                "Track" -> {
                    inTrack = false
                }
                "Trackpoint" -> {
                    // A point is added only if a Position element was seen; a Trackpoint without
                    // one is dropped, but its time and altitude still affect the validity flags.
                    if (hasPosition)
                        dCol.addTrackPoint(latitude, longitude, hasAltitude, altitude, time, false, 0.0, false, 0.0)
                    // When times are parsed, a Trackpoint without a parsed Time marks the points
                    // of its Activity as invalid.
                    if (parseTime && time == null)
                        pointValid = false

                    // Clearing time here keeps one point's time from carrying over to the next
                    // point.
                    time = null
                    // A single Trackpoint without a parsed altitude marks the whole track as
                    // invalid.
                    if (!hasAltitude)
                        trackValid = false
                    hasAltitude = false
                    hasPosition = false
                    inTrackpoint = false
                }
                "Time" -> {
                    if (parseTime) {
                        try {
                            // If parsing fails, time stays null, so the Trackpoint end flags the
                            // point as well.
                            time = TimeFormatter.parse(textBuffer!!.toString())
                        } catch (Ex: ParseException) {
                            Logger.logError(Ex)
                            pointValid = false

                        }
                    }
                    inTime = false
                }
                "Position" -> {
                    inPosition = false
                }
                "LatitudeDegrees" -> {
                    // A NumberFormatException from malformed text is not caught here and
                    // propagates out of endElement.
                    latitude = java.lang.Double.parseDouble(textBuffer!!.toString())
                    inLatitude = false
                }
                "LongitudeDegrees" -> {
                    longitude = java.lang.Double.parseDouble(textBuffer!!.toString())
                    inLongitude = false
                }
                "AltitudeMeters" -> {
                    try {
                        // A malformed altitude leaves hasAltitude false and marks the track
                        // invalid instead of stopping the parse.
                        altitude = java.lang.Double.parseDouble(textBuffer!!.toString())
                        hasAltitude = true
                    } catch (Ex: NumberFormatException) {
                        Logger.logError(Ex)
                        trackValid = false
                    }
                    inAltitude = false
                }
                "Name" -> inName = false
            }
        }

        @Throws(SAXException::class)
        override fun startElement(
            uri: String,
            localName: String,
            name: String,
            attributes: Attributes
        ) {
            super.startElement(uri, localName, name, attributes)
            when (localName) {
                "Activities" -> {
                    inActivities = true
                }
                "Activity" -> {
                    val sportAtt = attributes.getValue("Sport")
                    if (sportAtt != null)
                        sport = sportAtt
                    inActivity = true
                }
                "Lap" -> inLap = true
                "Id" -> {
                    resetBuffer()
                    inId = true
                }
                "Track" -> {
                    inTrack = true
                }
                "Trackpoint" -> {
                    inTrackpoint = true
                }
                "Time" -> {
                    // The buffer is reset only when times are parsed, which is also the only case
                    // in which the Time text is read.
                    if (parseTime)
                        resetBuffer()
                    inTime = true
                }
                "Position" -> {
                    hasPosition = true
                    inPosition = true
                }
                "LatitudeDegrees" -> {
                    resetBuffer()
                    inLatitude = true
                }
                "LongitudeDegrees" -> {
                    resetBuffer()
                    inLongitude = true
                }
                "AltitudeMeters" -> {
                    resetBuffer()
                    inAltitude = true
                }
                "Name" -> {
                    resetBuffer()
                    inName = true
                }
            }
        }
    }
}
