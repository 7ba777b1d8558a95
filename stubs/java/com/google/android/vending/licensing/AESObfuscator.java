// Stand-in for the Google Play licensing library (LVL), which no registry serves: the obfuscator
// LicenseGuard hands to its policy. The stand-in policy stores nothing, so it only keeps its keys.
package com.google.android.vending.licensing;

public class AESObfuscator {
    private final byte[] salt;
    private final String applicationId;
    private final String deviceId;

    public AESObfuscator(byte[] salt, String applicationId, String deviceId) {
        this.salt = salt;
        this.applicationId = applicationId;
        this.deviceId = deviceId;
    }
}
