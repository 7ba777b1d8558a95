/*
 * Wraps AsyncTask so that a progress dialog tagged "prg_dlg" is shown in onPreExecute and removed
 * in onPostExecute. ScreenHelper.applyOrientation is called with true before the task runs and
 * with false after it. The second call sits in a finally block, so it runs even when removing the
 * dialog throws. Cancelling the dialog cancels the task with interruption.
 */
package app.task

import android.content.DialogInterface
import android.os.AsyncTask
import android.os.Bundle

import androidx.annotation.StringRes
import androidx.fragment.app.FragmentActivity

import com.miberen.mapapp.ui.ProgressDialogFragment

import app.geo.DialogHelper
import app.geo.Logger
import app.geo.ScreenHelper

import com.miberen.mapapp.R

/**
 * [AsyncTask] that displays and uses a progress dialog.
 */
abstract class ProgressTask(protected val activity: FragmentActivity, @StringRes private val messageResId: Int,
                            private val cancelable: Boolean, private val indeterminate: Boolean) :
    AsyncTask<Void, Any, Any>(), DialogInterface.OnCancelListener {

    /**
     * Same as the primary constructor but with the default progress message.
     */
    constructor(activity: FragmentActivity, cancelable: Boolean = false, indeterminate: Boolean = true) :
            this(activity, R.string.defaultProgressMessage, cancelable, indeterminate)

    private var progressDialog: ProgressDialogFragment? = null

    /**
     * Resolved from resources on every read.
     */
    private val message: String
        get() = activity.getString(messageResId)

    protected val dialog: ProgressDialogFragment?
        get() = progressDialog

    protected fun stringRes(res: Int): String = activity.getString(res)

    override fun onCancel(dialog: DialogInterface) {
        this.cancel(true)
    }

    override fun onPostExecute(result: Any?) {
        try {
            val fm = activity.supportFragmentManager
            // Looked up by tag; if no fragment has that tag, nothing is removed.
            val df = fm.findFragmentByTag("prg_dlg")
            if (df != null) {
                val ft = fm.beginTransaction()
                ft.remove(df)
                ft.commit()
            }
        } catch (e: Exception) {
            // A failure while removing the dialog is only logged, and the task result is still
            // considered delivered.
            Logger.error(e)
        } finally {
            ScreenHelper.applyOrientation(activity, false)
        }
    }

    override fun onPreExecute() {
        ScreenHelper.applyOrientation(activity, true)

        val pd = ProgressDialogFragment()
        val args = Bundle()
        args.putString("msg", message)
        args.putBoolean("prg_ind", indeterminate)
        pd.arguments = args
        pd.isCancelable = cancelable
        // Kept so subclasses can reach the dialog through the dialog property.
        progressDialog = pd

        DialogHelper.showDialogWithTag(activity, pd, "prg_dlg")
    }
}
