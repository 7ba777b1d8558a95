/*
 * Declares two callbacks: put, taking a String key and TileResult, and clear.
 */
package com.miberen.mapapp;

public interface CacheListener {
    void put(String key, TileResult value);

    void clear();
}
