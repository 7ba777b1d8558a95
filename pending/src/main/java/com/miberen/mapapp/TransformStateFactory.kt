/*
 * Supplies a new GeoMath.Geodesics instance on each invoke.
 */
package com.miberen.mapapp

import app.geo.GeoMath

private object TransformStateFactory : () -> GeoMath.Geodesics {
    override fun invoke() = GeoMath.Geodesics()
}
