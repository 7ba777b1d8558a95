/*
 * Shows an about screen with subtitle, version, revision and build lines, plus buttons that open
 * the privacy policy and licence screens. Revision and build text come from a resource bundle that
 * the companion object loads once, when the class is first initialised, and getLocalizedString
 * reads from it. A key/value system-info dialog opens from the overflow menu or from repeated logo
 * taps. A stored preference sets the icon of the system-check menu item.
 */
package com.miberen.mapapp

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.preference.PreferenceManager
import com.miberen.mapapp.R
import com.miberen.mapapp.R as BaseR
import com.miberen.mapapp.R.string as AppStrings
import app.dialogs.KeyValueDialog
import app.geo.DialogHelper as DialogLauncher
import app.geo.Logger
import geo.SystemInfoBuilder
import java.io.ByteArrayOutputStream
import java.util.MissingResourceException
import java.util.ResourceBundle

/**
 * Display application details
 */
class AboutActivity : BaseToolbarActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_about)

        val tvSubTitle = findViewById<TextView>(R.id.about_title_sub)
        val tvVersion = findViewById<TextView>(R.id.about_version)
        val tvRevision = findViewById<TextView>(R.id.about_revision)
        val tvBuild = findViewById<TextView>(R.id.about_build)

        val ivLogo = findViewById<ImageView>(R.id.about_logo)

        // every seventh tap on the logo shows the system info
        class LogoClickListener : View.OnClickListener {
            // Belongs to this listener instance, so the count starts again at zero whenever
            // onCreate runs again, for example after rotation.
            private var clickCount = 0

            override fun onClick(v: View) {
                clickCount++

                if (clickCount % 7 == 0) {
                    showSystemInfo(true)
                }
            }
        }

        ivLogo.setOnClickListener(LogoClickListener())

        tvSubTitle.setText(AppStrings.about_subtitle)
        tvVersion.text = getVersionText(applicationContext)
        // If the bundle has no "revision" entry, the key itself is shown, giving something like
        // "Revision: revision" (the label text depends on the string resource).
        tvRevision.text = getString(R.string.about_revision_cap) + ": " + getLocalizedString("revision")

        // Shows the revision whenever it is non-null; otherwise falls back to "Build   : "
        // followed by the localized "build" entry.
        tvBuild.text = revision ?: "Build   : " + getLocalizedString("build")

        findViewById<Button>(R.id.button_privacy_policy).setOnClickListener { view -> openPrivacyPolicy(this, view) }
        findViewById<Button>(R.id.button_licenses).setOnClickListener { view -> openSoftwareLicenses(this, view) }
    }

    private fun openPrivacyPolicy(activity: AboutActivity, view: View) {
        val intent = Intent(activity, PrivacyPolicyFragmentActivity::class.java)
        startActivity(intent)
    }

    private fun openSoftwareLicenses(activity: AboutActivity, view: View) {
        val intent = Intent(activity, SoftwareLicensesFragmentActivity::class.java)
        startActivity(intent)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Item ids 16 and 17 must match the ids handled in onOptionsItemSelected and the lookup in
        // onPrepareOptionsMenu.
        menu.add(0, 16, 0, AppStrings.system_check).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
        menu.add(0, 17, 0, R.string.about_menu_system_info).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val result: Boolean
        when (item.itemId) {
            16 -> {
                val intent = Intent(this, SystemCheckActivity::class.java)
                startActivity(intent)
                result = true
            }
            17 -> {
                result = true
                showSystemInfo(false)
            }
            else -> result = super.onOptionsItemSelected(item)
        }

        return result
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        // Defaults to false, so the failed icon appears until the preference has been stored as
        // true.
        val checksPassed = PreferenceManager.getDefaultSharedPreferences(applicationContext)
                .getBoolean("all_syschecks_passed", false)
        menu.findItem(16)?.let {
            it.setIcon(if (checksPassed) R.drawable.ic_check_passed else R.drawable.ic_check_failed)
        }
        return super.onPrepareOptionsMenu(menu)
    }

    override fun finish() {
        super.finish()
        // Passing 0 for the enter animation means the screen underneath appears without its own
        // transition, while this one plays the close animation.
        overridePendingTransition(0, BaseR.anim.activity_close_stay)
    }

    private fun showSystemInfo(sendTracker: Boolean) {

        val labelsAndValues = SystemInfoBuilder.build(this, sendTracker)

        val dialog = KeyValueDialog()
        dialog.arguments = Bundle().apply {
            // putStringArrayList needs an ArrayList, so the builder's lists are cast. The cast
            // throws if the builder returns another List type.
            putStringArrayList("labels", labelsAndValues.first as java.util.ArrayList<String>)
            putStringArrayList("values", labelsAndValues.second as java.util.ArrayList<String>)
        }

        DialogLauncher.show(this, dialog)
    }

    private fun getLocalizedString(key: String): String {
        // let is inline, so the return inside it leaves getLocalizedString directly when the
        // bundle exists. The elvis branch is reached only when the bundle failed to load.
        val value = strings?.let {
            return try {
                // A missing key yields the key itself rather than an error, so the screen still
                // shows something readable.
                it.getString(key) ?: key
            } catch (e: MissingResourceException) {
                key
            }
        } ?: CoordStringFormatter.getString(this, R.string.build_info_missing)
        return value
    }

    private fun getVersionText(context: Context): String {
        val sb = StringBuilder(getString(R.string.version_label) + " : " + AppHelper.getAppVersionName(context))
        // A code of -1 is left out. Otherwise it is appended, so version name 2.3 with code 45
        // gives "… : 2.3 (45)".
        AppHelper.getAppVersionCode(context).let {
            if (it != -1) sb.append(" ($it)")
        }
        return sb.toString()
    }

    companion object {
        private val buildInfoPath: String? = null
        private val strings: ResourceBundle?
        private val revision: String?
        private val buildTime: Long

        /**
         * Any exception is logged instead of thrown, which keeps class initialisation from
         * failing. The finally block assigns every val exactly once, leaving strings null,
         * revision null and buildTime -1 when loading fails.
         */
        init {
            var s: ResourceBundle? = null

            var r: String? = null
            var t = -1L

            try {
                // Looks up a bundle named after this class's fully qualified name.
                s = ResourceBundle.getBundle(AboutActivity::class.java.name)

                // the build info resource holds the revision and the build time on separate lines
                buildInfoPath?.let {
                    val decryptor = StreamEncryptor.getInstance()
                    val bais = ByteArrayOutputStream()
                    decryptor.encryptStream(AboutActivity::class.java.getResourceAsStream(buildInfoPath), bais)

                    val tmp = bais.toString("utf-8")
                    val parts = Regex("\n").split(tmp)
                    val dataLines: Array<String> = parts.dropLastWhile { it.isEmpty() }.toTypedArray()
                    if (dataLines.size > 1) {
                        r = dataLines[0]
                        t = dataLines[1].toLong()
                    }
                }
            } catch (e: Exception) {
                Logger.logException(e)
            } finally {
                strings = s
                revision = r
                buildTime = t
            }
        }
    }

}
