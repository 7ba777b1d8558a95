/*
 * Shows ad-provider labels and a switch for personalized ads, and keeps the switch, a status line
 * and the default shared preferences in step. onCreateView fills both labels with the name from
 * getAdProviderName, attaches the switch listener and then restores the stored choice. Every
 * change then passes through updateStatusText and savePersonalizedAds.
 */
package com.miberen.mapapp

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Switch
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.preference.PreferenceManager

class AdsSettingsFragment : Fragment() {

    /**
     * Writes the choice under "personalized_ads" and sets "personalized_ads_active" to true on
     * every call. apply() saves the change asynchronously.
     */
    private fun savePersonalizedAds(context: Context, enabled: Boolean) {
        ServiceLocator.getInstance(context).getSettingsProvider(context)
        PreferenceManager
            .getDefaultSharedPreferences(context)
            .edit()
            .putBoolean("personalized_ads", enabled)
            .putBoolean("personalized_ads_active", true)
            .apply()
    }

    private fun getAdProviderName(context: Context): String {
        ServiceLocator.getInstance(context).getSettingsProvider(context)
        return "AdProxy"
    }

    private fun updateStatusText(view: TextView, enabled: Boolean) {
        view.setText(
            if (enabled) {
                R.string.adsPersonalizedOn
            } else {
                R.string.adsPersonalizedOff
            })
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_ads_settings, container, false)

        val ctx = requireContext()
        val providerName = getAdProviderName(ctx)

        view.findViewById<TextView>(R.id.ads_provider_text).text = getString(R.string.adsProviderLabel, providerName)
        view.findViewById<TextView>(R.id.ads_status_text).text = getString(R.string.adsStatusLabel, providerName)

        val statusText = view.findViewById<TextView>(R.id.ads_personalized_state)
        val toggle = view.findViewById<Switch>(R.id.ads_personalized_switch)

        // The listener is attached before the stored value is applied. Restoring a value that
        // differs from the layout's state therefore also fires this listener.
        toggle.setOnCheckedChangeListener { _, isChecked ->
            updateStatusText(statusText, isChecked)
            savePersonalizedAds(ctx, isChecked)
        }

        // The switch's state from the layout is the fallback when nothing has been stored yet.
        toggle.isChecked = PreferenceManager
            .getDefaultSharedPreferences(ctx)
            .getBoolean("personalized_ads", toggle.isChecked)
        // Setting a value equal to the current one does not fire the listener, so the text and the
        // stored flags are updated here directly.
        updateStatusText(statusText, toggle.isChecked)
        savePersonalizedAds(ctx, toggle.isChecked)

        return view
    }
}
