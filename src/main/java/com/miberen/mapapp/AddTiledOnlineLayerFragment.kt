package com.miberen.mapapp

/** The name the first online-layer host uses for the online layer form. */
typealias AddTiledOnlineLayerFragment = app.layer.create.OnlineLayerFragment
