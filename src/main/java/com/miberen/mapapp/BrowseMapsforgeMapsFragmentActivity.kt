/*
 * Requests a maps index from the geo service when the activity is first created. When the reply
 * names a download URL, it opens a DownloadWebFragment over its content that saves .map files into
 * a mapsforge directory under the cache root. Sign-in results only show a toast.
 */
package com.miberen.mapapp

import android.content.Context
import android.os.Bundle
import android.widget.Toast
import androidx.fragment.app.Fragment
import app.geo.Logger
import org.json.JSONException
import org.json.JSONObject
import java.io.File

/**
 * Helper activity to browse and download MapsForge maps
 */
class BrowseMapsforgeMapsFragmentActivity : BaseToolbarActivity(), JsonCallback, AuthCallback {

    companion object {
        /**
         * Uses mkdir, not mkdirs, and ignores its result, so the returned directory exists only if
         * the cache root already did.
         */
        fun getMapsDir(ctx: Context): File {
            val mapsRootDir = File(UnitConverter.getCacheRootDir(ctx), "mapsforge")
            if (!mapsRootDir.exists()) mapsRootDir.mkdir()
            return mapsRootDir
        }
    }

    override fun onJson(json: JSONObject?) {
        // The reply arrives asynchronously, so it is dropped once the activity is finishing.
        if (isFinishing) return

        try {
            when {
                json != null && json.has("result") -> {

                    // Only the first entry of the result array is used; an empty or non-array
                    // result throws JSONException, which is caught and logged below.
                    val child = json.getJSONArray("result").getJSONObject(0)
                    when {
                        child != null && child.has("tsUrl") -> {
                            val fragment: Fragment = DownloadWebFragment()
                            fragment.arguments = Bundle().apply {
                                this.putString("url", child.getString("tsUrl"))
                                this.putString("dl.dir", getMapsDir(applicationContext).absolutePath)
                                this.putString("dl.fext", ".map")
                                this.putString("contentTypeId", "mapsforge")
                                this.putString("mime_type", "application/map")
                                this.putBoolean("show.go_back", true)
                            }

                            // commitAllowingStateLoss lets the fragment be added even when the
                            // reply arrives after the activity's state was saved.
                            supportFragmentManager.beginTransaction().also {
                                it.add(android.R.id.content, fragment)
                            }.commitAllowingStateLoss()
                        }
                    }
                }
            }
        } catch (e: JSONException) {
            Logger.e(e)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState == null) {
            // request the maps index; the answer arrives in onJson
            GeoServiceClient.requestAsync(
                this,
                GeoServiceClient.buildLayerUrl(this, "mf_idx"),
                this,
                this
            )
        }
    }

    override fun onSignInResult(errorCode: AuthCallback.AuthStatus, errMsg: String?) {
        // Shows the given message, or a generic error when it is null; errorCode is not inspected.
        Toast.makeText(this, errMsg ?: getString(R.string.errorGeneric), Toast.LENGTH_SHORT).show()
    }

}
