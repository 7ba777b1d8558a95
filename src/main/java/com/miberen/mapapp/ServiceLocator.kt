package com.miberen.mapapp

/** Callers reach the app specifics through this name as well: `ServiceLocator.getInstance(ctx)`. */
typealias ServiceLocator = MapAppSpecificsLoader
