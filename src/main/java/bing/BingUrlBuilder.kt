package bing

typealias BingUrlBuilder = com.miberen.mapapp.TileUrlBuilder.BingUrlBuilder
