package proj

/**
 * The projection of a layer by its EPSG code.
 */
object ProjectionFactory {

    fun fromEpsgCode(code: Int): Projection = object : Projection {
        override val epsgCode: Int = code
    }
}

typealias Projection = projection.Projection
