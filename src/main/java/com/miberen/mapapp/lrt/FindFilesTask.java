/*
 * Walks the tree under startDir with FileUtils.visitFiles and collects each visited entry whose
 * kind (file or folder) matches the target type and whose name ends with matchExpr. The service
 * gets one progress message before the walk and one finish message with the match count after it.
 * The running flag is set at the start of run and cleared just before the finish call. ENDSWITH is
 * the only match mode, and the visitor applies that suffix test whatever mode was given.
 */
package com.miberen.mapapp.lrt;

import android.app.Activity;
import android.content.Context;

import app.geo.FileUtils;
import com.miberen.mapapp.util.Visitor;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Task to find files in a starting directory.
 */
public final class FindFilesTask extends LongRunningTask {

    private final File startDir;
    private final TargetType type;
    private final MatchMode match;
    private final String matchExpr;

    public enum TargetType {
        FILE, FOLDER
    }

    public enum MatchMode {
        ENDSWITH
    }

    public FindFilesTask(Activity activity, File startDir, TargetType type, MatchMode match, String matchExpr) {
        super(activity);
        this.startDir = startDir;
        this.type = type;
        this.match = match;
        this.matchExpr = matchExpr;
    }

    @Override
    public String getTitle(Context ctx) {
        return "Searching for matching files...";
    }

    @Override
    public void run() {
        setRunning(true);
        getService().onTaskProgress(this, -1L, "Started searching for " + matchExpr);

        final List<File> matches = new ArrayList<File>();

        FileUtils.visitFiles(this.startDir, new Visitor<File>() {

            @Override
            public void visit(File t) {

                // The kind is checked before the name, so a folder whose name ends with the suffix
                // is skipped in a file search, and the reverse.
                if (type == TargetType.FILE && !t.isFile()) return;
                if (type == TargetType.FOLDER && !t.isDirectory()) return;

                // String.endsWith is case-sensitive, so "A.MAP" does not match ".map".
                if (t.getName().endsWith(matchExpr)) {
                    matches.add(t);
                }
            }

            @Override
            public boolean isCancelled() {
                // The visitor never reports cancellation, so the walk runs to its end even after
                // the task is cancelled.
                return false;
            }
        });

        String s;
        // Only the number of matches goes into the message; the list itself is not passed to the
        // service.
        if (matches.size() > 0) {
            String dirPath = startDir.getAbsolutePath();
            s = "Found " + matches.size() + " files in " + dirPath;
        } else {
            String dirPath = startDir.getAbsolutePath();
            s = "No matching files found in dir " + dirPath;
        }
        setRunning(false);
        // The success flag is true in both branches, whether or not anything matched.
        getService().onTaskFinished(this, s, true);
    }
}
