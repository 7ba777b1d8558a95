package com.miberen.mapapp;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public interface ExportListener {

    enum ExportType {
        WAYPOINT,
        TRACK,
        ROUTE,
        BLK_DOWNLOAD;

        private static final EnumEntries entries = EnumEntriesKt.enumEntries(values());
    }

    /**
     * Callback.
     *
     * @param type Export type.
     * @param ids  Affected record ids.
     */
    void onExportStarted(ExportType type, long[] ids);

    /**
     * Callback.
     *
     * @param type Export type.
     * @param ids  Affected record ids.
     */
    void onExportCancelled(ExportType type, long[] ids);
}
