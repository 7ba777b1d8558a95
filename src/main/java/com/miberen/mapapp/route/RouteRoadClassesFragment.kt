package com.miberen.mapapp.route

import androidx.fragment.app.Fragment

/**
 * The panel of the route plan's "road classes" section. The route service gives no road class
 * data, so the panel has nothing to show.
 */
class RouteRoadClassesFragment : Fragment()
