/*
 * Defines the contract for a check run on a layer file. runCheck yields an Ok, Warn or Error
 * status, and the other members give the pass and progress state, the pro requirement, and the
 * icon, label and details to show.
 */
package com.miberen.mapapp

import android.content.Context
import androidx.fragment.app.FragmentActivity
import app.geo.ErrorMessages
import java.io.File

interface Check {

    enum class CheckStatus {
        Ok, Warn, Error;

        override fun toString(): String {
            return when (this) {
                Warn -> "Warn"
                Error -> "Error"
                else -> "Ok"
            }
        }
    }

    val passed: Boolean

    val inProgress: Boolean

    val needsProVersion: Boolean

    fun runCheck(ctx: FragmentActivity, layerFile: File): CheckStatus

    fun getCheckIconResource(withFull: Boolean): Int

    fun getLabel(ctx: Context): String

    fun getDetails(ctx: Context): String?

    class CheckResult(val `public`: String, val intern: String = `public`) {
        // Both texts become the message that ErrorMessages gives for the exception.
        constructor(e: Exception) : this(ErrorMessages.messageFor(e))

        /** The text shown to the user. */
        val message: String get() = `public`
    }
}

/** The name the system check screen and the app specifics use for [Check]. */
typealias SystemCheck = Check
