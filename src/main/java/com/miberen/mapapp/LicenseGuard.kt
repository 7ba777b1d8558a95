/*
 * Asks Google Play, through the licensing library, whether the user holds a licence, and reports
 * the outcome to a StatusCallback. showPrompt starts a check only when a network is available and
 * this is the first launch; otherwise it reports disabled at once. Results arrive in
 * LicenseCallback. On allow it records the launch and enables. On a retry or not-licensed reply it
 * completes. On a library error it shows the message and forwards it. dismiss releases the
 * checker.
 */
package com.miberen.mapapp

import android.app.Activity
import android.content.Context
import android.widget.Toast
import app.geo.NetworkUtils
import com.google.android.vending.licensing.AESObfuscator
import com.google.android.vending.licensing.LicenseChecker
import com.google.android.vending.licensing.LicenseCheckerCallback
import com.google.android.vending.licensing.Policy
import com.google.android.vending.licensing.ServerManagedPolicy

/**
 * Uses the google licence library to ask the google play store to check if there is a valid licence
 * for the user.
 */
class LicenseGuard(activity: Activity, private val baseKey: String = BASE64_PUBLIC_KEY) : LaunchPromptBase(activity) {

    /**
     * Built during construction. baseKey is a constructor property, so it is already set when
     * createChecker reads it.
     */
    private val checker: LicenseChecker = createChecker(activity, androidId)

    private fun createChecker(context: Context, androidId: String): LicenseChecker {
        return LicenseChecker(
            context, ServerManagedPolicy(
                context,
                AESObfuscator(
                    salt,
                    context.packageName,
                    androidId
                )
            ),
            baseKey
        )
    }

    override fun showPrompt(ctx: Context, cb: StatusCallback) {
        if (NetworkUtils.isNetworkAvailable(ctx) && isFirstLaunch()) {
            checker.checkAccess(LicenseCallback(cb))
            return
        }
        cb.onEnabledChanged(false)
    }

    override fun dismiss() {
        // Lets the licensing library release its connection to the Play service.
        checker.onDestroy()
    }

    private inner class LicenseCallback(
        private val xyzCallback: StatusCallback
    ) : LicenseCheckerCallback {

        override fun allow(policyReason: Int) {
            // Every callback returns early while the activity is finishing, so in that case the
            // StatusCallback hears nothing.
            if (activity.isFinishing) {
                // Don't update the UI if the Activity is finishing.
                return
            }
            // Should allow user access.
            grantAccess()
        }

        override fun dontAllow(policyReason: Int) {
            if (activity.isFinishing) {
                // Don't update the UI if the Activity is finishing.
                return
            }
            // Should not allow access.
            when (policyReason) {
                // Only RETRY and NOT_LICENSED reach the StatusCallback; any other reason is
                // dropped without a call.
                Policy.RETRY -> {
                    xyzCallback.onComplete()
                }
                Policy.NOT_LICENSED -> {
                    // The user is not licensed for the application.
                    xyzCallback.onComplete()
                }
            }
        }

        /**
         * Turns a library error code into English text, falling back to "Unknown" for codes not
         * listed.
         */
        private fun errorMessage(errorCode: Int): String {
            return when (errorCode) {
                LicenseCheckerCallback.ERROR_CHECK_IN_PROGRESS -> "Check in progress"
                LicenseCheckerCallback.ERROR_INVALID_PACKAGE_NAME -> "Invalid Package Name"
                LicenseCheckerCallback.ERROR_INVALID_PUBLIC_KEY -> "Invalid Public Key"
                LicenseCheckerCallback.ERROR_MISSING_PERMISSION -> "Missing Permission"
                LicenseCheckerCallback.ERROR_NON_MATCHING_UID -> "Non Matching UID"
                LicenseCheckerCallback.ERROR_NOT_MARKET_MANAGED -> "Not Market Managed"
                else -> "Unknown"
            }
        }

        private fun showMessage(message: String) {
            if (!activity.isFinishing) {
                // runOnUiThread moves the toast onto the main thread, since library callbacks may
                // not arrive there.
                activity.runOnUiThread { showToast(this@LicenseGuard, message) }
            }
        }

        private fun showToast(guard: LicenseGuard, message: String) {
            Toast.makeText(guard.activity, message, Toast.LENGTH_SHORT).show()
        }

        override fun applicationError(errorCode: Int) {
            if (activity.isFinishing) {
                // Don't update the UI if the Activity is finishing.
                return
            }
            // The license checker library was set up or called incorrectly.
            val message = errorMessage(errorCode)
            showMessage(message)
            xyzCallback.onMessage(message)
        }

        private fun grantAccess() {
            recordLaunch()
            xyzCallback.onEnabledChanged(true)
        }
    }

    companion object {
        private val salt = byteArrayOf(
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0
        )

        private const val BASE64_PUBLIC_KEY = "YOUR_BASE64_ENCODED_PUBLIC_KEY"
    }
}
