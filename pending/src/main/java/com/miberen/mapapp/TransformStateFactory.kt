package com.miberen.mapapp

import geo.GeoMath

/**
 * Each call returns a new GeoMath.Geodesics, so no instance is shared between calls.
 */
private object TransformStateFactory : () -> GeoMath.Geodesics {
    override fun invoke() = GeoMath.Geodesics()
}
