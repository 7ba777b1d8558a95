package com.miberen.mapapp;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

/**
 * Callback for authentication related work.
 *
 */
public interface AuthCallback {

    enum AuthStatus {
        NONE,
        /**
         * No network connection.
         */
        NO_NETWORK,
        /**
         * Not signed in.
         */
        NOT_SIGNED_IN,
        COMMUNICATION_ERROR,
        OTHER;

        private static final EnumEntries entries = EnumEntriesKt.enumEntries(values());
    }

    /**
     * Callback with the result of a sign-in.
     *
     * @param authStatus The auth status.
     * @param msg        A message.
     */
    void onSignInResult(AuthStatus authStatus, String msg);
}
