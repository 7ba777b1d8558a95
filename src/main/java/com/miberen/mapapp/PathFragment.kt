/*
 * Shows, in a single text view, the path part of a URI passed in the fragment arguments under
 * EXTRA_PATH_URI. Without that argument the text view keeps its layout content.
 */
package com.miberen.mapapp

import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment

class PathFragment : Fragment() {

    private var pathUri: Uri? = null

    private lateinit var tvPath: TextView

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val args = arguments
        if (args != null && args.containsKey(EXTRA_PATH_URI)) {
            // The value is read as a Parcelable, so the caller must store a Uri under this key.
            pathUri = args.getParcelable(EXTRA_PATH_URI)
        }

        val v = inflater.inflate(R.layout.fragment_paths, container, false)

        tvPath = v.findViewById(R.id.fpaths_txt_uri)
        pathUri?.also {
            tvPath.text = it.path
        }

        return v
    }

    companion object {
        const val EXTRA_PATH_URI = "pUri"
    }
}
