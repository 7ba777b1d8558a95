/*
 * Hosts a single AddLocalCacheLayerFragment under the tag "tag". It forwards file-picker results
 * and refresh requests to that fragment.
 */
package com.miberen.mapapp

import android.content.Intent
import android.os.Bundle

/**
 * Activity hosting [AddLocalCacheLayerFragment].
 *
 */
class AddLocalCacheLayerFragmentActivity : NavActivity() {

    private lateinit var fragment: AddLocalCacheLayerFragment

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val fm = supportFragmentManager

        // On recreation the fragment manager has already restored the fragment, so it is looked up
        // by tag instead of being added a second time.
        if (null == savedInstanceState) {
            fragment = AddLocalCacheLayerFragment()
            fm.beginTransaction()
                .add(android.R.id.content, fragment, "tag")
                .commit()

        } else {
            fragment = fm.findFragmentByTag("tag") as AddLocalCacheLayerFragment
        }

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Only results with request code 1 and a non-null URI reach the fragment.
        if (resultCode != RESULT_OK) return

        when (requestCode) {
            1 -> {
                if (data != null) {
                    data.data?.let {
                        fragment.onFileSelected(it)
                    }
                }
            }
        }
    }

    override fun refreshFragment() {
        fragment.refresh()
    }

    companion object {
    }

}
