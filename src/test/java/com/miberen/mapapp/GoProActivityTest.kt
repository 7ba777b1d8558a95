/*
 * Checks that GoProActivity, once set up, starts a VIEW intent for another package's store entry
 * and finishes itself.
 */
package com.miberen.mapapp

import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class GoProActivityTest {

    @Test
    fun opensTheStoreEntryOfTheProPackageAndFinishes() {
        val activity = Robolectric.buildActivity(GoProActivity::class.java).setup().get()
        // Robolectric only records the started intent and does not launch it.
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, next.action)
        assertEquals("market://details?id=com.miberen.sovietmaps", next.dataString)
        assertTrue(activity.isFinishing)
    }
}
