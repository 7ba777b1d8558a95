/*
 * Shows a web page in a WebView and turns clicks on links whose URL contains a configured file
 * extension into downloads. A matching click stores the link in downloadUrl, fetches the file size
 * in the background and then shows a confirmation dialog targeting this fragment. The dialog's
 * positive result arrives in onResult, which on Android 9 and lower first requests storage write
 * permission. startDownload then hands a DownloadRequest to DownloadStarter and shows either a
 * progress dialog or an error dialog. All settings come from fragment arguments read in onCreate,
 * and an optional back menu item follows the WebView history.
 */
package com.miberen.mapapp

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment

import app.dialogs.AlertDialogFragment
import app.geo.DialogHelper
import app.geo.DistanceUnits
import app.geo.Logger as ErrorReporter
import com.miberen.mapapp.R.string as SharedStrings

import com.miberen.mapapp.download.DownloadDialogFragment
import com.miberen.mapapp.download.DownloadRequest
import com.miberen.mapapp.download.DownloadStarter

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import com.miberen.mapapp.R.string as StringIds
import com.miberen.mapapp.R.drawable as TrackIconIds

/**
 * Fragment shows a web page and allows to download files from the web page by pressing on links.
 */
class DownloadWebFragment : Fragment(), AlertDialogFragment.Callback {

    private lateinit var webView: WebView

    /**
     * Page loaded when the view is created; nothing is loaded when the argument is absent.
     */
    private var startUrl: String? = null
    /**
     * Written by showDownloadPrompt and read later by startDownload, after confirmation or a
     * permission grant.
     */
    private var downloadUrl: String? = null
    /**
     * When null, buildDownloadUri falls back to the cache root directory.
     */
    private var downloadDir: File? = null
    private var contentTypeId: String = ""
    private var downloadName: String? = null
    /**
     * Matched as a substring of the link, not as a suffix; null turns off link interception
     * entirely.
     */
    private var fileExtension: String? = null
    private var mimeType: String? = null
    private var showGoBack: Boolean = false
    /**
     * Cached after each page load so that onPrepareOptionsMenu can enable the back item without
     * querying the WebView.
     */
    private var canGoBack: Boolean = false

    /**
     * Requires downloadUrl to be set whenever downloadName is null. For example, the link
     * "a/b/map.zip" with no name and no directory gives the file map.zip in the cache root.
     */
    private fun buildDownloadUri(ctx: Context): Uri {
        val dir = downloadDir ?: UnitConverter.getCacheRootDir(ctx)
        val name = downloadName ?: downloadUrl!!.let { it.substring(it.lastIndexOf("/") + 1) }

        return Uri.fromFile(File(dir, name))
    }

    private fun showDownloadPrompt(url: String) {
        downloadUrl = url

        // The size request runs on the IO dispatcher and the dialog is built back on Main. len is
        // -1 on any error, and also when the server reports no length, so the size is then left
        // out of the message.
        CoroutineScope(Dispatchers.Main).launch {
            val len = withContext(Dispatchers.IO) {
                try {
                    val conn = URL(url).openConnection()
                    try {
                        conn.connect()

                        conn.contentLength.toLong()
                    } finally {
                        (conn as? HttpURLConnection)?.disconnect()
                    }
                } catch (e: Exception) {
                    ErrorReporter.log(e)
                    -1L
                }
            }

            // If the fragment was detached while the size was being fetched, the context is null
            // and no dialog appears.
            context?.let { ctx ->
                AlertDialogFragment().apply {
                    val args = Bundle()
                    val msg = StringBuilder(this@DownloadWebFragment.getString(SharedStrings.download))
                    // Only the last path segment is shown, so a link ending in "/maps/map.zip"
                    // appears as 'map.zip', followed by the size in parentheses when it is known.
                    msg.append(" '").append(url.substring(url.lastIndexOf("/") + 1)).append("'")
                    if (len != -1L) {
                        msg.append(" (").append(DistanceUnits.formatBytes(ctx, len)).append(")")
                    }
                    msg.append(" ?")
                    args.putString("msg", msg.toString())
                    args.putString("bt.pos.txt", this@DownloadWebFragment.getString(SharedStrings.download))
                    arguments = args
                    // The target fragment registration with request code 123 lets the dialog reach
                    // this fragment as its Callback.
                    setTargetFragment(this@DownloadWebFragment, 123)
                }.let { frag -> DialogHelper.showDialog(this@DownloadWebFragment, frag) }
            }
        }
    }

    private fun startDownload() {
        // Returns silently when no link was chosen or when the fragment is no longer attached.
        val durl = downloadUrl ?: return
        val ctx = context ?: return

        val dlRequest = DownloadRequest(
            durl,
            buildDownloadUri(ctx),
            downloadName ?: "",
            contentTypeId
        ).apply {
            // The download is allowed on any network, skips the mount point check and does not
            // update the media scanner.
            wifiOnly = false
            validateMountPoint = false
            updateMediaScanner = false
        }

        val dlStarter = DownloadStarter.getInstance(ctx)
        val result = dlStarter.start(ctx, dlRequest)

        // On success, the progress dialog receives the same request. On failure, an error alert
        // shows the starter's message with its negative button hidden.
        if (result.success) {
            val dlFragment = DownloadDialogFragment().apply {
                arguments = bundleOf("arequest" to dlRequest, "finish_act_on_dl_finish" to true)
            }
            DialogHelper.showDialog(this, dlFragment)
        } else {
            val f = AlertDialogFragment().apply {
                arguments = bundleOf(
                    "title" to this@DownloadWebFragment.getString(StringIds.error),
                    "msg" to (result.message ?: ""),
                    "bt.neg.visible" to false
                )
            }
            DialogHelper.showDialog(this, f)
        }
    }

    override fun onDismissed(requestCode: Int) {
        /* unused */
    }

    override fun onResult(requestCode: Int, data: Intent?) {
        // The requestCode is not checked here. Request code 345 links the permission request to
        // onRequestPermissionsResult, which resumes the download.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P && ContextCompat.checkSelfPermission(
                requireContext(),
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            requestPermissions(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), 345)
        } else {
            startDownload()
        }
    }

    override fun onResultWithData(requestCode: Int, data: Intent?) {
        /* unused */
    }

    override fun onNeutralClick(requestCode: Int) {
        /* unused */
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Each field keeps its default unless its key is present. When PARAM_DOWNLOAD_DIR is
        // present it must hold a non-null string, or the !! throws.
        arguments?.run {
            if (containsKey(PARAM_URL)) {
                startUrl = getString(PARAM_URL)
            }
            if (containsKey(PARAM_DOWNLOAD_DIR)) {
                downloadDir = File(getString(PARAM_DOWNLOAD_DIR)!!)
            }
            if (containsKey(PARAM_DOWNLOAD_CONTENT_TYPE_ID)) {
                contentTypeId = getString(PARAM_DOWNLOAD_CONTENT_TYPE_ID, "")
            }
            if (containsKey(PARAM_DOWNLOAD_FILENAME)) {
                downloadName = getString(PARAM_DOWNLOAD_FILENAME)
            }
            if (containsKey(PARAM_DOWNLOAD_FILE_EXTENSION)) {
                fileExtension = getString(PARAM_DOWNLOAD_FILE_EXTENSION)
            }
            if (containsKey(PARAM_SHOW_WEB_HISTORY_MENU)) {
                showGoBack = getBoolean(PARAM_SHOW_WEB_HISTORY_MENU)
            }
            if (containsKey(PARAM_MIMETYPE_DOWNLOADS)) {
                mimeType = getString(PARAM_MIMETYPE_DOWNLOADS)
            }
        }

        // The options menu is registered only when the back item is wanted.
        if (showGoBack) {
            setHasOptionsMenu(true)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        if (showGoBack) {
            // Item id 1 is shared with onOptionsItemSelected and onPrepareOptionsMenu.
            menu.add(Menu.NONE, 1, Menu.NONE, StringIds.back)
                .setIcon(TrackIconIds.back)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        // The layout root must be a WebView, or this cast throws.
        webView = inflater.inflate(R.layout.fragment_download_web, container, false) as WebView

        webView.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView, url: String) {
                super.onPageFinished(view, url)
                if (showGoBack) {
                    canGoBack = webView.canGoBack()
                    // Invalidating the menu triggers onPrepareOptionsMenu, which applies the
                    // canGoBack value just stored.
                    activity?.invalidateOptionsMenu()
                }
            }

            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                fileExtension?.let {
                    // Returning true keeps the WebView from loading the link. With the extension
                    // ".zip", a link like "/get/map.zip?v=2" also matches because the test is by
                    // substring.
                    if (url.contains(it)) {
                        showDownloadPrompt(url)
                        return true
                    }
                }

                return false
            }
        }

        startUrl?.also {
            webView.loadUrl(it)
        }

        return webView
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == 1) {
            webView.goBack()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        super.onPrepareOptionsMenu(menu)
        if (showGoBack) {
            menu.findItem(1)?.isEnabled = canGoBack
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        // Only the first result is checked; a denial leaves the download unstarted without any
        // message.
        if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED && requestCode == 345) {
            startDownload()
        }
    }

    companion object {

        /**
         * Argument keys that onCreate reads.
         */
        private const val PARAM_URL = "url"
        private const val PARAM_DOWNLOAD_DIR = "dl.dir"
        private const val PARAM_DOWNLOAD_CONTENT_TYPE_ID = "contentTypeId"
        private const val PARAM_DOWNLOAD_FILENAME = "dl.name"
        private const val PARAM_DOWNLOAD_FILE_EXTENSION = "dl.fext"
        private const val PARAM_SHOW_WEB_HISTORY_MENU = "show.go_back"
        private const val PARAM_MIMETYPE_DOWNLOADS = "mime_type"
    }
}
