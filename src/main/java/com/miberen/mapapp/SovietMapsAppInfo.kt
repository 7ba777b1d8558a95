/*
 * Supplies the app-specific setup for one map app: its settings activity, store link, schema and
 * database version numbers, and the tile cache classes offered as base layers and overlays. The
 * class is abstract, so subclasses inherit these overrides. Its init block also adds the
 * hillshading overlay to the inherited list of default cache class names.
 */
package com.miberen.mapapp

import android.net.Uri

import com.miberen.mapapp.AtlBingTileCacheInfo.BAerialTC
import com.miberen.mapapp.AtlBingTileCacheInfo.BRoadTC
import com.miberen.mapapp.AtlESRITileCacheInfo.ESSatTC
import com.miberen.mapapp.AtlESRITileCacheInfo.ESStreetTC
import com.miberen.mapapp.AtlESRITileCacheInfo.ESTopoTC
import com.miberen.mapapp.AtlGoogleTileCacheInfo.GRoadTC
import com.miberen.mapapp.AtlGoogleTileCacheInfo.GSatTC
import com.miberen.mapapp.AtlGoogleTileCacheInfo.GTerrTC
import com.miberen.mapapp.AtlTileCacheInfo.AtlContourLinesOverlay
import com.miberen.mapapp.AtlTileCacheInfo.AtlHillshadingOverlay
import com.miberen.mapapp.AtlTileCacheInfo.AtlOSMMapnikTileCacheInfo
import com.miberen.mapapp.AtlTileCacheInfo.AtlOpenSeaMapTiledOverlayCacheInfo
import com.miberen.mapapp.AtlTileCacheInfo.LandscapeTCInfo
import com.miberen.mapapp.AtlTileCacheInfo.OCMTCInfo
import com.miberen.mapapp.AtlTileCacheInfo.OpenTopoMapsTileCacheInfo
import com.miberen.mapapp.AtlTileCacheInfo.OutdoorsTCInfo
import com.miberen.mapapp.AtlTileCacheInfo.YandexMapTiledMapLayer
import com.miberen.mapapp.AtlTileCacheInfo.YandexSatTiledMapLayer

abstract class SovietMapsAppInfo : MapAppSpecifics() {

    override val settingsActivityClass = SovietMilitaryMapsActivity::class.java

    /**
     * This adds to a collection owned by MapAppSpecifics, so the entry is present as soon as
     * construction finishes.
     */
    init {
        protDefaultCacheClassNames.add(AtlHillshadingOverlay::class.java.name)
    }

    /**
     * Chosen once at construction from the default provider. The AMAZON provider gets an Amazon
     * appstore web link, and every other value gets a market-scheme link for the same package.
     */
    private val storeUri: Uri = when (ProviderDefaults.defaultProvider) {
        MapProvider.AMAZON -> Uri.parse("https://www.amazon.com/gp/mas/dl/android?p=com.miberen.sovietmaps")
        else -> Uri.parse("market://details?id=com.miberen.sovietmaps")
    }

    /**
     * Returns the store link computed above.
     */
    override fun getTileUri() = storeUri

    override val schemaVersion: Int
        get() = 3

    override val dbVersion: Int
        get() = 26

    /**
     * The order is kept as written. getBaseLayerClasses hands out this same array, so a caller
     * that changes an element changes it for every later caller too.
     */
    private val tileCacheClasses = arrayOf<Class<*>>(
        MiberenSMMTileCacheInfo::class.java, RosReeTileCacheInfo::class.java,
        AtlOSMMapnikTileCacheInfo::class.java, OCMTCInfo::class.java, OutdoorsTCInfo::class.java,
        LandscapeTCInfo::class.java, OpenTopoMapsTileCacheInfo::class.java,
        ESTopoTC::class.java, ESStreetTC::class.java, ESSatTC::class.java,
        AtlEarthAtNightTileCacheInfo::class.java,
        YandexMapTiledMapLayer::class.java, YandexSatTiledMapLayer::class.java,
        BRoadTC::class.java, BAerialTC::class.java,
        GRoadTC::class.java, GTerrTC::class.java, GSatTC::class.java,
    )

    /**
     * The hillshading overlay is listed here as an overlay and is also registered in init as a
     * default cache class.
     */
    private val overlayClasses = arrayOf<Class<*>>(
        AtlHillshadingOverlay::class.java,
        AtlContourLinesOverlay::class.java,
        AtlOpenSeaMapTiledOverlayCacheInfo::class.java,
        RosReeLabelsOverlay::class.java
    )

    override fun getBaseLayerClasses(): Array<Class<*>> {
        return tileCacheClasses
    }

    override fun getOverlayClasses(): Array<Class<*>>? {
        return overlayClasses
    }
}
