package com.miberen.mapapp.route

import androidx.fragment.app.Fragment

/**
 * The panel of the route plan's "surface" section. The route service gives no surface data, so
 * the panel has nothing to show.
 */
class RouteSurfaceFragment : Fragment()
