/*
 * Base for classes that prepare map data, given a context and a tile directory.
 */
package com.miberen.mapapp;

import android.content.Context;

import java.io.File;

public abstract class MapDataInitializer {
    public abstract void initialize(Context ctx, File tile_dir);
}
