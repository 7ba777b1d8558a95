/*
 * Topographic layer with maximum zoom 13 and capacity 32768, whose legend is one
 * SovietMapDocsFragment.
 */
package com.miberen.mapapp

import android.content.Context

open class MiberenSMMTileCacheInfo protected constructor() : AtlTileCacheInfo(
    R.string.atlTopoRusName,
    "AtlTopoRus",
    ".jpg",
    13,
    true,
    "smm"
) {

    override val capacity = 32768

    override fun getLegendItems(ctx: Context): List<Any>? = listOf(
        SovietMapDocsFragment()
    )
}
