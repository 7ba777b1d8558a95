package com.miberen.mapapp.model

import model.GeoPoint

/** One route read from a file: its name (may be null) and its points in order. */
class RouteNode(val name: String?, val points: ArrayList<GeoPoint>)
