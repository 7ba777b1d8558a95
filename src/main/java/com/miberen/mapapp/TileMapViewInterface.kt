package com.miberen.mapapp

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Rect
import android.location.Location
import app.overlay.Overlay
import model.BoundingBox
import model.GeoPoint
import model.GeoPoint2
import geo.ScreenPoint
import java.io.File

/**
 * The tile map view's own side of [AtlasMapView]: set-up, tile loader messages and the
 * coordinate conversions under the names the view uses for them.
 */
interface TileMapViewInterface : AtlasMapView, TileCallback {

    fun initMap(
        ctx: Context,
        cacheRoot: File,
        _tiledMapLayer: TiledMapLayer?,
        _callback: TileMapViewCallback,
        lat: Double, lon: Double,
        level: Int
    )

    /** A message of the tile loader about [tile]; type 1 means its bitmap is ready. */
    override fun handleMessage(type: Int, tile: Tile)

    fun zoomTo(zoomLevel: Int): Boolean

    fun isInZoom(): Boolean

    fun onFling(lat: Double, lon: Double, velX: Float, velY: Float, computeVelocity: Boolean): Boolean

    fun updateTilesNow()

    fun postRedraw()

    fun clearTileCache()

    fun clearTiles()

    fun getCenter(aReuse: GeoPoint): GeoPoint

    fun setCenter(lat: Double, lon: Double)

    fun getBoundingBox(aReuse: BoundingBox): BoundingBox

    fun getZoomForBox(bbox: BoundingBox): Int

    fun getViewRect(reuse: Rect)

    fun screenToGeoPoint(x: Float, y: Float, _out: GeoPoint?): GeoPoint?

    fun geoToScreenPoint(gPoint: GeoPoint2, reuse: ScreenPoint): ScreenPoint?

    fun geoToScreenPoint(lat: Double, lon: Double, aReuse: ScreenPoint, matrixNeutralize: Boolean): ScreenPoint?

    fun locationToScreen(loc: Location, reuse: ScreenPoint): ScreenPoint?

    fun clipLine(
        aLatStart: Double, aLonStart: Double, aLatEnd: Double, aLonEnd: Double,
        aResultA: ScreenPoint, aResultB: ScreenPoint, provideScreenCoords: Boolean
    ): Boolean

    fun drawOverlays(bitmap: Bitmap, width: Int, height: Int, heading: Float, skip: List<Class<out Overlay>>?)
}
