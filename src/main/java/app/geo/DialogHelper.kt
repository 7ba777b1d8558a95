package app.geo

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import app.dialogs.AlertDialogFragment

/**
 * Shows dialog fragments from an activity, a fragment or a fragment manager. A dialog shown from
 * a fragment goes into that fragment's own manager, so a target fragment set on it stays valid.
 * Nothing is shown once the host is gone or (unless state loss is allowed) its state is saved.
 */
object DialogHelper {

    @JvmStatic
    @JvmOverloads
    fun showDialog(fm: FragmentManager, f: DialogFragment, allowStateLoss: Boolean = false, tag: String? = null) {
        if (fm.isDestroyed) return
        if (allowStateLoss) {
            fm.beginTransaction().add(f, tag).commitAllowingStateLoss()
        } else if (!fm.isStateSaved) {
            f.show(fm, tag)
        }
    }

    @JvmStatic
    fun showDialog(activity: FragmentActivity?, f: DialogFragment) {
        if (activity == null || activity.isFinishing) return
        showDialog(activity.supportFragmentManager, f)
    }

    @JvmStatic
    fun showDialog(fragment: Fragment, f: DialogFragment) {
        if (!fragment.isAdded) return
        showDialog(fragment.parentFragmentManager, f)
    }

    @JvmStatic
    fun showDialog(ctx: Context?, f: DialogFragment) = showDialog(ctx as? FragmentActivity, f)

    @JvmStatic
    fun show(fm: FragmentManager, f: DialogFragment) = showDialog(fm, f)

    @JvmStatic
    fun show(activity: FragmentActivity?, f: DialogFragment) = showDialog(activity, f)

    @JvmStatic
    fun show(fragment: Fragment, f: DialogFragment) = showDialog(fragment, f)

    @JvmStatic
    fun show(ctx: Context?, f: DialogFragment) = showDialog(ctx, f)

    @JvmStatic
    @JvmOverloads
    fun showFragment(fm: FragmentManager, f: DialogFragment, allowStateLoss: Boolean, tag: String? = null) =
        showDialog(fm, f, allowStateLoss, tag)

    @JvmStatic
    fun showDialogWithTag(activity: FragmentActivity?, f: DialogFragment, tag: String) {
        if (activity == null || activity.isFinishing) return
        showDialog(activity.supportFragmentManager, f, false, tag)
    }

    /** Shows [f], which the user can (or cannot) cancel with back or an outside touch. */
    @JvmStatic
    fun showDialogWithCancel(fm: FragmentManager, f: DialogFragment, cancelable: Boolean) {
        f.isCancelable = cancelable
        showDialog(fm, f)
    }

    /** Shows [msg] in a dialog with one OK button. */
    @JvmStatic
    fun showMessage(activity: FragmentActivity?, msg: String) {
        if (activity == null) return
        val dlg = createDialog(msg)
        dlg.arguments?.putString("bt.neg.txt", activity.getString(android.R.string.ok))
        showDialog(activity, dlg)
    }

    /** Closes [f]: a shown dialog is dismissed, an embedded fragment is removed. */
    @JvmStatic
    fun closeDialog(f: Fragment) {
        if (f is DialogFragment && f.showsDialog) {
            f.dismissAllowingStateLoss()
        } else if (f.isAdded) {
            f.parentFragmentManager.beginTransaction().remove(f).commitAllowingStateLoss()
        }
    }

    /** Dismisses every dialog fragment the activity shows. */
    @JvmStatic
    fun dismissAll(activity: FragmentActivity) {
        for (f in activity.supportFragmentManager.fragments) {
            if (f is DialogFragment) f.dismissAllowingStateLoss()
        }
    }

    /** A message dialog whose only button is the negative one (it reports no result). */
    @JvmStatic
    fun createDialog(msg: String): AlertDialogFragment = AlertDialogFragment().apply {
        arguments = Bundle().apply {
            putString("msg", msg)
            putBoolean("bt.pos.visible", false)
        }
    }

    /** A dialog with [title], [msg] and one OK button that reports to the host's onResult. */
    @JvmStatic
    fun createAlert(title: String?, msg: String?): AlertDialogFragment = AlertDialogFragment().apply {
        arguments = Bundle().apply {
            putString("title", title)
            putString("msg", msg)
            putBoolean("bt.neg.visible", false)
        }
    }

    @JvmStatic
    fun errorDialog(title: String?, msg: String?) = createAlert(title, msg)

    @JvmStatic
    fun copyText(ctx: Context, text: String) {
        val cm = ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        cm.setPrimaryClip(ClipData.newPlainText(null, text))
    }
}
