package com.miberen.mapapp.exp

import android.os.Bundle
import app.imagegrid.ImageGridViewFragment
import com.miberen.mapapp.BaseToolbarActivity

/**
 * Screen of the image grid: the app's pictures in a grid ([ImageGridViewFragment]).
 */
class ImageGridViewFragmentActivity : BaseToolbarActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // On re-creation the fragment manager restores the fragment itself.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .add(android.R.id.content, ImageGridViewFragment())
                .commit()
        }
    }
}
