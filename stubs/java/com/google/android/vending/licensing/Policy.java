// Stand-in for the Google Play licensing library (LVL), which no registry serves: the policy type
// with the reasons LicenseGuard reads.
package com.google.android.vending.licensing;

public interface Policy {
    int NOT_LICENSED = 0x0231;
    int RETRY = 0x0123;
}
