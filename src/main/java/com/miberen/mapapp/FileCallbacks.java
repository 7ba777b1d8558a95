package com.miberen.mapapp;

import java.io.File;

public abstract class FileCallbacks {

    public interface FileResultListener {

        /**
         * Callback to deliver the result of a file retrieval.
         *
         * @param success True if ok.
         * @param tileInfo The result info.
         * @param file The file.
         */
        void onResult(boolean success, TileResult tileInfo, File file);
    }
}
