/*
 * Shows one photo full screen, using the thumbnail path, photo URI and title passed as intent
 * extras. When the URI resolves to a local file, its EXIF data is read first, so loadImage can
 * rotate the view to match and the EXIF dialog has data to show. Picasso loads the image
 * asynchronously. On success the image fades in while the shared-element placeholder fades out,
 * and going back reverses this before the return transition. The menu offers saving to the media
 * store when a URI is present, and sharing.
 */
package com.miberen.mapapp

import android.animation.ValueAnimator
import android.net.Uri
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.ImageView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.view.ViewCompat
import androidx.exifinterface.media.ExifInterface

import com.miberen.mapapp.ui.ScalableImageView
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso

import java.io.File

import app.dialogs.AlertDialogFragment
import app.geo.DialogHelper
import app.geo.Logger
import app.geo.PhotoHelper

/**
 * Shows a photo in full screen.
 */
class ViewPhotoActivity : AppCompatActivity(), ScalableImageView.ScaleListener {

    private lateinit var imageView: ScalableImageView
    private lateinit var imageViewTransition: ImageView
    private lateinit var toolbar: Toolbar

    private var photoUri: Uri? = null
    private var thumbnailFile: File? = null
    private var exifInterface: ExifInterface? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_view_photo)
        imageView = findViewById(R.id.piv_image)
        imageViewTransition = findViewById(R.id.iv_trans_view)
        // The shared-element transition runs on this placeholder view, not on the scalable image.
        ViewCompat.setTransitionName(imageViewTransition, "view:image")
        toolbar = findViewById(R.id.vp_ab)
        setSupportActionBar(toolbar)
        supportActionBar?.apply {
            setDisplayShowTitleEnabled(true)
            setHomeButtonEnabled(true)
            setDisplayHomeAsUpEnabled(true)
        }

        intent.extras?.also { extras ->

            if (extras.containsKey("thumb_fpath")) {
                extras.getString("thumb_fpath")?.let { thumbPath ->
                    val file = File(thumbPath)
                    // The thumbnail path is kept only if the file exists.
                    if (file.exists())
                        thumbnailFile = file
                }
            }

            if (extras.containsKey("photo_uri")) {
                val fullResUri = Uri.parse(extras.getString("photo_uri"))
                // exifInterface has to be set before loadFullSizeImage2, because loadImage reads
                // the rotation from it.
                fullResUri?.let { uri ->
                    PhotoHelper.findPhotoFile(this, uri)?.let { photoExisting ->
                        exifInterface = ExifInterface(photoExisting.absolutePath)
                    }
                    loadFullSizeImage2(uri)
                }

                photoUri = fullResUri
            }

            if (extras.containsKey("title")) {
                supportActionBar?.title = extras.getString("title")
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menu.add(0, 1, 0, R.string.save)
            .setIcon(R.drawable.ic_save)
            .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        menu.add(0, 2, 0, R.string.share)
            .setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
        return true
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        menu.findItem(1)?.also {
            // Saving is offered only when a photo URI was passed.
            it.isVisible = photoUri != null
        }
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            1 -> {
                photoUri?.apply {
                    PhotoHelper.saveToMediaStore(this@ViewPhotoActivity, this)
                }
                true
            }
            2 -> {
                try {
                    photoUri?.let {
                        PhotoHelper.shareImage(this@ViewPhotoActivity, it)
                    }
                } catch (e: Exception) {
                    Logger.logException(e)
                }
                true
            }
            3 -> {
                val dialog = AlertDialogFragment()
                val args = Bundle()
                args.putString("title", "ExifData")
                // exifInterface must have been set in onCreate from a local file. The dialog shows
                // no negative button.
                args.putString(
                    "msg",
                    PhotoHelper.buildExifInfo(this@ViewPhotoActivity, exifInterface!!)
                )
                args.putBoolean("bt.neg.visible", false)
                dialog.arguments = args
                DialogHelper.showDialog(supportFragmentManager, dialog)
                true
            }
            android.R.id.home -> {
                supportFinishAfterTransition()
                true
            }
            else -> false
        }
    }

    override fun supportFinishAfterTransition() {
        // The scalable image is hidden and the placeholder made fully opaque, so the return
        // transition animates the placeholder.
        imageView.visibility = View.GONE
        imageViewTransition.alpha = 1f
        super.supportFinishAfterTransition()
    }

    override fun onScaleChanged(state: Float) {
        // nothing to do right now...
    }

    private fun loadImage(uri: Uri) {
        // fit() together with centerInside() scales the image to the view's measured size without
        // cropping.
        val rPicasso = Picasso.get().load(uri).fit()

        rPicasso.centerInside().into(imageView, object : Callback {
            override fun onError(e: Exception?) {
                // nothing we'd like to do right now...
            }

            override fun onSuccess() {
                // A 300 ms cross-fade: at value 0.25 the photo has alpha 0.25 and the placeholder
                // 0.75.
                ValueAnimator.ofFloat(0f, 1f).apply {
                    repeatCount = 0
                    interpolator = AccelerateDecelerateInterpolator()
                    duration = 300
                    addUpdateListener { animateAlpha(this) }
                }.start()
            }

            private fun animateAlpha(animation: ValueAnimator) {
                val alpha = animation.animatedValue as Float
                imageView.alpha = alpha
                imageViewTransition.alpha = 1f - alpha
            }
        })

        // Rotation is applied straight away, while the Picasso load is still running. A missing
        // EXIF rotation (0) leaves the view unrotated.
        val rotation = PhotoHelper.getRotationDegrees(exifInterface)
        if (rotation != 0f) {
            imageView.rotation = rotation
        }
    }

    private fun loadFullSizeImage2(uri: Uri) {
        loadImage(uri)
        Logger.logInfo("loadFullSizeImage()")
    }

    companion object
}
