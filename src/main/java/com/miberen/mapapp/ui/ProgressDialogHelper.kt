package com.miberen.mapapp.ui

import android.os.Bundle
import androidx.fragment.app.FragmentActivity
import app.geo.DialogHelper

/** Shows and hides the one progress dialog ([ProgressDialogFragment], tag "prg_dlg") of an activity. */
object ProgressDialogHelper {

    private const val TAG = "prg_dlg"

    /** Shows an indeterminate progress dialog with the message [msgId]. */
    fun show(activity: FragmentActivity, msgId: Int) {
        val pd = ProgressDialogFragment()
        pd.arguments = Bundle().apply {
            putString("msg", activity.getString(msgId))
            putBoolean("prg_ind", true)
        }
        DialogHelper.showDialogWithTag(activity, pd, TAG)
    }

    /** Removes the progress dialog, if one is shown. */
    fun hide(activity: FragmentActivity) {
        val fm = activity.supportFragmentManager
        val df = fm.findFragmentByTag(TAG) ?: return
        fm.beginTransaction().remove(df).commitAllowingStateLoss()
    }
}
