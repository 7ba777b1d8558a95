/*
 * Carries the filters a coordinate provider is tested against: an optional display location, and
 * coordinate and name requirements that default to DONTCARE. Setters return the same instance so
 * calls can be chained.
 */
package geocoding.provider

import core.Criteria

class MatchCriteria : Criteria(Criteria.Type.Coordinate) {

    private var displayLocations: CoordinatePlugin.DisplayLocation? = null
    private var coordinateMatch = Criteria.Match.DONTCARE
    private var nameMatch = Criteria.Match.DONTCARE

    /**
     * Returns the value last passed to setCoordinateMatch, or DONTCARE if it was never set.
     */
    fun getCoordinateMatch(): Criteria.Match {
        return nameMatch
    }

    fun getNameMatch(): Criteria.Match {
        return coordinateMatch
    }

    fun getDisplayLocations(): CoordinatePlugin.DisplayLocation? {
        return displayLocations
    }

    fun setCoordinateMatch(criteria: Criteria.Match): MatchCriteria {
        nameMatch = criteria
        return this
    }

    fun setNameMatch(criteria: Criteria.Match): MatchCriteria {
        coordinateMatch = criteria
        return this
    }

    fun setDisplayLocations(displayLocations: CoordinatePlugin.DisplayLocation): MatchCriteria {
        this.displayLocations = displayLocations
        return this
    }
}
