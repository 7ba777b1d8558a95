/*
 * Checks that CacheStore keeps one value per key, that a later putValue on the same key replaces
 * the earlier one, and that other keys are left alone.
 */
package com.miberen.mapapp

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CacheStoreTest {

    @Test
    fun keepsOneValuePerKeyAndTheNewestWins() {
        val store = CacheStore.getInstance(RuntimeEnvironment.getApplication())
        try {
            assertNull(store.getValue("caps:a"))
            store.putValue("caps:a", "v1")
            store.putValue("caps:b", "other")
            store.putValue("caps:a", "v2")
            assertEquals("v2", store.getValue("caps:a"))
            assertEquals("other", store.getValue("caps:b"))
        } finally {
            // Runs even when an assertion fails, so the next test gets a fresh singleton.
            CacheStore.clearInstance()
        }
    }
}
