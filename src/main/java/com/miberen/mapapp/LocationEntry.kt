package com.miberen.mapapp

import android.location.Location
import model.DBItem

/**
 * location is not part of the constructor and stays null until a caller assigns it.
 */
class LocationEntry constructor(id: Long, name: String, val timestamp: Long, val description: String?, enabled: Boolean) : DBItem(id, name, enabled) {
    var location: Location? = null

    /** The id of the synced copy; -1 while the entry is not synced. */
    var globalId = -1L
}
