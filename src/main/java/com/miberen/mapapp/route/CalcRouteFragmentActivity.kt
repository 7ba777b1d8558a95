/*
 * Shows the route planner as the whole content, with an up arrow that just closes the screen, and
 * passes the launching intent's extras unchanged as the planner's arguments.
 */
package com.miberen.mapapp.route

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import app.route.ui.RoutePlannerFragment

/**
 * Hosts the [RoutePlannerFragment]; the intent extras ("start.gp", "end.gp") are its arguments.
 */
class CalcRouteFragmentActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // After a recreation the fragment manager brings the planner back itself, so it is added
        // only on first creation.
        if (savedInstanceState == null) {
            val fragment = RoutePlannerFragment()
            fragment.arguments = intent.extras
            supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commit()
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }
}
