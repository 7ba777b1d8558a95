/*
 * Builds a plain-text debug report and shows it in a message dialog. Reflection lists the boolean
 * constants of ProviderDefaults, then the target market, then the enabled state of each FEATURE_
 * flag of MapFeature. The report reaches the dialog through its "msg" argument.
 */
package com.miberen.mapapp

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import app.dialogs.MessageDialogFragment
import app.geo.DialogHelper
import app.geo.logError

/**
 * Display info on build.
 */
object BuildInfoDialog {

    fun showDebugInfo(activity: AppCompatActivity) {
        val df = MessageDialogFragment()
        val sb = StringBuilder()
        sb.append("ReleaseConstants:").append("\n")
        // getBoolean(null) reads each field as a static value, and only fields whose type is
        // primitive boolean are printed.
        for (field in ProviderDefaults::class.java.declaredFields) {
            try {
                if ("boolean" == field.type.name) {
                    sb.append(field.name).append(":\t").append(field.getBoolean(null)).append("\n")
                }
            } catch (e: IllegalAccessException) {
                e.logError()
            }
        }

        sb.append("Target Market: ")
        // For any other provider nothing is appended, so the "Target Market: " line stays empty.
        when (ProviderDefaults.getDefaultProvider()) {
            MapProvider.AMAZON -> sb.append("AMAZON")
            MapProvider.GOOGLE -> sb.append("Google")
            else -> {}
        }
        sb.append("\n\n")

        sb.append("FeatureManager:").append("\n")
        val sl = ServiceLocator.getInstance(activity)
        val fm = sl.createDownloader(activity.application)
        for (field in MapFeature::class.java.declaredFields) {
            try {
                field.type
                val name = field.name
                // Each FEATURE_ field is read as a static int and passed to isFlagEnabled as the
                // flag id. A failing field is logged and skipped, so the rest of the report is
                // still built.
                if (name.startsWith("FEATURE_")) {
                    sb.append(name).append(": ").append(fm.isFlagEnabled(activity, field.getInt(null))).append("\n")
                }
            } catch (e: Exception) {
                e.logError()
            }
        }
        sb.append("\n")
        df.arguments = Bundle().apply {
            putString("msg", sb.toString())
        }
        DialogHelper.showDialog(activity, df)
    }
}
