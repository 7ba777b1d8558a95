package geo

import android.content.Intent
import androidx.fragment.app.FragmentActivity

/**
 * Hands results that arrive at an activity on to its fragments: pickers and permission requests
 * started with the activity (not the fragment) answer there, while a fragment waits for them.
 */
object ActivityResultHelper {

    @Suppress("DEPRECATION")
    fun onActivityResult(act: FragmentActivity, requestCode: Int, resultCode: Int, data: Intent?) {
        for (f in act.supportFragmentManager.fragments) {
            if (f.isAdded) f.onActivityResult(requestCode, resultCode, data)
        }
    }

    @Suppress("DEPRECATION")
    fun onRequestPermissionsResult(act: FragmentActivity, requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        for (f in act.supportFragmentManager.fragments) {
            if (f.isAdded) f.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }
}
