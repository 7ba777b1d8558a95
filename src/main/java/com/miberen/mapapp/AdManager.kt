package com.miberen.mapapp

import android.app.Activity

/**
 * The map screen's ad manager in a build without an ad provider: it shows no ad, so the map
 * starts at once and no layer selection is taken over or refused.
 */
class AdManager(private val activity: Activity) {

    private var appStartCount = 0
    private var firstStart = false

    /** Ads are off, so nothing waits for an ad to load. */
    val isEnabled: Boolean get() = false

    val isShowAds: Boolean get() = false

    fun isReady(): Boolean = true

    fun showAds(): Boolean = isShowAds

    fun handleLayerSelection(activity: Activity, layerInfo: Any): Boolean = false

    fun isRestricted(activity: Activity, layerInfo: Any): Boolean = false

    fun setAppStartCount(count: Int) {
        appStartCount = count
    }

    fun setFirstStart(first: Boolean) {
        firstStart = first
    }

    fun isFirstStart(): Boolean = firstStart
}
