package waypoints

import android.content.Context
import app.style.ShapeStyle

/**
 * The styles of the shapes drawn on the map; one instance per application, had through
 * `StyleRepository[ctx]`.
 */
class StyleRepository private constructor(val context: Context) {

    /** Each shape's style by the shape's id, kept while the app runs; a shape without one has the default. */
    val styleSource = HashMap<Long, ShapeStyle>()

    fun styleOf(shapeId: Long): ShapeStyle = styleSource.getOrPut(shapeId) { ShapeStyle() }

    companion object instanceHolder {
        @Volatile
        private var instance: StyleRepository? = null

        operator fun get(ctx: Context): StyleRepository =
            instance ?: synchronized(this) {
                instance ?: StyleRepository(ctx.applicationContext).also { instance = it }
            }

        fun getInstance(ctx: Context) = get(ctx)
    }
}
