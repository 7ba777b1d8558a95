package tileurl

typealias ZyxUrlBuilder = com.miberen.mapapp.TileUrlBuilder.ZyxUrlBuilder
