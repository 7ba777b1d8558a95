package com.miberen.mapapp

/**
 * The second map over the map screen (menu 44, tag "frag_44"), next to the primary map view the
 * activity reports through getPrimaryMapView: the mini map fragment.
 */
typealias SecondaryFragment = AnimatedMapViewFragment
