package app.geo

import java.text.DecimalFormat
import java.util.Locale

/**
 * represents a geo coordinate in decimal degree ore sexagesimal format
 * values set in decimal degrees get normalized for always outputting the same number of digits
 */
class Coordinate : CoordinateFormatBase {

    /**
     * DEGMINSEC prints seconds with at most one decimal. DEGMINSEC_STEADY_LENGTH pads seconds to
     * two integer and two fraction digits. DEGMIN prints decimal minutes.
     */
    enum class CoordinateFormat {DEGMINSEC, DEGMIN, DEGMINSEC_STEADY_LENGTH}

    /** get the degrees part */
    var degrees: Int = 0
        private set

    /** get the minutes part */
    private var minutes: Double = 0.toDouble()

    /** get the seconds part */
    private var seconds: Double = 0.toDouble()

    /** get the value in decimal degrees, always with the sign*/
    var decimalDegrees: Double = 0.toDouble()
        private set

    /** get the sign for the coordinate */
    private var sign = 1

    /** internal flags */
    private val normalizing: Boolean
    /**
     * Both constructors set normalizing to true and precision to 1.
     */
    private val precision: Int

    /**
     * Constructor: Set the coordinates of this format in decimal degrees
     * @param decimal coordinate part in decimal degree
     */
    constructor(decimal: Double) {
        normalizing = true
        precision = 1
        setDecimalDegrees(decimal)
    }

    /**
     * Constructor: Set the coordinates of this format in sexagesimal
     * @param degrees part in degrees
     * @param minutes part in minutes (0..59.99999..)
     * @param seconds part in seconds (0..59.99999..)
     */
    constructor(degrees: Int, minutes: Double, seconds: Double) {
        normalizing = true
        precision = 1
        setDms(degrees, minutes, seconds)
    }


    private fun setDms(degrees: Int, minutes: Double, seconds: Double) {
        // The sign comes from degrees alone, so minutes and seconds are taken as magnitudes.
        sign = if (degrees >= 0) +1 else -1

        // Degrees keep their sign here, while setDecimalDegrees stores the magnitude. Formatting
        // uses abs and sign either way.
        this.degrees = degrees
        this.minutes = minutes
        this.seconds = seconds

        // Example: (-12, 30.0, 36.0) gives -(12 + (30 + 0.6) / 60) = -12.51.
        this.decimalDegrees = sign * (Math.abs(degrees) + ((minutes + seconds / 60) / 60))
    }

    private fun normalize() {
        if (!normalizing) {
            return
        }

        //round seconds, add overflow to minutes
        val roundedSeconds = MathUtils.roundTo(seconds, precision)
        // Example: rounded seconds of 60.0 become 0.0 and the whole minutes gain 1 (the minutes'
        // fraction was those seconds). Seconds that stay below 60 keep their unrounded value.
        if (roundedSeconds >= 60) {
            seconds = MathUtils.roundTo(roundedSeconds % 60, precision)
            minutes = minutes.toInt() + (roundedSeconds / 60).toInt().toDouble()
        }

        //add overflow of the whole minutes into degrees (their fraction is the seconds)
        val wholeMinutes = minutes.toInt().toDouble()
        if (wholeMinutes >= 60) {
            minutes = wholeMinutes % 60
            // Only the parts change. decimalDegrees keeps the value set earlier.
            degrees += (wholeMinutes / 60).toInt()
        }
    }
    
    /**
     * get normalized minutes part as String
     * @param type the format
     * @return appropriately formatted string
     */
    fun formatMinutes(type: CoordinateFormat): String {
        when (type) {
            CoordinateFormat.DEGMIN -> return FORMAT_PADDED.format(minutes)
            // In DEGMINSEC the fraction of a minute is shown by the seconds, so only whole minutes
            // are printed.
            CoordinateFormat.DEGMINSEC -> return FORMAT_PADDED.format(minutes.toInt())
            else // same as CoordinateFormat.DEGMINSEC_STEADY_LENGTH
            -> return FORMAT_PADDED.format(minutes.toInt())
        }
    }


    /**
     * get normalized seconds part as String
     * @return appropriately formatted string
     */
    fun formatSeconds(): String {
        return FORMAT_SECONDS.format(seconds)
    }

    fun formatLatitude(type: CoordinateFormat): String {
        val sb = StringBuilder()

        appendFormatted(sb, type)

        // The hemisphere letter carries the sign, and all numbers are printed as magnitudes.
        sb.append(if (sign < 0) "S" else "N")
        return sb.toString()
    }

    fun formatLongitude(type: CoordinateFormat): String {
        val sb = StringBuilder()

        appendFormatted(sb, type)

        sb.append(if (sign < 0) "W" else "E")
        return sb.toString()
    }

    private fun appendFormatted(sb: StringBuilder, format: CoordinateFormat) {
        sb.append(FORMAT_DEGREES.format(Math.abs(degrees)))
        sb.append('\u00B0')

        if (format == CoordinateFormat.DEGMINSEC || format == CoordinateFormat.DEGMINSEC_STEADY_LENGTH) {
            // "00.###" pads to two digits, e.g. 5 → "05".
            sb.append(FORMAT_PADDED.format(Math.abs(minutes.toInt())))
            sb.append("'")

            if (format == CoordinateFormat.DEGMINSEC) {
                // "0.#" gives 7.5 → "7.5" and 7.0 → "7". "00.00" below always gives two and two
                // digits, e.g. "07.50".
                sb.append(FORMAT_SECONDS.format(Math.abs(seconds)))
            } else {
                sb.append(FORMAT_SECONDS_PADDED.format(Math.abs(seconds)))
            }
            sb.append("\"")
        } else if (format == CoordinateFormat.DEGMIN) {
            // E.g. 30.6 → "30.600", not padded to two integer digits.
            sb.append(FORMAT_MINUTES.format(Math.abs(minutes)))
            sb.append("'")
        }
    }

    /**
     * set the decimal degree value as new base of this coordinate
     * @param value a value that implies the coordinates of this CoordinateFormat
     */
    fun setDecimalDegrees(value: Double) {
        // decimalDegrees is rounded to 6 places, but the parts below are derived from the
        // unrounded value.
        val savedDecimalDegrees = MathUtils.roundTo(value, 6)
        decimalDegrees = savedDecimalDegrees
        // toInt truncates toward zero, so abs yields the whole-degree magnitude: -12.51 → 12.
        degrees = Math.abs(value.toInt())
        sign = if (value >= 0) +1 else -1

        val dec = Math.abs(value)

        // Example: 12.51 gives fraction 0.51, minutes 30.6, then seconds 0.6 × 60 = 36, up to
        // floating-point error.
        val dDec = dec - degrees
        minutes = dDec * 60.0

        val dMin = minutes - minutes.toInt().toDouble()
        seconds = dMin * 60.0

        normalize()
    }

    /**
     * DecimalFormat built from a pattern uses the default locale's symbols, so the decimal
     * separator may print as a comma.
     */
    companion object CoordinateFactory {

        /** format: ##.0000 */
        private val FORMAT_FRACTION = DecimalFormat("##.0000")

        /** format for degrees: ### */
        private val FORMAT_DEGREES = DecimalFormat("###")

        /** format for padded minutes: 00.### */
        private val FORMAT_PADDED = DecimalFormat("00.###")

        /** format for minutes: 0.000 */
        private val FORMAT_MINUTES = DecimalFormat("0.000")

        /** format for seconds: 0.# */
        private val FORMAT_SECONDS = DecimalFormat("0.#")

        /** format for padded seconds: 00.00 */
        private val FORMAT_SECONDS_PADDED = DecimalFormat("00.00")

        /**
         * create a Coordinate object from string representation in decimal degrees
         * @param decimal string in decimal degrees
         * @return the new Coordinate
         */
        fun parseDecimal(decimal: String): Coordinate {
            val degrees = decimal.replace(',', '.').toDouble()
            return Coordinate(degrees)
        }

        /**
         * Create a Coordinate object from string representation in degree/minute/seconds notation
         * @param angle string in DMS notation (decimal or comma as decimal separator)
         * @return the new Coordinate
         */
        fun parseDms(angle: String): Coordinate {
            // The lowercased copy is used only for the sign: any 's' or 'w' anywhere makes the
            // value negative. Numbers are taken from the original string.
            val lowerCaseSexagesimal = angle.trim().toString().lowercase(Locale.getDefault())

            // determine sign
            val sign = if (lowerCaseSexagesimal.indexOf('w') != -1 ||
                    lowerCaseSexagesimal.indexOf('s') != -1) -1 else +1
            Logger.debug("sign: $sign tcla: $lowerCaseSexagesimal")

            // split into numbers, dropping trailing empty parts
            val numbers = Regex("[^0-9,.\\-+]").split(angle, 0)
                .dropLastWhile { it.isEmpty() }.toTypedArray()

            // iterate through found numbers: degrees, minutes, seconds
            var posOfAppending = 0
            var degrees = 0
            var min = 0.0
            var sec = 0.0

            // Every character other than digits, ',', '.', '-' and '+' separates numbers, e.g.
            // 12°30'36"N yields 12, 30, 36. Empty parts from adjacent separators are skipped, and
            // numbers after the third are ignored.
            for (i in numbers.indices) {
                if (numbers[i].trim().isEmpty()) {
                    continue
                }
                if (posOfAppending == 0) {
                    // Degrees must be a whole number: "12.5" or "12,5" throws
                    // NumberFormatException.
                    degrees = Integer.parseInt(numbers[i])
                    posOfAppending++
                } else if (posOfAppending == 1) {
                    min = numbers[i].replace(',', '.')
                        .toDouble()
                    posOfAppending++
                } else if (posOfAppending == 2) {
                    sec = numbers[i].replace(',', '.').toDouble()
                    posOfAppending++
                }
            }

            // Minutes and seconds not present in the string stay 0.
            val coordinate = Coordinate(sign * degrees, min, sec)
            // With zero whole degrees the sign cannot ride on the degrees, so it is applied here.
            if (sign < 0 && degrees == 0) {
                coordinate.sign = -1
                coordinate.decimalDegrees = -coordinate.decimalDegrees
            }
            return coordinate
        }
    }
}
