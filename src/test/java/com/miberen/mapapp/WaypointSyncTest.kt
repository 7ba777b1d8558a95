/*
 * Checks that a waypoint is pushed to the sync server from the list's action menu only once a
 * session token exists. The test inserts one waypoint, opens the list activity and long-presses
 * the row. It then fires menu item 21 twice, once with no token in the "sync" preferences and once
 * with one. After the first try it expects a toast and an unchanged global id. After the second it
 * expects a new global id on the waypoint and one matching row in sync.db.
 */
package com.miberen.mapapp

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.os.Looper
import androidx.appcompat.view.ActionMode

import model.Waypoint
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubs.StandInServer
import sync.SyncStore
import waypoints.WaypointRepository

/**
 * A waypoint sent to the sync server from the list's action menu gets its global id stored on
 * it and in the sync log; without a session the user is told "not signed in" and nothing is sent.
 */
@RunWith(RobolectricTestRunner::class)
class WaypointSyncTest {

    @After
    fun close() {
        // Both singletons are reset so the next test opens its own repository and sync store, not
        // this test's database handles.
        WaypointRepository.close()
        SyncStore.clearInstance()
    }

    private fun idleUntil(cond: () -> Boolean) {
        // Polls for up to 15 s: it sleeps 20 ms, then runs whatever the main looper has queued. On
        // timeout it returns without failing, so the assertion after it reports the failure.
        val end = System.currentTimeMillis() + 15000
        while (!cond() && System.currentTimeMillis() < end) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    @Test
    fun sentWaypointGetsItsGlobalIdOnlyWithASession() {
        StandInServer.start()
        val app = RuntimeEnvironment.getApplication()
        val repo = WaypointRepository.getInstance(app)
        // The returned local id is used later to reload the waypoint and to match the sync log's
        // local_item_id.
        val id = repo.insertWaypointRecord(Waypoint("Hut", 47.1, 11.2, 1000L))
        val host = Robolectric.buildActivity(WaypointListFragmentActivity::class.java).setup().get()
        val list = host.supportFragmentManager.fragments.filterIsInstance<WaypointListFragment>().single()
        val lv = list.listView()
        idleUntil { (lv.adapter?.count ?: 0) == 1 }

        // a long press selects the waypoint; its action menu offers the sync item (21)
        lv.onItemLongClickListener.onItemLongClick(lv, lv.adapter.getView(0, null, lv), 0, lv.adapter.getItemId(0))
        // The list does not expose the action mode that the long press opened, so it is read from
        // the base class's private field by reflection.
        val mode = AbstractFolderSupportingItemSelectListFragment::class.java.getDeclaredField("actionMode")
            .apply { isAccessible = true }.get(list) as ActionMode
        mode.menu.performIdentifierAction(21, 0)
        idleUntil { ShadowToast.getLatestToast() != null }
        assertEquals("Not signed in.", ShadowToast.getTextOfLatestToast())
        // A global id of -1 means the first attempt sent nothing.
        assertEquals(-1L, repo.getWaypoint(id)!!.globalId)

        // commit() writes synchronously, so the token is stored before the second menu action
        // runs.
        app.getSharedPreferences("sync", Context.MODE_PRIVATE).edit().putString("sesstok", "t0k3n").commit()
        mode.menu.performIdentifierAction(21, 0)
        idleUntil { repo.getWaypoint(id)!!.globalId != -1L }
        val globalId = repo.getWaypoint(id)!!.globalId
        SQLiteDatabase.openDatabase(app.getDatabasePath("sync.db").path, null, SQLiteDatabase.OPEN_READONLY).use { db ->
            db.rawQuery("SELECT global_sync_id, local_item_id, item_type FROM sync", null).use { c ->
                c.moveToFirst()
                // Exactly one row must pair the new global id with the local id and item type 0.
                assertEquals(listOf(globalId, id, 0L), listOf(c.getLong(0), c.getLong(1), c.getLong(2)))
                assertEquals(1, c.count)
            }
        }
    }
}
