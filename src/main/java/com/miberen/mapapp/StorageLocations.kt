package com.miberen.mapapp

import android.content.Context
import android.os.Build
import android.os.Environment
import android.os.StatFs
import androidx.core.content.ContextCompat
import app.geo.FileUtils
import java.io.File
import java.util.ArrayList
import java.util.Collections
import java.util.Comparator

/**
 * Helper class to get storage information.
 */
object StorageLocations {

    /**
     * Container for storage mount location.
     * @param file The mount point as [File].
     * @param label A user readable label.
     * @param availableBytes2 The available space on this mount point.
     * @param isLegacy 'true' if it was found via [Environment.getExternalStorageDirectory].
     */
    class StorageEntry(
        val file: File,
        val label: String,
        val availableBytes2: Long,
        val isInternal: Boolean,
        val isLegacy: Boolean,
    ) {
        var removable = false
        var isPreferred = false
    }

    private fun createStorageEntry(
        context: Context,
        f: File,
        isInternal: Boolean,
        isLegacy: Boolean,
        preferredPath: String?,
    ): StorageEntry {
        // Callers pass only existing, usable dirs before StatFs reads the available bytes.
        val stats = StatFs(f.absolutePath)
        val availableBytes2 = stats.availableBytes
        val labelResId = if (isInternal) R.string.internalStorage else R.string.externalStorage
        val sEntry = StorageEntry(f, context.getString(labelResId), availableBytes2, isInternal, isLegacy)
        // This is an exact string match on absolutePath, so a differently spelled path to the same
        // dir is not marked preferred.
        if (preferredPath != null) {
            if (preferredPath == f.absolutePath) {
                sEntry.isPreferred = true
            }
        }
        return sEntry
    }

    /**
     * Sorts by available bytes, largest first. A null entry counts as 0 bytes.
     */
    private class SizeComparator : Comparator<StorageEntry?> {
        override fun compare(o1: StorageEntry?, o2: StorageEntry?): Int {
            return compareSizes(o1, o2)
        }

        fun compareSizes(o1: StorageEntry?, o2: StorageEntry?): Int {
            val s1 = o1?.availableBytes2 ?: 0
            val s2 = o2?.availableBytes2 ?: 0
            // Comparing s2 to s1 reverses the natural order, so 5 GB sorts before 2 GB.
            return s2.compareTo(s1)
        }
    }

    /**
     * Get the storage locations, sorted by their available space (largest first).
     *
     * With API level 28 and prior, it's using the "legacy" File API approach using Environment.getExternalStorageDirectory().
     *
     * @param ctx The current context.
     * @param preferredPath If this [preferredPath] is used by a mount point, its [StorageEntry] will have [StorageEntry.isPreferred] set to 'true'.
     */
    fun getStorageLocations(ctx: android.content.Context, preferredPath: String?): ArrayList<StorageEntry> {
        val appPackageName = ctx.packageName
        val storages = ArrayList<StorageEntry>()
        // Entries can be null for volumes that are not mounted, hence the null checks below.
        val appExternals = ContextCompat.getExternalFilesDirs(ctx, null)

        // Below Android 10, shared storage roots are probed for an "miberen" folder. From Android
        // 10 on, only the app-specific dirs are listed.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            /* the 'legacy' way. */
            @Suppress("DEPRECATION") val sdCard = Environment.getExternalStorageDirectory()
            if (sdCard.exists() && FileUtils.isUsableDir(sdCard)) {
                val f = File(sdCard, "miberen")
                if (f.exists() && FileUtils.isUsableDir(f)) {
                    storages.add(createStorageEntry(ctx, f, isInternal = false, isLegacy = true, preferredPath))
                }
            }

            // the storage roots above the app specific directories
            appExternals.forEachIndexed { index, file ->
                file?.also { fBase ->
                    if (fBase.exists()) {
                        val baseAbsPath = fBase.absolutePath
                        // Example: in "/storage/emulated/0/Android/data/<package>/files", the
                        // prefix up to the package names ".../Android/data". Two parent steps then
                        // reach "/storage/emulated/0".
                        val idx = baseAbsPath.indexOf(appPackageName)
                        // A dir whose path lacks the package name gives no root entry.
                        if (idx != -1) {
                            val pathTilPackage = baseAbsPath.substring(0, idx)
                            val sdCardLink = File(pathTilPackage)
                            if (sdCardLink.exists()) {
                                val sdCard = sdCardLink.parentFile?.parentFile
                                if (sdCard?.exists() == true && FileUtils.isUsableDir(sdCard)) {
                                    val f = File(sdCard, "miberen")
                                    if (f.exists() && FileUtils.isUsableDir(f)) {
                                        storages.add(createStorageEntry(ctx, f, index == 0, isLegacy = false, preferredPath))
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        // This runs on every API level. Below Android 10, a volume can therefore appear twice:
        // once as its "miberen" root and once as its app dir. Only these app dir entries are
        // marked removable.
        appExternals.forEachIndexed { index, file ->
            file?.also { fBase ->
                if (fBase.exists() && FileUtils.isUsableDir(fBase)) {
                    storages.add(createStorageEntry(ctx, fBase, index == 0, isLegacy = false, preferredPath).apply {
                        removable = true
                    })
                }
            }
        }

        if (storages.isNotEmpty()) {
            Collections.sort(storages, SizeComparator())
        }

        return storages
    }
}
