/*
 * Hosts a SuggestionsFragment wizard and routes results and back navigation to it; the fragment is
 * tagged fragATOL so the same instance is found after recreation. A choice from a
 * SingleChoiceDialog with action code 1 goes to the wizard's current page if that page is a
 * ResultConsumer. Up navigation steps back one wizard page and leaves the activity only when there
 * is no earlier page. Creation locks the orientation once the downloader's permission check with
 * code 1 passes, and finishes the activity otherwise.
 */
package com.miberen.mapapp.wizard

import android.content.Intent
import android.os.Bundle
import android.view.WindowManager
import com.miberen.mapapp.BaseToolbarActivity
import com.miberen.mapapp.MapAppSpecificsLoader
import app.dialogs.SingleChoiceDialog
import app.geo.ScreenHelper
import app.layer.create.ResultConsumer
import app.layer.create.SuggestionsFragment
import app.layer.create.WizardFragment

/**
 * Activity to add tiled online layers.
 */
class AddTiledOnlineLayerFragmentActivity2 : BaseToolbarActivity(), SingleChoiceDialog.ChoiceListener {

    private lateinit var fragment: SuggestionsFragment
    private var orientationLocked: Boolean = false

    /**
     * Other action codes are ignored, as are current pages that are not a ResultConsumer.
     */
    override fun onChoiceSelected(actionCode: Int, selectedIndex: Int, returnData: Intent?) {
        if (actionCode == 1) {
            val fragAtol = fragment as WizardFragment<*>
            val f = fragAtol.getCurrentPageFragment()
            if (f != null && f is ResultConsumer) {
                f.onResult(selectedIndex)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Set before super.onCreate, so the window pans instead of resizing when the keyboard
        // opens.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN)
        super.onCreate(savedInstanceState)

        val fm = supportFragmentManager
        if (savedInstanceState == null) {
            val f = SuggestionsFragment()
            fm.beginTransaction().add(android.R.id.content, f, "fragATOL").commit()
            this.fragment = f
        } else {
            this.fragment = fm.findFragmentByTag("fragATOL") as SuggestionsFragment
        }

        val downloader = MapAppSpecificsLoader.getInstance(this).createDownloader(application)
        if (downloader.ensurePermissions(this, 1)) {
            ScreenHelper.applyOrientation(this, true)
            orientationLocked = true
        } else {
            finish()
        }
    }

    override fun onDestroy() {
        if (orientationLocked) {
            ScreenHelper.applyOrientation(this, false)
        }

        super.onDestroy()
    }

    override fun navigateUp() {
        if (!fragment.goToPreviousPage()) {
            super.navigateUp()
        }
    }

    companion object {

    }
}
