package com.miberen.mapapp

import android.os.Bundle

/**
 * Shows the help page (asset "help.html", in the device language where there is one).
 */
class HelpActivity : BaseToolbarActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTitle(R.string.help)
        // A recreated activity gets its fragment back from the fragment manager.
        if (savedInstanceState == null) {
            val frg = WebViewFragment().apply {
                arguments = Bundle().apply {
                    putString(WebViewFragment.ARGS_URL_KEY, "help.html")
                    putBoolean("chk_loc", true)
                }
            }
            supportFragmentManager.beginTransaction().add(android.R.id.content, frg).commit()
        }
    }
}
