package coordinates

typealias CoordPluginQuery = geocoding.provider.MatchCriteria
