package com.miberen.mapapp;

import android.content.Context;

import java.io.File;

/**
 * Tiles are addressed by column, row and zoom level within a given directory.
 */
public interface TileOverlay {
    /**
     * Check if the file of a tile is there.
     *
     * @param tileCol The tile column.
     * @param tileRow The tile row.
     * @param zoom    Zoom-level of the tile.
     * @param tileDir The tile directory.
     * @return {@code true} if the file is there, {@code false} otherwise
     */
    boolean checkTileFile(long tileCol, long tileRow, int zoom, File tileDir);

    void init(Context ctx, ActivityResultHandler result);
}
