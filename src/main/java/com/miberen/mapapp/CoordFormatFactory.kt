package com.miberen.mapapp

/** Callers name the coordinate-format factory and its product by these names as well. */
typealias CoordFormatFactory = CoordFormatProvider
typealias LocationFormatter = CoordFormat
