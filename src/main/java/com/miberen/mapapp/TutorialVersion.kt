package com.miberen.mapapp

/**
 * The version of the tutorial shown over the map. The map screen shows the tutorial while the
 * version stored under "pres.tut.version" is older than [latest].
 */
object TutorialVersion {

    /** The tutorial's current version; raise it when the tutorial content changes. */
    fun latest(): Int = 1
}
