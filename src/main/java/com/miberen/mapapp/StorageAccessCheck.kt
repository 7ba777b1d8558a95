/*
 * Runs a blocking startup check around a prompt from the menu handler, and offers a resolve action
 * that opens the tile URI. internalRunCheck shows the prompt, waits on a semaphore until a
 * callback releases it, dismisses the prompt and turns the callback's outcome into a status.
 * promptPassed is set during that run and later decides whether the success icon appears.
 */
package com.miberen.mapapp

import android.content.Context
import android.content.Intent
import androidx.fragment.app.FragmentActivity
import com.miberen.mapapp.Check.CheckResult
import com.miberen.mapapp.Check.CheckStatus
import app.geo.Logger
import java.io.File
import java.util.concurrent.Semaphore

class StorageAccessCheck(ctx: Context) : AbstractCheck(ctx, CheckResult(ctx.getString(R.string.FIRST_STARTUP_INSTRUCTS_NOTES))) {

    private var promptPassed = false

    override fun getCheckIconResource(status: Boolean): Int {
        // The success icon appears only after a run in which onEnabledChanged found that this was
        // no longer the first launch.
        if (status && promptPassed) {
            return R.drawable.checkSuccess
        }
        return super.getCheckIconResource(status)
    }

    override fun internalRunCheck(activity: FragmentActivity, cacheRootDir: File): CheckStatus = try {
        var res = true

        // With zero permits, acquire below blocks the calling thread until a callback calls
        // release.
        val semaphore = Semaphore(0)

        val prompt = ServiceLocator.getInstance(activity)
            .createMenuHandler(activity)

        prompt?.showPrompt(activity, object : StatusCallback() {
            override fun onMessage(str: String?) {
                res = false
                detailsMsg = CheckResult(str ?: "Exception")
                semaphore.release()
            }

            override fun onComplete() {
                res = true
                semaphore.release()
            }

            override fun onEnabledChanged(enabled: Boolean) {
                res = false
                if (enabled) {
                    prompt.recordLaunch()
                }
                promptPassed = !prompt.isFirstLaunch()
                semaphore.release()
            }
        })

        try {
            // If the wait is interrupted, the exception is only logged and the method continues
            // with whatever value res holds.
            semaphore.acquire()
        } catch (e: Exception) {
            Logger.logException(e)
        }

        prompt?.dismiss()

        // onComplete leaves res true, which gives resultFromBoolean(false). onMessage and
        // onEnabledChanged give resultFromBoolean(true).
        resultFromBoolean(!res)
    } catch (e: Exception) {
        detailsMsg = CheckResult(e)
        CheckStatus.Error
    }

    override fun startResolveAction(ctx: FragmentActivity, cacheRootDir: File) {
        try {
            val settings = ServiceLocator.getInstance(ctx)
            val i = Intent(Intent.ACTION_VIEW, settings.getTileUri())
            ctx.startActivity(i)
        } catch (e: Exception) {
            Logger.logException(e)
        }
    }
}
