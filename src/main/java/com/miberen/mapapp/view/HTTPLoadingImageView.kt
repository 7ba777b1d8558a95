package com.miberen.mapapp.view

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.net.HttpURLConnection
import java.net.URL

/**
 * Image view that loads its image from an http(s) address; a failed load goes to the error
 * listener.
 */
open class HTTPLoadingImageView(ctx: Context, attrs: AttributeSet?) : AppCompatImageView(ctx, attrs) {

    /** Told when an image cannot be loaded. */
    interface BaseCompassView {
        fun onLoadError(errMsg: String)
    }

    private var errorListener: BaseCompassView? = null
    private var loading: Job? = null

    fun setErrorListener(listener: BaseCompassView?) {
        errorListener = listener
    }

    fun setImageURL(url: String?) {
        loading?.cancel()
        if (url == null) {
            errorListener?.onLoadError("no image url")
            return
        }
        loading = CoroutineScope(Dispatchers.Main).launch {
            try {
                val bmp = withContext(Dispatchers.IO) { load(url) }
                if (bmp != null) setImageBitmap(bmp) else errorListener?.onLoadError("no image at $url")
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                errorListener?.onLoadError("$url: ${e.message}")
            }
        }
    }

    private fun load(url: String): Bitmap? {
        val con = URL(url).openConnection() as HttpURLConnection
        try {
            if (con.responseCode != HttpURLConnection.HTTP_OK) return null
            return con.inputStream.use { BitmapFactory.decodeStream(it) }
        } finally {
            con.disconnect()
        }
    }

    override fun onDetachedFromWindow() {
        loading?.cancel()
        super.onDetachedFromWindow()
    }
}
