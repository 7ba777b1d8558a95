package geo

import androidx.fragment.app.FragmentActivity

/**
 * Passes a permission result the activity does not handle itself on to its fragments, so a
 * fragment that asked through the activity gets its answer.
 */
object PermissionResults {

    fun handle(activity: FragmentActivity, requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        for (f in activity.supportFragmentManager.fragments) {
            if (f.isAdded) f.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }
}
