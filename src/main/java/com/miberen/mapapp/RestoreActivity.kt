package com.miberen.mapapp

import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import app.geo.Logger

/**
 * Restore of a backup file ("backup_file_uri", the intent data is its copy). Nothing in the app
 * writes a backup, so no backup format is known here: the file is reported as not imported and
 * the screen closes (the failure path of the other import screens).
 */
class RestoreActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Logger.log("restore: no reader for ${intent?.data}")
        Toast.makeText(this, R.string.importFailed, Toast.LENGTH_LONG).show()
        finish()
    }
}
