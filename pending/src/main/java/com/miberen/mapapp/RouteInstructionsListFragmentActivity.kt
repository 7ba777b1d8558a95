package com.miberen.mapapp

import android.os.Bundle

class RouteInstructionsListFragmentActivity : BaseToolbarActivity() {

    companion object {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // On restore the fragment manager re-adds the fragment itself, so adding it again would
        // duplicate it.
        if (savedInstanceState == null) {
            val ft = supportFragmentManager.beginTransaction()
            val frag = RouteInstructionsListFragment()
            frag.arguments = intent.extras
            ft.replace(android.R.id.content, frag).commit()
        }
    }
}
