package core

import android.content.Context
import com.miberen.mapapp.ServiceLocator

/**
 * Sets up the plugin core once per start, off the main thread: the flavour's plugin set is built
 * here, so the first search or marker lookup on the map does not build it.
 */
object CoreInitializer {

    @JvmStatic
    fun initialize(ctx: Context) {
        val appCtx = ctx.applicationContext
        ServiceLocator.getInstance(appCtx).getTileCache(appCtx)
    }
}
