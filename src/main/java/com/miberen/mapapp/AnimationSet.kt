package com.miberen.mapapp

/**
 * Timed animations that a map view runs side by side ([ScreenTileMapView2.startAnimation]).
 */
class AnimationSet {
    val animations = ArrayList<TimedAnimation>()
}
