/*
 * Loads caches from a directory passed in the arguments and shows the outcome. onCreate reads the
 * "cache_root" path into cacheRoot, and onCreateView reads it back. When the directory exists,
 * onCreateView runs GDALAppStartInitializer on it on an IO thread, then returns to the main thread
 * to flip the view to its result page. On success it shows a done message and calls
 * dismissWhenLoaded after 300 ms; on failure it shows an error icon and the exception text. A
 * missing or nonexistent path starts no work.
 */
package com.miberen.mapapp

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.ViewFlipper
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.geo.Logger
import app.geo.NetworkChecker
import java.io.File

/**
 * Loading of some caches will be done from here.
 *
 */
class CacheLoadingDialog : DialogFragment() {

    /**
     * Stays null when the "cache_root" argument is absent, and then onCreateView starts no
     * loading.
     */
    private var cacheRoot: File? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        arguments?.also { b ->
            b.getString("cache_root")?.also {
                cacheRoot = File(it)
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val v = inflater.inflate(R.layout.dlgCacheLoading, container, false)

        val flipper = v.findViewById<ViewFlipper>(R.id.viewFlipper)
        val iv = v.findViewById<ImageView>(R.id.ivStatus)
        val tv = v.findViewById<TextView>(R.id.tvStatus)

        val ctx = context
        val rootPath = cacheRoot
        // Without a context, a root path or an existing directory, the dialog stays on its first
        // flipper page.
        if (ctx != null && rootPath != null && rootPath.exists()) {
            // Written on the IO thread and read only after withContext returns, so the two
            // accesses never overlap.
            var exc: Throwable? = null

            CoroutineScope(Dispatchers.Main).launch {
                withContext(Dispatchers.IO) {
                    try {
                        GDALAppStartInitializer().initialize(ctx, rootPath)
                    } catch (e: Exception) {
                        Logger.logError(e)
                        exc = e
                    }
                }

                // The view is only updated if the fragment still has a context once loading
                // finishes.
                context?.also { ctx ->
                    flipper.displayedChild = 1
                    if (exc == null) {
                        tv.setText(R.string.loadingDone)
                        // The 300 ms delay keeps the "done" text visible briefly before
                        // dismissWhenLoaded runs.
                        tv.postDelayed({ dismissWhenLoaded() }, 300)
                    } else {
                        iv.setImageDrawable(ContextCompat.getDrawable(ctx, R.drawable.icError))
                        // Prefers the localized message and falls back to the plain message.
                        tv.text = exc?.localizedMessage ?: exc?.message
                    }
                }
            }
        }

        return v
    }

    private fun dismissWhenLoaded() {

        // Dismisses only while the activity is alive and implements CacheLoadListener. Otherwise the
        // dialog stays open showing "done".
        activity?.also { act ->
            if (NetworkChecker.isOnline(act)) {
                if (act is CacheLoadListener) {
                    dismiss()
                    act.onCacheLoaded()
                }
            }
        }
    }

    companion object
}
