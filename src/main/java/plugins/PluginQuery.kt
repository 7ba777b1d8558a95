package plugins

import core.Criteria

/** The older names of the plugin query values ([Criteria.Match]). */
object PluginQuery {
    object MatchPolicy {
        @JvmField
        val MUST = Criteria.Match.MUST

        @JvmField
        val DONTCARE = Criteria.Match.DONTCARE
    }
}
