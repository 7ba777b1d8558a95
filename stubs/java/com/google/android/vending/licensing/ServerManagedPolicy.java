// Stand-in for the Google Play licensing library (LVL), which no registry serves: the policy
// LicenseGuard builds. No licence server answers here, so it never holds a licence.
package com.google.android.vending.licensing;

import android.content.Context;

public class ServerManagedPolicy implements Policy {
    private final Context context;
    private final AESObfuscator obfuscator;

    public ServerManagedPolicy(Context context, AESObfuscator obfuscator) {
        this.context = context;
        this.obfuscator = obfuscator;
    }
}
