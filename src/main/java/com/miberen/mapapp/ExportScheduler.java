package com.miberen.mapapp;

/**
 * Interface for requesting some action for an export.
 *
 */
public interface ExportScheduler {

    /**
     * Request export.
     *
     * @param exportType Type.
     * @param exportMode The mode.
     * @param ids        Record ids.
     */
    void requestExport(ExportListener.ExportType exportType, int exportMode, long... ids);
}
