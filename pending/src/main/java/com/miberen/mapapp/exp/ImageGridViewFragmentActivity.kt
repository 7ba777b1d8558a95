package com.miberen.mapapp.exp

import android.os.Bundle
import app.imagegrid.ImageGridViewFragment
import com.miberen.mapapp.BaseToolbarActivity

/**
 * The image grid screen: hosts an [ImageGridViewFragment] (the app's pictures directory).
 */
class ImageGridViewFragmentActivity : BaseToolbarActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .add(android.R.id.content, ImageGridViewFragment(), "img_grid").commit()
        }
    }
}
