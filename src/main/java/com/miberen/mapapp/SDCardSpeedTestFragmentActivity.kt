package com.miberen.mapapp

import android.os.Bundle

/**
 * The storage screen of the system check: shows the path of the directory passed as Uri in
 * [PathFragment.EXTRA_PATH_URI] ("pUri").
 */
class SDCardSpeedTestFragmentActivity : BaseToolbarActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState == null) {
            val fragment = PathFragment().apply { arguments = intent.extras }
            supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commit()
        }
    }
}
