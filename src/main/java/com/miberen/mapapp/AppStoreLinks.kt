package com.miberen.mapapp

import android.content.Context

/**
 * Links into the app store the app came from.
 */
object AppStoreLinks {

    /**
     * The app's store page, where the user rates it: the store URI of the app specifics.
     */
    @JvmStatic
    fun getRatingUrl(ctx: Context): String = ServiceLocator.getInstance(ctx).getTileUri()?.toString() ?: ""
}
