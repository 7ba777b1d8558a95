package com.miberen.mapapp

/**
 * A layer that hears how loading its tile address from the geo service went.
 */
typealias IAtlTileCacheInfo = MessageListener
