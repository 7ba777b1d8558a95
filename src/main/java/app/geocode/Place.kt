package app.geocode

import android.location.Location
import android.os.Parcel
import android.os.Parcelable
import model.GeoPoint2
import java.util.HashMap

/**
 * Data class for placeNames returned from, for example, location search result.
 *
 * @param provider the name of the provider of this place
 * @param title the title
 * @param type the optional type
 */
open class Place(val provider: String, val title: String, private val latitude: Double, private val longitude: Double, val type: String? = null) : GeoPoint2,
    Parcelable {

    /**
     * A 'label'.
     */
    var label = "Place Name"

    /**
     * The address place.
     */
    var address: String? = null

    /**
     * The accuracy.
     */
    var accuracy = 0f
        set(value) {
            // Any assignment marks the place dirty, even when the same value is set.
            field = value
            isDirty = true
        }

    /**
     * Set to true once the accuracy has been set.
     */
    var isDirty = false
        private set

    /**
     * The preferred zoom level.
     */
    var zoomLevel = 0

    /**
     * A place id.
     */
    var placeId: Long = -1
        private set

    var rank: Int = 0
        private set

    /**
     * the website
     */
    var website: String? = null

    /**
     * The phone number.
     */
    var phone: String? = null

    /**
     * The email address.
     */
    var email: String? = null

    /**
     * The opening hours, as the search service gives them.
     */
    var openingHours: String? = null

    /**
     * The optional description
     */
    var description: String? = null

    /**
     * Optional category name.
     */
    var category: String? = null

    /**
     * Created on first access only. The coordinates are immutable, so the cached Location cannot
     * go stale; provider becomes its provider name.
     */
    val location: Location by lazy {
        Location(provider).apply {
            latitude = this@Place.getLatitude()
            longitude = this@Place.getLongitude()
        }
    }

    /**
     * rank and placeId can only be changed together.
     */
    fun setRank(rank: Int, placeId: Long) {
        this.rank = rank
        this.placeId = placeId
    }

    /**
     * Fields must be read in exactly the order writeToParcel writes them. label, category and
     * score are not parcelled and come back with their defaults.
     */
    private constructor(parcel: Parcel) : this(parcel.readString()!!, parcel.readString()!!, parcel.readDouble(), parcel.readDouble(), parcel.readString()) {
        isDirty = parcel.readInt() > 0
        accuracy = parcel.readFloat()
        rank = parcel.readInt()
        placeId = parcel.readLong()
        zoomLevel = parcel.readInt()
        website = parcel.readString()
        address = parcel.readString()
        phone = parcel.readString()
        email = parcel.readString()
        description = parcel.readString()
        openingHours = parcel.readString()
        // Entries are read into the existing extras map.
        parcel.readMap(extras, Place::class.java.classLoader)
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun getLongitude(): Double {
        return longitude
    }

    override fun getLatitude(): Double {
        return latitude
    }

    /**
     * A score - if no score is set use '0'.
     */
    var score: Float = 0f

    /**
     * If true, the place is 'selected'.
     */
    val isSelected: Boolean = false

    /**
     * If true, the place is a favorite.
     */
    val isFavorite: Boolean = false

    /**
     * Timestamp.
     */
    val timestamp: Long = 0

    /**
     * Extra variables.
     */
    val extras = HashMap<String, Any>()

    /**
     * Two places are equal if their coordinates are equal.
     *
     * @param other The instance to compare with.
     */
    override fun equals(other: Any?): Boolean {
        if (other != null && other is Place) {
            val oLat = other.getLatitude()
            val oLon = other.getLongitude()

            // Compared with primitive ==, so NaN coordinates never match, and 0.0 equals -0.0.
            return getLatitude() == oLat && getLongitude() == oLon
        }

        return false
    }

    /**
     * Generate hash for this instance.
     */
    override fun hashCode(): Int {
        // From the coordinates alone, as equals compares them alone.
        var result = getLatitude().hashCode()
        result = 31 * result + getLongitude().hashCode()
        return result
    }

    override fun toString(): String {
        return "$title, $provider"
    }

    /**
     * The write order is a contract with the parcel constructor; change both together.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        with(dest) {
            writeString(provider)
            writeString(title)
            writeDouble(getLatitude())
            writeDouble(getLongitude())
            writeString(type)
            writeInt(if (isDirty) 1 else 0)
            writeFloat(accuracy)
            writeInt(rank)
            writeLong(placeId)
            writeInt(zoomLevel)
            writeString(website)
            writeString(address)
            writeString(phone)
            writeString(email)
            writeString(description)
            writeString(openingHours)
            writeMap(extras)
        }
    }

    companion object {

        @JvmField
        val CREATOR: Parcelable.Creator<Place> = object : Parcelable.Creator<Place> {

            override fun createFromParcel(p: Parcel) = Place(p)

            override fun newArray(size: Int) = arrayOfNulls<Place>(size)
        }
    }
}
