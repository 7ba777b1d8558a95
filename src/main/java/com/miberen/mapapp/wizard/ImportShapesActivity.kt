package com.miberen.mapapp.wizard

import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import app.layer.create.ShapeImportViewModel
import app.shapes.list.GeoJsonLoader
import com.miberen.mapapp.R

/**
 * Import of a shape file (the intent data, GeoJSON): the file is read, stored in the shape store
 * under its file name, and the screen closes; a file that can't be read or holds no shape is
 * reported as not imported.
 */
class ImportShapesActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val vm = ViewModelProvider(this)[ShapeImportViewModel::class.java]
        vm.getErrorMessage().observe(this) { msg ->
            Toast.makeText(this, getString(R.string.importFailed) + ": " + msg, Toast.LENGTH_LONG).show()
            finish()
        }
        vm.getName().observe(this) { name ->
            if (vm.saveShape(this)) Toast.makeText(this, getString(R.string.shapeImported, name), Toast.LENGTH_LONG).show()
            finish()
        }
        val uri = intent?.data
        if (uri == null) finish() else if (savedInstanceState == null) vm.importShapeFile(applicationContext, GeoJsonLoader(), uri)
    }
}
