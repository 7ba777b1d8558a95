package util

import android.content.Intent
import androidx.fragment.app.FragmentActivity

/**
 * The generic end of an activity's result handling: a result no handler of the activity took is
 * offered to its fragments.
 */
object ActivityResultHandler {

    fun handleActivityResult(activity: FragmentActivity, requestCode: Int, resultCode: Int, data: Intent?) {
        for (f in activity.supportFragmentManager.fragments) {
            if (f.isAdded) f.onActivityResult(requestCode, resultCode, data)
        }
    }
}
