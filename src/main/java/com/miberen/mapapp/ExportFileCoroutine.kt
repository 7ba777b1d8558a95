/*
 * Exports the cities database as GPX into the app's export directory.
 */
package com.miberen.mapapp

import app.geo.ContentUriHelper

private suspend fun exportFileCoroutine(activity: BaseMapActivity) =
    ContentUriHelper.getExportDir(activity).let { file ->
        (CitiesDatabase.getInstance(activity) as CitiesDatabase).exportCitiesGpx(
            activity,
            file
        )
    }
