package com.miberen.mapapp;

import android.content.Context;

import java.io.File;

public interface FileExporter {

    File exportFile(Context context, ExportShareHelper.ExportFormat format, File targetFile, String coordFormat, long[] ids);
}
