// Stand-in for the Google Play licensing library (LVL), which no registry serves. The Play Store
// licence service cannot be reached here, so every check answers "not licensed": dontAllow with
// Policy.NOT_LICENSED, delivered on the main thread as the store's reply would arrive later.
package com.google.android.vending.licensing;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class LicenseChecker {
    private final Context context;
    private final Policy policy;
    private final String encodedPublicKey;
    private Handler handler = new Handler(Looper.getMainLooper());

    public LicenseChecker(Context context, Policy policy, String encodedPublicKey) {
        this.context = context;
        this.policy = policy;
        this.encodedPublicKey = encodedPublicKey;
    }

    public synchronized void checkAccess(final LicenseCheckerCallback callback) {
        if (handler == null) return;
        handler.post(() -> callback.dontAllow(Policy.NOT_LICENSED));
    }

    public synchronized void onDestroy() {
        if (handler != null) handler.removeCallbacksAndMessages(null);
        handler = null;
    }
}
