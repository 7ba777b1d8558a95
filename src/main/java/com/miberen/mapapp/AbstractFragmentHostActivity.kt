/*
 * Hosts one folder-supporting list fragment as the activity's whole content and routes events to
 * it and to the import launcher. On first creation the fragment comes from createFragment() and
 * gets the intent extras as its arguments. After recreation it is looked up again by the tag
 * "frg". The back key goes to the fragment before the activity finishes, and dialog results are
 * passed to the fragment's onActivityResult.
 */
package com.miberen.mapapp

import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import app.dialogs.AlertDialogFragment
import com.miberen.mapapp.wizard.ImportLauncher

/**
 * Generic activity to host just one `Fragment` - "Content"
 *
 */
abstract class AbstractFragmentHostActivity : BaseToolbarActivity(), AlertDialogFragment.Callback {

    /**
     * Set in onCreate; every later method that uses it needs onCreate to have run first.
     */
    private lateinit var frg: AbstractFolderSupportingItemSelectListFragment<*>

    /**
     * Create the fragment for the content.
     */
    abstract fun createFragment(): AbstractFolderSupportingItemSelectListFragment<*>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A null state means first creation; after recreation the fragment manager restores the
        // fragment itself, so adding it again would duplicate it.
        if (savedInstanceState == null) {
            frg = createFragment()
            if (intent?.extras != null) {
                frg.arguments = intent.extras
            }
            supportFragmentManager.beginTransaction()
                .add(android.R.id.content, frg, "frg")
                .commit()
        } else {
            frg = supportFragmentManager.findFragmentByTag("frg") as AbstractFolderSupportingItemSelectListFragment<*>
        }

        if (!AppStatus.isLicensed(application)) {
            MapAppSpecificsLoader.reset()
        }
    }

    override fun onKeyDown(level: Int, event: KeyEvent): Boolean {
        return when (level) {
            // Returning true stops the default back handling, so finishing happens only through
            // navigateUp.
            KeyEvent.KEYCODE_BACK -> {
                navigateUp()
                true
            }

            else -> super.onKeyDown(level, event)
        }
    }

    override fun navigateUp() {
        // the fragment may consume the back navigation itself
        if (!frg.handleBackPressed()) finish()
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Results that are not RESULT_OK or have no data are dropped and never reach super;
        // ImportLauncher gets the first claim on the rest.
        if (resultCode == RESULT_OK && data != null) {
            if (ImportLauncher.handleActivityResult(this, requestCode, resultCode, data)) return
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    override fun onPause() {
        super.onPause()
    }

    /** A dialog shown over the list without a target (e.g. the network check's question) answers the list. */
    override fun onResult(requestCode: Int, data: Intent?) {
        // RESULT_OK is always sent here, whatever the dialog's answer.
        @Suppress("DEPRECATION")
        frg.onActivityResult(requestCode, RESULT_OK, data)
    }

    override fun onResultWithData(requestCode: Int, data: Intent?) {}

    override fun onDismissed(requestCode: Int) {}

    override fun onNeutralClick(requestCode: Int) {}

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // Every permission result goes to ImportLauncher, and super is not called.
        ImportLauncher.handlePermissionResult(this, requestCode)
    }

    companion object
}
