package com.miberen.mapapp

import android.os.Bundle

/**
 * The details of the layer given as "layerId" extra, on their own screen (single-pane layer list).
 */
class ManageLayerDetailsFragmentActivity : BaseToolbarActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState == null) {
            val f = LayerDetailsFragment().apply {
                arguments = Bundle().apply { putLong("layerId", intent.getLongExtra("layerId", 0L)) }
            }
            supportFragmentManager.beginTransaction().add(android.R.id.content, f).commit()
        }
    }
}
