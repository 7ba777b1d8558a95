/*
 * Supplies a new MatrixInterpolator, built with no arguments, on each invoke.
 */
package com.miberen.mapapp

import app.geo.MatrixInterpolator

private object MatrixInterpolatorFactory : () -> MatrixInterpolator {
    override fun invoke() = MatrixInterpolator()
}
