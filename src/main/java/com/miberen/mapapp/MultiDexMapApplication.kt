package com.miberen.mapapp

import android.content.Context

import androidx.multidex.MultiDex

/**
 * An improved [MapApplication] overriding `attachBaseContext` to do MultiDex install.
 *
 */
class MultiDexMapApplication : MapApplication() {

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        // This comes after super.attachBaseContext, because MultiDex needs the attached context to
        // install the secondary dex files.
        MultiDex.install(this)
    }
}
