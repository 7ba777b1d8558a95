package com.miberen.mapapp

import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.fragment.app.Fragment
import com.squareup.picasso.Picasso
import java.io.File

/**
 * Shows the photo given as argument "photo_uri" in the content area of a details screen. A tap on
 * the photo goes to the host's [Callback.onPhotoClicked]; a tap while there is no photo asks the
 * host to add one.
 */
class PhotoFragment : Fragment() {

    interface Callback {
        fun onPhotoClicked(imgView: ImageView, photoUri: Uri?, photoFile: File?)

        fun onPhotoAddRequested()
    }

    var photoUri: Uri? = null
        private set

    private var imageView: ImageView? = null
    private var scaleType = ImageView.ScaleType.CENTER_CROP

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        photoUri = arguments?.getString("photo_uri")?.let { Uri.parse(it) }
        val iv = ImageView(inflater.context)
        iv.scaleType = scaleType
        iv.setOnClickListener {
            val cb = activity as? Callback ?: return@setOnClickListener
            val uri = photoUri
            if (uri == null) cb.onPhotoAddRequested() else cb.onPhotoClicked(iv, uri, null)
        }
        imageView = iv
        photoUri?.let { Picasso.get().load(it).into(iv) }
        return iv
    }

    override fun onDestroyView() {
        imageView = null
        super.onDestroyView()
    }

    /** Replaces the photo shown. */
    fun showPhoto(uri: Uri) {
        photoUri = uri
        arguments = (arguments ?: Bundle()).apply { putString("photo_uri", uri.toString()) }
        imageView?.let { Picasso.get().load(uri).into(it) }
    }

    fun setScaleType(type: ImageView.ScaleType) {
        scaleType = type
        imageView?.scaleType = type
    }
}
