package com.miberen.mapapp

/**
 * Implemented by activities that want to hear when the [CacheLoadingDialog] has loaded the caches.
 */
interface CacheLoadListener {
    fun onCacheLoaded()
}
