package com.miberen.mapapp;

/** Told about the progress of a waypoint file import (handed to FileExporter imports). */
public interface FileImportListener {
}
