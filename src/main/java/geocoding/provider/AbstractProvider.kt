/*
 * Decides whether a coordinate provider fits a lookup request, and holds the set of display
 * locations a subclass turns on. A subclass fixes name and coordinate support when it is
 * constructed and reports its own availability. matches combines these with the request's type,
 * availability, requirement, display-location and id filters.
 */
package geocoding.provider

import core.Criteria
import core.Plugin

abstract class AbstractProvider(
    id: String,
    private val nameSupported: Boolean,
    private val coordinateSupported: Boolean
) : CoordinatePlugin, Plugin(id) {

    private val displayLocations: HashSet<CoordinatePlugin.DisplayLocation> = HashSet()

    override fun supportsName(): Boolean {
        return nameSupported
    }

    /**
     * Returns the live set, which subclasses edit in place. matches reads the field directly, so
     * an override that returns another set does not change matching.
     */
    open fun getDisplayLocations(): HashSet<CoordinatePlugin.DisplayLocation> {
        return displayLocations
    }

    override fun matches(matchingCriterias: Criteria): Boolean {
        if (Criteria.Type.Coordinate !== matchingCriterias.getType()) {
            return false
        } else if (matchingCriterias.includesUnavailable() || isAvailable()) {
            val match = matchingCriterias as MatchCriteria
            if (Criteria.Match.MUST == match.getCoordinateMatch() && !coordinateSupported
                || Criteria.Match.MUST == match.getNameMatch() && !nameSupported
            ) {
                return false
            } else if (null != match.getDisplayLocations() && !displayLocations.contains(match.getDisplayLocations()!!)) {
                return false
            } else if (null != match.getId() && match.getId() != getId()) {
                return false
            }
            return true
        }
        return false
    }

}
