package com.miberen.mapapp.ui

import android.os.Bundle
import androidx.fragment.app.FragmentActivity

/**
 * Shows and removes the one progress dialog of an activity.
 */
object ProgressDialogHelper {

    private const val TAG = "prg_dlg_hlp"

    fun show(activity: FragmentActivity, msgId: Int) {
        if (activity.isFinishing) return
        val fm = activity.supportFragmentManager
        if (fm.findFragmentByTag(TAG) != null) return
        val pd = ProgressDialogFragment()
        pd.arguments = Bundle().apply { putString("msg", activity.getString(msgId)) }
        pd.isCancelable = false
        fm.beginTransaction().add(pd, TAG).commitAllowingStateLoss()
    }

    fun hide(activity: FragmentActivity) {
        val fm = activity.supportFragmentManager
        fm.findFragmentByTag(TAG)?.let { fm.beginTransaction().remove(it).commitAllowingStateLoss() }
    }
}
