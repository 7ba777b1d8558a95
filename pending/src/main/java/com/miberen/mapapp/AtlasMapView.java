package com.miberen.mapapp;

import model.BoundingBox;
import model.GeoPoint;
import geo.GeoPosition;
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
                       double lon,
                       double lat,
                       int referenceZoomLevel);

    boolean moveMap(double lon, double lat, float vX, float vY, boolean animate);

    void redraw();

    void invalidate();

    void refresh();

    void recycle();

    boolean hasLayer(int layerId);

    void setTiledMapLayer(TiledMapLayer mapLayer);

    TiledMapLayer getTiledMapLayer();

    TiledMapLayer getTiledOverlay();

    void setDoDraw(boolean b);

    boolean isReady();

    void addOverlay(Overlay overlay);

    int countTilesIn(BoundingBox box);

    float getHeading();

    int getZoomLevel();

    int getZoomLevelAdjustedToESPGS3857();

    ScreenPoint locationToPoint(Location loc, ScreenPoint out);

    List getViewOverlays();

    void setClipRect(Rect clipRect);

    ScreenPoint toMapPoint(double col, double row, ScreenPoint out, boolean forDrawing);

    ScreenPoint projectToScreen(GeoPosition position, ScreenPoint out);

    GeoPoint screenToWorld(float px, float py, GeoPoint out);

    void addViewOverlay(Overlay overlay);

    boolean removeOverlay(Overlay overlay);

    void addOverlayAt(Overlay overlay, RenderLayer layer);

    void drawToBitmap(Bitmap bitmap, int x, int y, float scale, List overlays);

    enum RenderLayer {
        GROUND, TOPMOST;

        /**
         * Built once from values(), so a new constant shows up here without further edits.
         */
        private static final EnumEntries ENTRIES = EnumEntriesKt.enumEntries(values());
    }

    float getBaseScale();

    int getUniqueTileZoomLevel();

    void zoomAt(double lon, double lat);

    float getMapRotation();

    BoundingBox getVisibleBoundingBox(BoundingBox inOut);

    GeoPoint getMapCenter(GeoPoint geoPoint);

    void setMapCenter(GeoPosition center);

    List getMapOverlays();

    double getMetersPerPixel();

    float getOverZoomFactor();

    int getPendingRequestsCount();

    boolean isInsideBounds(double lon, double lat, double minLatitude, double maxLatitude, ScreenPoint screenPoint, ScreenPoint screenPoint2, boolean drawTesting);

    boolean isMapBusy();

    /**
     * Static helpers for calls that leave out default arguments; bit flags in the mask mark the omitted ones.
     */
    abstract class DefaultArgBridges {
        /**
         * Bit 1 in n means geoPoint was omitted, and a fresh GeoPoint(0.0, 0.0, 3, null) is passed
         * instead. A non-null object marks a super call, which is rejected.
         */
        public static GeoPoint getMapCenterDefault(AtlasMapView atlasMapView, GeoPoint geoPoint, int n, Object object) {
            if (object != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: getMapCenter");
            }
            return atlasMapView.getMapCenter((n & 1) != 0 ? new GeoPoint(0.0, 0.0, 3, null) : geoPoint);
        }

        public static BoundingBox getVisibleBoundingBoxDefault(AtlasMapView atlasMapView, BoundingBox boundingBox, int n, Object object) {
            if (object != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: getVisibleBoundingBox");
            }
            // Bit 1 in n replaces the box with a new empty BoundingBox.
            return atlasMapView.getVisibleBoundingBox((n & 1) != 0 ? new BoundingBox() : boundingBox);
        }

        public static boolean moveMapDefault(AtlasMapView atlasMapView, double d, double d2, float f, float f2, boolean bl, int n, Object object) {
            if (object != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: moveMap");
            }
            // Bits 4 and 8 default vX and vY to 0, and bit 0x10 defaults animate to true. Lon and
            // lat have no default. E.g. n = 0x1C calls moveMap(d, d2, 0, 0, true).
            return atlasMapView.moveMap(d, d2, (n & 4) != 0 ? 0.0F : f, (n & 8) != 0 ? 0.0F : f2, (n & 0x10) != 0 ? true : bl);
        }
    }
}
