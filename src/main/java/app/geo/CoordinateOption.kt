/*
 * Describes one selectable coordinate format entry: its format, a display label, whether it can be
 * edited and an optional position, plus a mutable value and selection.
 */
package app.geo

import org.apache.commons.lang3.builder.EqualsBuilder
import org.apache.commons.lang3.builder.HashCodeBuilder

/**
 * Option entry for a coordinate format with a label, an editable flag and a position.
 */
class CoordinateOption(val type: CoordinateFormat, val label: String, val editable: Boolean, val position: Int = -1) {

    enum class CoordinateFormat(val code: Int) {
        LatLon(0), LatLonDegMin(1), LatLonDegMinSec(2), UTM(3), MGRS(4), Proj4(5), Generic(7), Plugin(8)
    }

    var value: String? = null
    var selection = 0

    override fun equals(other: Any?): Boolean {
        if (other == null) {
            return false
        }
        if (other === this) {
            return true
        }
        if (other !is CoordinateOption) {
            return false
        }
        // Equality and hashCode use only type, editable and position, so entries that differ only
        // in label, value or selection are equal; toString gives the label.
        return EqualsBuilder().append(type, other.type).append(editable, other.editable).append(position, other.position).isEquals
    }

    override fun hashCode(): Int {
        return HashCodeBuilder().append(type).append(editable).append(position).toHashCode()
    }

    override fun toString(): String {
        return label
    }
}
