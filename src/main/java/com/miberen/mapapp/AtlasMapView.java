/*
 * Describes a map view that draws tiled map layers and overlays and converts between screen
 * points, tile rows and columns, and geographic positions. A caller first sets up a layer with
 * initTileLayer, giving a base directory, a reference zoom level and a start position, then moves,
 * zooms and redraws the map through the other methods. Several queries take an object to fill, and
 * default overloads build a fresh one for them. The nested DefaultArgBridges class serves calls
 * that leave out trailing arguments, with a bit mask marking which ones were left out.
 */
package com.miberen.mapapp;

import model.BoundingBox;
import model.GeoPoint;
import model.GeoPoint2;
import geo.ScreenPoint;
import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;
import app.overlay.Overlay;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.location.Location;

import java.io.File;
import java.util.List;

public interface AtlasMapView {
    void reset();

    void initTileLayer(Context ctx,
                       File baseDir,
                       TiledMapLayer layer,
                       TileMapViewCallback tileMapViewCB,
                       double lat,
                       double lon,
                       int referenceZoomLevel);

    /**
     * The two-argument overload below passes 0 for vX and vY and true for animate, which matches
     * moveMapDefault called with mask bits 4, 8 and 0x10 set.
     */
    boolean moveMap(double lat, double lon, float vX, float vY, boolean animate);

    /** Moves without velocity, animated (the defaults of {@link DefaultArgBridges#moveMapDefault}). */
    default boolean moveMap(double lat, double lon) {
        return moveMap(lat, lon, 0.0F, 0.0F, true);
    }

    void redraw();

    /** Redraws after overlays were added, removed or changed. */
    default void reset2() {
        redraw();
    }

    void invalidate();

    void refresh();

    void recycle();

    boolean hasLayer(int layerId);

    void setTiledMapLayer(TiledMapLayer mapLayer);

    TiledMapLayer getTiledMapLayer();

    TiledMapLayer getTiledOverlay();

    void setDoDraw(boolean b);

    /** The offline flag is passed on to the tile loading. */
    boolean isOffline();

    void setOffline(boolean offline);

    boolean isReady();

    void addOverlay(Overlay overlay);

    int countTilesIn(BoundingBox box);

    float getHeading();

    int getZoomLevel();

    /** @return false if the level is outside the layer's range or already set. */
    boolean setZoomLevel(int zoomLevel);

    /** @return the most detailed level at which the box fits into the view. */
    int getFittingZoomLevel(BoundingBox bbox);

    int getZoomLevelAdjustedToESPGS3857();

    ScreenPoint locationToPoint(Location loc, ScreenPoint out);

    List<Overlay> getViewOverlays();

    void setClipRect(Rect clipRect);

    ScreenPoint toMapPoint(double col, double row, ScreenPoint out, boolean forDrawing);

    ScreenPoint projectToScreen(GeoPoint2 position, ScreenPoint out);

    GeoPoint screenToWorld(float px, float py, GeoPoint out);

    void addViewOverlay(Overlay overlay);

    boolean removeOverlay(Overlay overlay);

    void addOverlayAt(Overlay overlay, OverlayPosition layer);

    void drawToBitmap(Bitmap bitmap, int x, int y, float scale, List overlays);

    /**
     * Selects where addOverlayAt inserts an overlay: GROUND or TOPMOST.
     */
    enum OverlayPosition {
        GROUND, TOPMOST;

        /**
         * Built with Kotlin's enumEntries from values(), so it lists GROUND then TOPMOST in
         * declaration order.
         */
        private static final EnumEntries ENTRIES = EnumEntriesKt.enumEntries(values());
    }

    float getBaseScale();

    int getUniqueTileZoomLevel();

    void zoomAt(double lon, double lat);

    float getMapRotation();

    BoundingBox getVisibleBoundingBox(BoundingBox inOut);

    /**
     * Allocates a new BoundingBox on every call; callers that query often can pass their own box
     * to the one-argument form and reuse it.
     */
    default BoundingBox getVisibleBoundingBox() {
        return getVisibleBoundingBox(new BoundingBox());
    }

    /**
     * Both fill overloads only delegate, so they return exactly what the matching
     * getVisibleBoundingBox overload returns.
     */
    default BoundingBox fillVisibleBoundingBox(BoundingBox inOut) {
        return getVisibleBoundingBox(inOut);
    }

    default BoundingBox fillVisibleBoundingBox() {
        return getVisibleBoundingBox(new BoundingBox());
    }

    GeoPoint getMapCenter(GeoPoint geoPoint);

    /**
     * Like the bounding box overloads, this allocates a new GeoPoint on each call, while
     * fillMapCenter hands the caller's point straight to getMapCenter.
     */
    default GeoPoint getMapCenter() {
        return getMapCenter(new GeoPoint());
    }

    default GeoPoint fillMapCenter(GeoPoint geoPoint) {
        return getMapCenter(geoPoint);
    }

    void setMapCenter(GeoPoint2 center);

    List<Overlay> getMapOverlays();

    double getMetersPerPixel();

    float getOverZoomFactor();

    int getPendingRequestsCount();

    boolean isInsideBounds(double lat1, double lon1, double lat2, double lon2, ScreenPoint screenPoint, ScreenPoint screenPoint2, boolean drawTesting);

    boolean isMapBusy();

    /**
     * Static helpers for calls that leave out default arguments; bit flags in the mask mark the omitted ones.
     */
    abstract class DefaultArgBridges {
        /**
         * A non-null last argument signals a super call, which is rejected; otherwise bit 1 of n
         * drops the given point and passes a new GeoPoint instead.
         */
        public static GeoPoint getMapCenterDefault(AtlasMapView atlasMapView, GeoPoint geoPoint, int n, Object object) {
            if (object != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: getMapCenter");
            }
            return atlasMapView.getMapCenter((n & 1) != 0 ? new GeoPoint() : geoPoint);
        }

        /**
         * Uses the same pattern as getMapCenterDefault: bit 1 of n replaces the given box with a
         * new BoundingBox.
         */
        public static BoundingBox getVisibleBoundingBoxDefault(AtlasMapView atlasMapView, BoundingBox boundingBox, int n, Object object) {
            if (object != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: getVisibleBoundingBox");
            }
            return atlasMapView.getVisibleBoundingBox((n & 1) != 0 ? new BoundingBox() : boundingBox);
        }

        public static boolean moveMapDefault(AtlasMapView atlasMapView, double d, double d2, float f, float f2, boolean bl, int n, Object object) {
            if (object != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: moveMap");
            }
            // Only bits 4, 8 and 0x10 are tested, so d and d2 always pass through unchanged; for
            // example n = 0x1C calls moveMap(d, d2, 0, 0, true), and n = 0 forwards every argument
            // as given.
            return atlasMapView.moveMap(d, d2, (n & 4) != 0 ? 0.0F : f, (n & 8) != 0 ? 0.0F : f2, (n & 0x10) != 0 ? true : bl);
        }
    }
}
