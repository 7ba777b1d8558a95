package waypoints

import android.content.Context

/**
 * The styles of the shapes drawn on the map; one instance per application, had through
 * `StyleRepository[ctx]`.
 */
class StyleRepository private constructor(val context: Context) {

    companion object {
        @Volatile
        private var instance: StyleRepository? = null

        operator fun get(ctx: Context): StyleRepository =
            instance ?: synchronized(this) {
                instance ?: StyleRepository(ctx.applicationContext).also { instance = it }
            }
    }
}
