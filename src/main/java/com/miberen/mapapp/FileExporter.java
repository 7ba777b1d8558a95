package com.miberen.mapapp;

import android.content.Context;
import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;

import app.io.ParseOptions;

public interface FileExporter {

    File exportFile(Context context, ExportShareHelper.ExportFormat format, File targetFile, String coordFormat, long[] ids);

    /**
     * Reads the waypoints of a file into the store, in a new group when forceGroup is given.
     * With no format given it is derived from the uri.
     * @return the ids of the stored waypoints, or null when nothing was imported
     */
    long[] importWaypoints(Context ctx, ExportShareHelper.ExportFormat format, Uri uri, String forceGroup,
                           ParseOptions options, FileImportListener listener) throws IOException, JSONException;

    /** The sync JSON of the items. */
    JSONObject toJSON(long... itemIDs);
}
