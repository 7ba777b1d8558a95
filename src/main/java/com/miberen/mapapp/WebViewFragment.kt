/*
 * Shows an HTML file bundled in the app's assets inside a WebView, taking its path from the
 * fragment arguments. When the "chk_loc" flag is set, it first looks for a localized variant of
 * that asset and uses it only if the asset exists.
 */
package com.miberen.mapapp

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.fragment.app.Fragment
import app.geo.LocalizedAssets

/**
 * Show a given asset.html in a WebView
 *
 */
class WebViewFragment : Fragment() {

    private lateinit var webView: WebView

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        super.onCreateView(inflater, container, savedInstanceState)

        val view = inflater.inflate(R.layout.webViewFragment, container, false)

        webView = view.findViewById(R.id.webView)

        // Without arguments or without the key, the WebView stays empty.
        arguments?.let {
            if (it.containsKey(ARGS_URL_KEY)) {
                // A key that is present with a null value makes this throw.
                var url = it.getString(ARGS_URL_KEY)!!

                val chkLoc = it.getBoolean("chk_loc", false)
                if (chkLoc) {
                    context?.assets?.let { assets ->
                        val split = url.split(".")
                        if (split.size == 2) {
                            val locUrl = LocalizedAssets.localizedName(split[0], ".${split[1]}")
                            if (LocalizedAssets.assetExists(assets, locUrl)) {
                                url = locUrl
                            }
                        }
                    }
                }

                // The path is resolved under the app's assets folder.
                webView.loadUrl("file:///android_asset/$url")
            }
        }

        return view
    }

    companion object {
        const val ARGS_URL_KEY = "asset.html"
    }
}
