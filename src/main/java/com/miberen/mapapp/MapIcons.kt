package com.miberen.mapapp

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.drawable.Drawable
import androidx.core.content.ContextCompat

/**
 * The icons for waypoints and track ends on the map and in lists. Waypoints store an icon by its
 * id ("mapicon_id") or by its key; both lead to the same [MapIconType].
 */
class MapIcons(ctx: Context) {

    private val appContext = ctx.applicationContext ?: ctx
    private val icons = HashMap<MapIconType, MapIcon>()

    enum class MapIconCategory(val id: Int) {
        Waypoint(1),
        Track(2);

        companion object {
            @JvmStatic
            fun fromId(id: Int) = values().firstOrNull { it.id == id }
        }
    }

    /**
     * Each icon with its stored id and key, its category, and where its image is anchored on the
     * map point (pins by the bottom centre, track marks by their centre).
     */
    enum class MapIconType(
        private val id: Int,
        val key: String,
        val category: MapIconCategory,
        val resId: Int,
        val anchorX: Float,
        val anchorY: Float
    ) {
        WaypointRed(1, "wp_red", MapIconCategory.Waypoint, R.drawable.mapicon_wp_red, 0.5f, 1f),
        WaypointOrange(2, "wp_orange", MapIconCategory.Waypoint, R.drawable.mapicon_wp_orange, 0.5f, 1f),
        WaypointYellow(3, "wp_yellow", MapIconCategory.Waypoint, R.drawable.mapicon_wp_yellow, 0.5f, 1f),
        WaypointGreen(4, "wp_green", MapIconCategory.Waypoint, R.drawable.mapicon_wp_green, 0.5f, 1f),
        WaypointBlue(5, "wp_blue", MapIconCategory.Waypoint, R.drawable.mapicon_wp_blue, 0.5f, 1f),
        WaypointViolet(6, "wp_violet", MapIconCategory.Waypoint, R.drawable.mapicon_wp_violet, 0.5f, 1f),
        TrackStart(100, "track_start", MapIconCategory.Track, R.drawable.mapicon_track_start, 0.5f, 0.5f),
        TrackEnd(101, "track_end", MapIconCategory.Track, R.drawable.mapicon_track_end, 0.5f, 0.5f),
        TrackSegmentStart(102, "track_seg_start", MapIconCategory.Track, R.drawable.mapicon_track_start, 0.5f, 0.5f),
        TrackSegmentEnd(103, "track_seg_end", MapIconCategory.Track, R.drawable.mapicon_track_end, 0.5f, 0.5f);

        fun iconId() = id
    }

    /** One icon image; [id] is its stored id, [resId] its drawable. */
    open class MapIcon(ctx: Context, val id: Int, val resId: Int) {
        internal var type: MapIconType? = null
        private val drawable: Drawable? = ContextCompat.getDrawable(ctx, resId)

        val iconResId get() = resId

        fun width() = drawable?.intrinsicWidth?.coerceAtLeast(0) ?: 0

        fun height() = drawable?.intrinsicHeight?.coerceAtLeast(0) ?: 0

        fun anchorX() = type?.anchorX ?: 0.5f

        fun anchorY() = type?.anchorY ?: 1f

        /** The text below an icon starts this far under its bottom edge. */
        fun offsetY() = 0f

        /** Draws the icon with its anchor on (x, y); a selected icon gets a halo behind it. */
        fun draw(canvas: Canvas, x: Float, y: Float, scale: Float, selected: Boolean) {
            val d = drawable ?: return
            val w = width() * scale
            val h = height() * scale
            val left = x - w * anchorX()
            val top = y - h * anchorY()
            if (selected) {
                canvas.drawCircle(left + w / 2, top + h / 2, maxOf(w, h) * 0.75f, haloPaint)
            }
            d.setBounds(left.toInt(), top.toInt(), (left + w).toInt(), (top + h).toInt())
            d.draw(canvas)
        }

        fun draw(canvas: Canvas, x: Float, y: Float) = draw(canvas, x, y, 1f, false)

        fun draw(canvas: Canvas, p: geo.ScreenPoint) = draw(canvas, p.x, p.y)

        private companion object {
            val haloPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0x663399FF }
        }
    }

    fun iconFor(iconType: MapIconType): MapIcon = icons.getOrPut(iconType) {
        MapIcon(appContext, iconType.iconId(), iconType.resId).also { it.type = iconType }
    }

    fun getIcon(iconType: MapIconType) = iconFor(iconType)

    /** The icon stored under this id (0, a waypoint's default, is the first waypoint icon), or null for an unknown id. */
    fun getIcon(id: Int): MapIcon? = MapIconType.values().firstOrNull { it.iconId() == id || id == 0 }?.let { iconFor(it) }

    fun getIconById(id: Int) = getIcon(id)

    fun getMapIcon(code: Int) = getIcon(code)

    /** The icon stored under this key (or its id as text), or null. */
    fun findIcon(key: String?): MapIcon? {
        if (key == null) return null
        MapIconType.values().firstOrNull { it.key == key }?.let { return iconFor(it) }
        return key.toIntOrNull()?.let { getIcon(it) }
    }

    fun drawIcon(canvas: Canvas, key: String?, x: Float, y: Float, scale: Float, selected: Boolean) {
        findIcon(key)?.draw(canvas, x, y, scale, selected)
    }

    companion object {
        @JvmStatic
        fun typesFor(category: MapIconCategory) = MapIconType.values().filter { it.category == category }

        /** The ids of a category's icons, in display order. */
        @JvmStatic
        fun getIconCodes(category: MapIconCategory) = typesFor(category).map { it.iconId() }

        @JvmStatic
        fun getIconDefs(category: MapIconCategory) = getIconCodes(category)
    }
}
