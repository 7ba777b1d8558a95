package com.miberen.mapapp.wizard

import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import app.geo.Logger
import com.miberen.mapapp.R

/**
 * Import of a shape file (the intent data). The shape store it would fill is not in the app, so
 * the file is reported as not imported and the screen closes (the failure path of the other
 * import screens).
 */
class ImportShapesActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Logger.log("shape import: no store for ${intent?.data}")
        Toast.makeText(this, R.string.importFailed, Toast.LENGTH_LONG).show()
        finish()
    }
}
