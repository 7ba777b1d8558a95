/*
 * Throws ClassCastException for any non-null argument, so only null gets through.
 */
package com.miberen.mapapp;

public abstract class CastChecks {

    public static void requireNull(Object o) {
        if (o != null) {
            throw new ClassCastException();
        }
    }
}
