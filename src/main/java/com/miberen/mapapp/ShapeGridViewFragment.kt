/*
 * Builds a bare FrameLayout as the fragment's view and adds a ShapeListFragment to it as a child
 * fragment.
 */
package com.miberen.mapapp

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import app.shapes.list.ShapeListFragment

/** The shapes screen's content: the list of the stored shapes ([ShapeListFragment]). */
class ShapeGridViewFragment : GridFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // The child transaction needs a view id to find this container.
        val box = FrameLayout(inflater.context).apply { id = R.id.content_container }
        // After recreation, the child fragment manager restores the list itself. Adding it again
        // would stack a second list.
        if (savedInstanceState == null) {
            childFragmentManager.beginTransaction().add(box.id, ShapeListFragment()).commit()
        }
        return box
    }
}
