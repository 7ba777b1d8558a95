/*
 * Recounts, for each given download block, which of its tiles exist under the cache root and how
 * much disk space they take. It then stores these stats through BulkDownloadManager, or deletes
 * the block's download record when none of its tiles exist. For each id it looks up the download
 * info and its tile layer, skipping and logging the block if either is missing. It then counts the
 * tiles of the block's bounding box and zoom range, and walks them with a callback that totals the
 * counters and writes the result in onFinished. run does not set the running flag or call the
 * service's start, progress or finish methods.
 */
package com.miberen.mapapp.lrt;

import android.app.Activity;
import android.content.Context;
import android.os.StatFs;

import com.miberen.mapapp.BulkDownloadManager;
import com.miberen.mapapp.UnitConverter;
import com.miberen.mapapp.R;
import com.miberen.mapapp.TiledMapLayer;
import util.TileIterator;
import app.geo.Logger;

import java.io.File;

/**
 * Updates the cached map info for the given block ids.
 */
public final class UpdateCachedMapInfoTask extends LongRunningTask {

    private final Context ctx;
    private final BulkDownloadManager downloadManager;
    private final long[] blockIds;

    public UpdateCachedMapInfoTask(Activity activity, long... blockIds) {
        super(activity);
        // The application context is kept and used throughout run for the cache root, tile lookups
        // and stats updates.
        ctx = activity.getApplicationContext();
        downloadManager = BulkDownloadManager.companion.getInstance(ctx);
        this.blockIds = blockIds;
    }

    @Override
    public String getTitle(Context ctx) {
        return ctx.getString(R.string.updating);
    }

    @Override
    public void run() {
        final File cacheDir = UnitConverter.INSTANCE.getCacheRootDir(ctx);

        // The block size of the file system that holds the cache is read once and used to round
        // each tile file's size up to whole blocks.
        StatFs statFs = new StatFs(cacheDir.getAbsolutePath());
        final int bSize = statFs.getBlockSize();

        // blockIds is a varargs array; called with no ids, the loop does nothing.
        for (final long blkId : blockIds) {
            final BulkDownloadManager.BlkDlInfo blkInfo = downloadManager.getDownload(blkId);
            if (blkInfo == null) {
                Logger.logError("blkInfo is null!");
                continue;
            }

            final TiledMapLayer tcInfo = downloadManager.getTileCacheInfo(ctx, blkInfo);
            if (tcInfo == null) {
                Logger.logError("tcInfo is null!");
                continue;
            }

            final TileIterator iter = new TileIterator();
            // tilesTotal is counted separately from the walk and is stored as the block's total,
            // next to the existing and missing counts.
            final long tilesTotal = iter.countTiles(blkInfo.getBbox(), blkInfo.getFromZoom(), blkInfo.getToZoom(),
                    blkInfo.getTileSize());

            iter.iterate(blkInfo.getBbox(), blkInfo.getFromZoom(), blkInfo.getToZoom(),
                    new TileIterator.Callback() {
                        // The counters are fields of a new callback created for each block, so
                        // every block's stats start from zero.
                        private int filesExisting;
                        private int filesMissing;
                        private long sizeBytes = 0L;

                        @Override
                        public boolean isCancelled() {
                            // Cancelling the task reaches the tile iterator through this callback.
                            return UpdateCachedMapInfoTask.this.isCancelled();
                        }

                        @Override
                        public void onTile(long x, long y, int zoom) {
                            final String path = tcInfo.getTilePath((int) x, (int) y, zoom);
                            final File f = new File(cacheDir, path);
                            if (f.exists()) {
                                filesExisting++;
                                // The size is rounded up to whole blocks.
                                // With 4096-byte blocks, a 5000-byte file counts 8192, and an
                                // exactly 4096-byte file counts 4096.
                                sizeBytes += ((f.length() + bSize - 1) / bSize) * bSize;  //account the blocks used by the file
                            } else filesMissing++;
                        }

                        @Override
                        public void onFinished() {
                            // A block with at least one tile on disk gets fresh stats; one with
                            // none has its download record removed instead.
                            if (filesExisting > 0) {
                                downloadManager.updateDownloadStats(ctx, blkInfo.getId(), "", tcInfo,
                                        blkInfo.getFromZoom(), blkInfo.getToZoom(), (int) tilesTotal, 0L, filesExisting,
                                        filesMissing, sizeBytes);
                            } else {
                                downloadManager.deleteDownload(blkInfo.getId());
                            }
                        }

                        // Progress is ignored, because this task reports nothing to the service
                        // while it runs.
                        @Override
                        public void onProgress(int iteration, long zoom, long tileX, long tileY, long percentage_x_100) {
                            //no-op in this case
                        }
                    });
        }
    }
}
