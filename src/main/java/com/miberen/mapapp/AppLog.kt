package com.miberen.mapapp

/**
 * The [BR] property ids under the names the layer settings view model notifies them by.
 */
object AppLog {
    const val BASE_URL = BR.baseUrl
    const val URL_SUFFIX = BR.urlSuffix
    const val NAME = BR.name
    const val LOCAL_CACHE_NAME = BR.localCacheName
    const val CACHABLE = BR.cachable
    const val OVERLAY = BR.overlay
    const val ENABLED = BR.enabled
    const val FORMAT_INDEX = BR.formatIndex
    const val TILING_INDEX = BR.tilingIndex
    const val HAS_TERMS = BR.hasTerms
    const val TERMS_VISIBILITY = BR.termsVisibility
}
