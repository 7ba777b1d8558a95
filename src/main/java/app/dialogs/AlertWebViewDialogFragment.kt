/*
 * Builds an alert dialog whose only content is a WebView filled from the arguments bundle, either
 * with inline HTML or with a URL to load. When the red-link flag is set, link taps are passed to
 * the host activity if it implements WebViewClickListener, instead of being opened inside the
 * WebView.
 */
package app.dialogs

import android.app.AlertDialog
import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient

/**
 * Show content in the area of WebView.
 */
class AlertWebViewDialogFragment : AlertDialogFragment() {

    /**
     * Implemented by the host activity to receive the URLs of links tapped in the WebView.
     */
    interface WebViewClickListener {
        fun onLinkClicked(urlString: String)
    }

    /**
     * Configure the builder of the alert dialog.
     */
    override fun configureBuilder(formerArgs: Bundle?, builder: AlertDialog.Builder) {
        val context = requireActivity()

        val webView = WebView(context)
        builder.setView(webView)

        formerArgs?.let {
            if (it.containsKey(KEY_RED_LINK_CLICK) && it.getBoolean(KEY_RED_LINK_CLICK)) {
                webView.webViewClient = object : WebViewClient() {
                    // Returning true stops the WebView from navigating; returning false, when the
                    // host is not a listener, lets the WebView open the link itself.
                    override fun shouldOverrideUrlLoading(view: WebView, urlString: String): Boolean {
                        val parent = activity
                        if (parent is WebViewClickListener) {
                            parent.onLinkClicked(urlString)
                            return true
                        }
                        return false
                    }
                }
            }

            // HTML takes precedence: if the HTML key is present, the href key is ignored, even
            // when the HTML value is null and nothing is loaded.
            if (it.containsKey(KEY_MSG_HTML)) {
                val htmlText = it.getString(KEY_MSG_HTML)
                htmlText?.let { text ->
                    webView.loadData(text, "text/html", "utf-8")
                }
            } else if (it.containsKey(KEY_MSG_HREF)) {
                it.getString(KEY_MSG_HREF)?.let { urlText ->
                    webView.loadUrl(urlText)
                }
            }
        }
    }

    companion object {

        const val KEY_MSG_HTML = "msg_html"

        const val KEY_MSG_HREF = "msg_href"

        const val KEY_RED_LINK_CLICK = "red_link_click"
    }
}
