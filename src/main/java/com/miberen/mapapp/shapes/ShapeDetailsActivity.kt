/*
 * Loads the shape and its source by the extra's id and finishes when either is missing. Otherwise
 * it shows the name, description, element counts and formatted location, one per line, in a plain
 * text view titled with the name.
 */
package com.miberen.mapapp.shapes

import android.os.Bundle
import android.widget.TextView
import com.miberen.mapapp.BaseToolbarActivity
import com.miberen.mapapp.CoordFormatProvider
import com.miberen.mapapp.R
import waypoints.ShapesManager

/** The details of the stored shape of the extra "shapeId": its name, description, elements and first point. */
class ShapeDetailsActivity : BaseToolbarActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val id = intent.getLongExtra("shapeId", -1L)
        val mgr = ShapesManager.getInstance(this)
        val shape = mgr.getByIds(longArrayOf(id)).firstOrNull()
        val src = mgr.getSource(id)
        if (shape == null || src == null) {
            finish()
            return
        }
        title = shape.name
        // listOfNotNull drops a missing name, description or location, so no empty line shows for
        // them.
        val lines = listOfNotNull(
            shape.name,
            shape.description,
            getString(R.string.shapeElements, src.points.size, src.polylines.size, src.features.size),
            shape.location?.let { CoordFormatProvider.createFromDefaultPrefs(this).formatLocationWithType(this, it) },
        )
        setContentView(TextView(this).apply {
            setPadding(32, 32, 32, 32)
            text = lines.joinToString("\n")
        })
    }
}
