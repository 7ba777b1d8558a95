/*
 * Callbacks for each tile's loading: start, progress with cached and offline counts, error with a
 * message, and finish, each keyed by column, row and zoom.
 */
package com.miberen.mapapp;

/**
 * Get events when Tiles are loaded.
 */
public interface TileEventListener {

    void onTileStart(long tileCol, long tileRow, int zoomLevel);

    void onTileProgress(int percentage, long col, long row, long numCachedTiles, long numOfflineTiles);

    void onTileError(long tileCol, long tileRow, int zoomLevel, String msg);

    void onTileFinished(long tileCol, long tileRow, int zoomLevel);
}
