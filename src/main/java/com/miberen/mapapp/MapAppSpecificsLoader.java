/*
 * Lazily creates one shared MapAppSpecifics and caches it for the whole process. It first builds a
 * class name from the app's package name and creates that class by reflection, then falls back to
 * a class named in a string resource. reset clears the cache so that the next getInstance loads it
 * again.
 */
package com.miberen.mapapp;

import android.content.Context;

import app.geo.Logger;

/**
 * Loads the right MapAppSpecifics implementation for this map app.
 */
public abstract class MapAppSpecificsLoader {

    private static MapAppSpecifics instance;

    /**
     * Get the singleton for this app's MapAppSpecifics.
     *
     * @param ctx Context for {@link #loadSpecifics(Context)}.
     * @return {@link com.miberen.mapapp.MapAppSpecifics}
     */
    public static synchronized MapAppSpecifics getInstance(Context ctx) {
        // If loading fails, the exception leaves instance null, so a later call tries again;
        // synchronized keeps two threads from loading at once.
        if (instance == null) {
            instance = loadSpecifics(ctx.getApplicationContext());
            if (instance == null) {
                throw new IllegalStateException("Can't get MapAppSpecifics");
            }
        }
        return instance;
    }

    private static MapAppSpecifics createSpecifics(String clazzName) {
        try {
            // Needs an accessible no-argument constructor; each of the three reflective failures
            // is logged and turned into null, which sends loadSpecifics to its fallback.
            return (MapAppSpecifics) Class.forName(clazzName).newInstance();
        } catch (ClassNotFoundException e) {
            Logger.e(e);
        } catch (IllegalAccessException e) {
            Logger.e(e);
        } catch (InstantiationException e) {
            Logger.e(e);
        }

        return null;
    }

    static synchronized void reset() {
        if (instance != null) {
            instance = null;
        }
    }

    private static MapAppSpecifics loadSpecifics(Context ctx) {
        String pkgName = ctx.getPackageName();
        // E.g. "a.b.hiking.free" becomes "a.b.hiking", then "hiking", then
        // "com.miberen.mapapp.HikingMapAppSpecifics".
        if (pkgName.endsWith(".free")) {
            // The suffix is cut at its last occurrence, which is the ".free" the check above found
            // at the end.
            pkgName = pkgName.substring(0, pkgName.lastIndexOf(".free"));
        }
        int idx = pkgName.lastIndexOf('.');
        if (idx != -1) {
            pkgName = pkgName.substring(idx + 1);
        }
        // Only the first letter is upper-cased and the rest is kept, so "hiking" becomes "Hiking".
        StringBuilder sb = new StringBuilder(pkgName.substring(0, 1).toUpperCase());
        sb.append(pkgName.substring(1));
        final String clazzName = "com.miberen.mapapp." + sb.toString() + "MapAppSpecifics";

        MapAppSpecifics specifics = createSpecifics(clazzName);
        if (specifics == null) {
            // Used only when the class derived from the package name cannot be created; a null
            // here makes getInstance throw.
            specifics = createSpecifics(ctx.getString(R.string.mapapp_specifics_clazz));
        }
        return specifics;
    }
}
