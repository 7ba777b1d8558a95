package com.miberen.mapapp

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

/**
 * Hosts the [StoredMeasurementsFragment], the list of the measurements stored on the map.
 */
class StoredMeasurementsActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTitle(R.string.stored_measurements)
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction().add(android.R.id.content, StoredMeasurementsFragment()).commit()
        }
    }
}
