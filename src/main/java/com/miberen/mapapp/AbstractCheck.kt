/*
 * Runs one system check and keeps its visible state for the GUI. runCheck clears the previous
 * details and calls the subclass's internalRunCheck. It times that call and sets passed. Any
 * exception becomes an Error status with an error message. getLabel and getDetails read the shared
 * inProgress, passed and detailsMsg fields, so their text depends on whether runCheck has
 * finished.
 */
package com.miberen.mapapp

import android.content.Context
import androidx.fragment.app.FragmentActivity
import app.geo.logError
import app.geo.toErrorMessage
import java.io.File

/**
 * Abstract [Check] implementation.
 *
 * @property label the label the GUI uses to show the check.
 * @param progressLabel the label to use when in progress.
 * @property needsProVersion flag indicating if that check can only be run in the PRO version.
 *
 */
abstract class AbstractCheck(
    ctx: Context,
    val label: Check.CheckResult,
    private val progressLabel: String = ctx.getString(R.string.loading_dots)
) : Check {
    /**
     * Starts true, so before the first run both the label and the details show progressLabel.
     */
    override var inProgress = true
    override var passed = false

    /**
     * Elapsed milliseconds of the last run that did not throw; it keeps its old value when
     * internalRunCheck throws.
     */
    private var took = 0L
    /**
     * runCheck resets this to null before calling internalRunCheck, so a subclass may set it
     * during the run. When it is set, its message replaces the generic passed or failed hint.
     */
    var detailsMsg: Check.CheckResult? = null
    override val needsProVersion = false

    /**
     * The icon depends only on the argument, not on passed or inProgress.
     */
    override fun getCheckIconResource(needsASToRun: Boolean) =
        if (needsASToRun) R.drawable.ic_check_initial else R.drawable.ic_check_checked

    override fun getDetails(ctx: Context): String {
        return if (inProgress) progressLabel
        else detailsMsg?.message ?: ctx.getString(if (passed) R.string.hint_check_passed else R.string.hint_check_failed)
    }

    protected fun resultFromBoolean(t: Boolean): Check.CheckStatus {
        return if (t) Check.CheckStatus.Ok else Check.CheckStatus.Error
    }

    override fun runCheck(ctx: FragmentActivity, cacheRootDir: File): Check.CheckStatus {
        var status: Check.CheckStatus
        inProgress = true
        detailsMsg = null
        try {
            val start = System.currentTimeMillis()
            status = internalRunCheck(ctx, cacheRootDir)
            // Any status other than Error counts as passed.
            passed = status != Check.CheckStatus.Error
            took = System.currentTimeMillis() - start
        } catch (e: Exception) {
            e.logError()
            var emsg = ctx.getString(R.string.error)
            // Uses the exception's own message when toErrorMessage yields one, with the generic
            // error string as the fallback.
            emsg = e.toErrorMessage(emsg)
            detailsMsg = Check.CheckResult(emsg)
            status = Check.CheckStatus.Error
            passed = false
        } finally {
            // Runs on both the normal and the exception path, so the label never stays stuck on
            // progressLabel.
            inProgress = false
        }

        return status
    }

    /**
     * For example, a failed check labelled "Storage" shows "Storage : " plus the failed hint and
     * "!".
     */
    override fun getLabel(ctx: Context): String {
        return if (inProgress) {
            "${label.message} : $progressLabel"
        } else if (passed) {
            label.message
        } else {
            "${label.message} : ${ctx.getString(R.string.hint_check_failed)}!"
        }
    }

    /**
     * Does nothing by default; subclasses that can repair a failure override it.
     */
    open fun startResolveAction(ctx: FragmentActivity, cacheRootDir: File) {
    }

    abstract fun internalRunCheck(ctx: FragmentActivity, cacheRootDir: File): Check.CheckStatus
}

/** The name the system check screen uses for [AbstractCheck]. */
typealias BaseSystemCheck = AbstractCheck
