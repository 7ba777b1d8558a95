package com.miberen.mapapp.model

import model.GeoPoint

/** One route read from a file: its name (may be null), its points in order and its description (may be null). */
class RouteNode(val name: String?, val points: ArrayList<GeoPoint>, val desc: String?)
