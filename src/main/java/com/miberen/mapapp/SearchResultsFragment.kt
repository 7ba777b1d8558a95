/*
 * A fragment that inflates the search layout, keeps references to its input field and results
 * list, and removes itself when its close button is tapped.
 */
package com.miberen.mapapp

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView

class SearchResultsFragment : Fragment() {

    /**
     * Both fields are lateinit and assigned only in onCreateView, so reading them before the view
     * is created throws.
     */
    private lateinit var searchInput: EditText
    private lateinit var resultsList: RecyclerView

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        val view = inflater.inflate(R.layout.searchTracks, container, false)

        searchInput = view.findViewById(R.id.searchInput)
        val close = view.findViewById<View>(R.id.closeButton)
        // The removal is committed through the parent fragment manager, the one that holds this
        // fragment.
        close.setOnClickListener {
            parentFragmentManager.beginTransaction()
                .remove(this)
                .commit()
        }

        resultsList = view.findViewById(R.id.resultsList)
        return view
    }
}
