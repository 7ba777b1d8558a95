/*
 * Simulates a long-running job by counting from 0 towards count in steps of step, sleeping delayMs
 * before each step and reporting the start, each step and the end to the service of
 * LongRunningTask. run sets the running flag first and clears it last. Cancellation is checked at
 * the top of each step, so a cancel takes effect before the next sleep. The pending intent set in
 * the constructor opens the cached maps list.
 */
package com.miberen.mapapp.lrt;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.miberen.mapapp.CachedMapsListFragmentActivity;

/**
 * Task that simulates work by counting up in steps.
 */
public final class FakeTask extends LongRunningTask {

    public static final Companion Companion = new Companion();

    public static final class Companion {
        private Companion() {
        }
    }

    public FakeTask(Activity startingActivity, int count, int step, int delayMs) {
        super(startingActivity, "com.miberen.mapapp.lrt.FakeTask");
        this.count = count;
        this.step = step;
        this.delayMs = delayMs;

        Context ctx = startingActivity.getApplicationContext();
        // With FLAG_ONE_SHOT the pending intent can be sent only once; request code 0 is used.
        setPendingIntent(PendingIntent.getActivity(ctx, 0, new Intent(ctx, CachedMapsListFragmentActivity.class),
                PendingIntent.FLAG_ONE_SHOT));
    }

    @Override
    public String getTitle(Context ctx) {
        return "A Fake...";
    }

    private final int count;
    private final int step;
    private final int delayMs;

    @Override
    public void run() {
        setRunning(true);
        // count is passed as the total that the later progress values refer to.
        getService().onTaskStarted(this, count);

        int total = 0;
        // The value reported is the one before the increment: with count 10 and step 3 the reports
        // are 0, 3, 6 and 9.
        for (; total < count; total += step) {
            if (isCancelled()) break;
            SystemClock.sleep(delayMs);
            String progress = "Fake " + total + " von " + count + " ...";
            getService().onTaskProgress(this, total, progress);
        }

        // Success needs total to reach count. With count 10 and step 3 the loop ends at
        // 12 and reports finished; a cancelled run ends below count.
        boolean success = total >= count;

        getService().onTaskFinished(this, success ? "Fake finished!" : "Fake stopped.",
                success);
        setRunning(false);
    }
}
