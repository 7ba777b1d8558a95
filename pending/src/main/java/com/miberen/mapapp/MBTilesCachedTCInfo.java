/*
 * Lazily creates one MBTilesCache from the inherited database and cache config, then returns that
 * same cache on every later call.
 */
package com.miberen.mapapp;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import app.geo.Logger;

public final class MBTilesCachedTCInfo extends TileCacheInfo {

    @Override
    public TileCache getOrCreateCache(Context ctx) {
        if (cache != null)
            return cache;

        SQLiteDatabase database = getDatabase();
        if (database != null) {
            TileCacheConfig config = getCacheConfig();
            if (config != null) {
                synchronized (this) {
                    try {
                        // Rechecked under the lock so two threads that both passed the first check
                        // build only one cache.
                        if (cache == null)
                            cache = new MBTilesCache(database, config);
                    } catch (Exception e) {
                        // On failure the cache stays null, so null is returned and the next call
                        // tries again.
                        Logger.log(e);
                    }
                }
                return cache;
            }
        }
        return null;
    }

    @Override
    public void release() {

    }

    private volatile TileCache cache = null;
}
