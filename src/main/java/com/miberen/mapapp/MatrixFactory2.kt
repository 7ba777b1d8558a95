package com.miberen.mapapp

import android.graphics.Matrix

/**
 * Each call returns a new identity Matrix, the same as MatrixFactory.
 */
private object MatrixFactory2 : () -> Matrix {
    override fun invoke(): Matrix {
        return Matrix()
    }
}
