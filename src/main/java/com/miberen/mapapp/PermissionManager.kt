package com.miberen.mapapp

import android.app.Activity
import android.app.Application
import android.content.Context

/**
 * Answers whether a feature bit may be used, through the flavour's feature object
 * ([MapFeature.ensurePermissions]).
 */
class PermissionManager private constructor(private val app: Application) {

    class PermissionChecker(private val feature: MapFeature) {
        fun hasPermission(act: Activity, flag: Int): Boolean = feature.ensurePermissions(act, flag)
    }

    fun getPermissionChecker(ctx: Context): PermissionChecker =
        PermissionChecker(MapAppSpecificsLoader.getInstance(ctx).createDownloader(app))

    companion object {
        fun getInstance(ctx: Context) = PermissionManager(ctx.applicationContext as Application)
    }
}
