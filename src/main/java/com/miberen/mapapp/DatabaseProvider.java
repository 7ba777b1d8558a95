/*
 * Gives access to an SQLiteDatabase through a single getter.
 */
package com.miberen.mapapp;

import android.database.sqlite.SQLiteDatabase;

public interface DatabaseProvider {

    /**
     * Returns the database.
     */
    SQLiteDatabase getDatabase();
}
