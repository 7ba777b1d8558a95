package model

import android.hardware.SensorManager
import android.os.Parcel
import android.os.Parcelable

/**
 * Holds an orientation value along with the source and accuracy of it.
 *
 * Value in degrees: the heading (bearing) that goes with a location fix. The accuracy is the fix
 * quality (the SensorManager accuracy constants, 3 = high).
 *
 * @param source The source for the value.
 */
open class LocationUpdate(source: Source = Source.MAG_SENSOR) : Parcelable {

    var source: Source = source
        private set

    open var value: Float = 0f

    enum class Source {
        MAG_SENSOR, GPS_DELTA
    }

    var accuracy = 0

    /**
     * The heading in degrees, same as [value].
     */
    var bearing: Float
        get() = value
        set(bearing) {
            value = bearing
        }

    fun heading(): Float = value

    fun headingSource(): Source = source

    fun getFixQuality(): Int = accuracy

    fun setFixQuality(quality: Int) {
        accuracy = quality
    }

    /**
     * Sets heading and fix quality, keeping the source.
     */
    fun updateHeading(heading: Float, quality: Int): LocationUpdate = update(heading, quality)

    /**
     * Takes heading, source and fix quality of the other update.
     */
    fun copyFrom(other: LocationUpdate): LocationUpdate = update(other)

    /**
     * this() sets source to MAG_SENSOR, and the parcelled value below overwrites it.
     */
    constructor(p: Parcel) : this() {
        value = p.readFloat()
        accuracy = p.readInt()
        // The read order must match writeToParcel: value, accuracy, source.
        source = p.readSerializable() as Source
    }

    /**
     * The current source is kept.
     */
    fun update(f: Float, accuracy: Int): LocationUpdate {
        this.value = f
        this.accuracy = accuracy
        return this
    }

    fun update(value: Float, source: Source, accuracy: Int): LocationUpdate {
        this.value = value
        this.source = source
        this.accuracy = accuracy
        return this
    }

    fun update(other: LocationUpdate): LocationUpdate {
        return update(other.value, other.source, other.accuracy)
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun toString(): String {
        return StringBuilder().apply {
            // Two decimals in the default locale, so 12.5 prints as "12.50" or "12,50" depending
            // on the device locale.
            append(String.format("%.2f", value))
            append(" / ")
            // Any source other than GPS_DELTA prints as "Compass".
            append(if (source == Source.GPS_DELTA) "GPS" else "Compass")
            append(" / ")
            // Accuracy values other than the three matched SensorManager constants, including the
            // default 0, print as "Unknown".
            when (accuracy) {
                SensorManager.SENSOR_STATUS_ACCURACY_LOW -> append("Low")
                SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM -> append("Medium")
                SensorManager.SENSOR_STATUS_ACCURACY_HIGH -> append("High")
                else -> append("Unknown")
            }
        }.toString()
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeFloat(value)
        dest.writeInt(accuracy)
        dest.writeSerializable(source)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<LocationUpdate> = object : Parcelable.Creator<LocationUpdate> {
            override fun createFromParcel(`in`: Parcel): LocationUpdate {
                return LocationUpdate(`in`)
            }

            override fun newArray(size: Int): Array<LocationUpdate?> {
                return arrayOfNulls(size)
            }
        }
    }
}
