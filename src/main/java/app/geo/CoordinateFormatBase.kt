package app.geo

/** Common supertype of the coordinate formats (Coordinate, LocationLabeler). */
abstract class CoordinateFormatBase
