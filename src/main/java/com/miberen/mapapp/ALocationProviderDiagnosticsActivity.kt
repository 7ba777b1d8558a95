/*
 * Shows a diagnostics screen for one location provider: the coarse and fine permission states, the
 * provider's id and support, and the latest fix's provider, time and coordinates. Tapping a
 * permission row requests it or, once granted, opens the system location settings. The tracking
 * switch starts or stops the provider and locks the auto-update switch, which sets the profile's
 * network-only flag, while tracking runs. Location updates arrive through onLocationUpdate and
 * overwrite the three status rows.
 */
package com.miberen.mapapp

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.widget.CompoundButton
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SwitchCompat
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import app.geo.DateFormatHelper
import com.miberen.mapapp.view.LabelAndValueView
import com.miberen.mapapp.R
import com.miberen.mapapp.R as AppResR
import provider.LocationProvider

/**
 * Displays diagnostic information about a separately created LocationProvider instance.
 */
class ALocationProviderDiagnosticsActivity : AppCompatActivity(), LocationProvider.LocationUpdateListener {

    companion object {
        /**
         * Identifier looked up through getProvider to pick the provider this screen inspects.
         */
        private const val LOCATION_PROVIDER_ALM = "ALocationProviderALM"
    }

    private lateinit var lavLocPermissionCoarse: LabelAndValueView
    private lateinit var lavLocPermissionFine: LabelAndValueView
    private lateinit var lavProvider: LabelAndValueView
    private lateinit var lavTime: LabelAndValueView
    private lateinit var lavLocation: LabelAndValueView
    private var locationProvider: LocationProvider? = null
    /**
     * Mode and profile are handed to the provider on each start; the profile is the one object the
     * auto-update switch changes.
     */
    private val mode = LocationProvider.UsageScenario.FollowPosition
    private val config = LocationProvider.Profile()
    private lateinit var coordProvider: CoordFormat

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.a_location_provider_diagnostics)

        lavLocPermissionCoarse = findViewById(R.id.lav_loc_permission_coarse)
        lavLocPermissionCoarse.setOnClickListener { onCoarseClick(it) }
        lavLocPermissionFine = findViewById(R.id.lav_loc_permission_fine)
        lavLocPermissionFine.setOnClickListener { onFineClick(it) }
        // Labels are filled right away so they reflect permissions granted before this screen
        // opened.
        updatePermissionLabels()

        val autoUpdateSwitch = findViewById<SwitchCompat>(R.id.auto_update_switch)
        autoUpdateSwitch.setOnCheckedChangeListener { btn, checked -> onAutoUpdateToggled(btn, checked) }
        val trackingSwitch = findViewById<SwitchCompat>(R.id.tracking_switch)
        trackingSwitch.setOnCheckedChangeListener { btn, checked -> onSwitchToggled(autoUpdateSwitch, btn, checked) }

        lavProvider = findViewById(R.id.lav_provider)
        lavTime = findViewById(R.id.lav_time)
        lavLocation = findViewById(R.id.lav_location)
        // All three status rows read unavailable until the first update or a start.
        showUnavailableStatus()
        coordProvider = CoordFormatProvider.createFromDefaultPrefs(this)

        val providers = MapAppSpecificsLoader.getInstance(this)
        // May be null; every later use goes through a safe call, so the screen still works without
        // a provider.
        locationProvider = providers.getLocationProviders().getProvider(this, LOCATION_PROVIDER_ALM)
        locationProvider?.also {
            findViewById<LabelAndValueView>(R.id.provider_info).setValueText(it.getId())
            findViewById<LabelAndValueView>(R.id.provider_available).setValueText(
                it.isSupported(this, mode).toString()
            )
        }
    }

    private fun onCoarseClick(v: View) {
        // Request codes 121 and 122 only refresh the labels when the result returns.
        if (!hasPermission(Manifest.permission.ACCESS_COARSE_LOCATION)) {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION), 121)
        } else {
            openLocationSettings()
        }
    }

    private fun onFineClick(v: View) {
        if (!hasPermission(Manifest.permission.ACCESS_FINE_LOCATION)) {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), 122)
        } else {
            openLocationSettings()
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        // An empty result, as when the request is interrupted, changes nothing.
        if (grantResults.isEmpty()) {
            return
        }

        when (requestCode) {
            121, 122 -> {
                updatePermissionLabels()
            }

            // 123 comes from startTracking, so tracking resumes once coarse permission is granted;
            // a denial leaves the status rows unchanged.
            123 -> {
                updatePermissionLabels()
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startTracking()
                }
            }
        }
    }

    private fun updatePermissionLabels() {
        lavLocPermissionCoarse.setValueText(hasPermission(Manifest.permission.ACCESS_COARSE_LOCATION).toString())
        lavLocPermissionFine.setValueText(hasPermission(Manifest.permission.ACCESS_FINE_LOCATION).toString())
    }

    private fun onAutoUpdateToggled(btn: CompoundButton, checked: Boolean) {
        // Only takes effect on the next start, since the switch is disabled while tracking.
        if (checked) {
            config.networkOnly = true
        } else {
            config.networkOnly = false
        }
    }

    private fun onSwitchToggled(autoSwitch: SwitchCompat, btn: CompoundButton, checked: Boolean) {
        if (checked) {
            startTracking()
        } else {
            stopTracking()
        }
        // Disabling the auto-update switch while tracking keeps the profile fixed for the running
        // session.
        autoSwitch.isEnabled = !checked
    }

    private fun hasPermission(permission: String): Boolean {
        return ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED
    }

    private fun startTracking() {
        // Only coarse permission is checked; without it the request uses code 123 and tracking
        // starts later from the result callback.
        if (!hasPermission(Manifest.permission.ACCESS_COARSE_LOCATION)) {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION), 123)
            return
        }

        setStatusText(getString(R.string.starting_))
        // This activity is both the context and the update listener.
        locationProvider?.start(this, this, mode, config)
    }

    private fun stopTracking() {
        locationProvider?.stop()
        showUnavailableStatus()
    }

    override fun onDestroy() {
        // Stops the provider when the screen goes away, even if the tracking switch was still on.
        locationProvider?.stop()
        super.onDestroy()
    }

    private fun showUnavailableStatus() {
        setStatusText(getString(AppResR.string.unavailable))
    }

    private fun setStatusText(s: String) {
        lavProvider.setValueText(s)
        lavTime.setValueText(s)
        lavLocation.setValueText(s)
    }

    /**
     * Prevent an exception being thrown if there is no activity that exists
     * to handle the [Settings.ACTION_LOCATION_SOURCE_SETTINGS] intent.
     */
    private fun openLocationSettings() {
        try {
            val intent = Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
            startActivity(intent)
        } catch (ex: Exception) {
            Toast.makeText(this, ex.localizedMessage, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Fills the three status rows from the latest fix only.
     */
    override fun onLocationUpdate(lastLocation: Location, allLocations: List<*>?) {
        lavProvider.setValueText(CM.getProviderLabel(lastLocation.provider))
        lavTime.setValueText(DateFormatHelper.DurationFormatter.format(lastLocation.time))
        lavLocation.setValueText(coordProvider.formatLocation(lastLocation))
    }
}
