/*
 * Supplies a new, identity android.graphics.Matrix on each invoke.
 */
package com.miberen.mapapp

import android.graphics.Matrix

private object MatrixFactory : () -> Matrix {
    override fun invoke(): Matrix {
        return Matrix()
    }
}
