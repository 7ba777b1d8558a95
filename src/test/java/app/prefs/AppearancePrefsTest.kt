/*
 * Adds AppearancePrefsFragment to a bare activity and checks whether the app_theme list is present
 * under a tablet configuration and under the default one. On a tablet it also checks that choosing
 * night stores the value, updates the summary and sets the night mode.
 */
package app.prefs

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.preference.ListPreference
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Appearance settings: the theme choice (tablets only) is stored, shown and applied at once. */
@RunWith(RobolectricTestRunner::class)
class AppearancePrefsTest {

    private fun open(): AppearancePrefsFragment {
        val act = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val frag = AppearancePrefsFragment()
        // commitNow attaches the fragment synchronously, so its preferences can be looked up as
        // soon as open returns.
        act.supportFragmentManager.beginTransaction().add(android.R.id.content, frag).commitNow()
        return frag
    }

    @Test
    @Config(qualifiers = "sw600dp")
    fun themeChoiceIsStoredAndApplied() {
        val frag = open()
        val theme = frag.findPreference<ListPreference>("app_theme")!!
        // listeners hear the change at once on the main thread (the theme switch then recreates the screen)
        theme.value = "night"

        assertEquals("night", frag.preferenceManager.sharedPreferences!!.getString("app_theme", null))
        assertEquals("Night", theme.summary)
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
        // The default night mode is process-wide, so it is put back for later tests.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
    }

    @Test
    fun phonesHaveNoThemeChoice() {
        val frag = open()
        assertNull(frag.findPreference<ListPreference>("app_theme"))
        assertNotNull(frag.findPreference<ListPreference>("cb_custom_locale"))
    }
}
