package com.miberen.mapapp

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.os.Looper

import model.Waypoint
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.StandInServer
import sync.SyncClient
import sync.SyncStore
import waypoints.WaypointRepository

/**
 * J18: a waypoint sent to the sync server gets its global id stored on it and in the sync log;
 * without a session nothing is sent.
 */
@RunWith(RobolectricTestRunner::class)
class WaypointSyncTest {

    @After
    fun close() {
        WaypointRepository.close()
        SyncStore.clearInstance()
    }

    private fun idleUntil(cond: () -> Boolean) {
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
        val id = repo.insertWaypointRecord(Waypoint("Hut", 47.1, 11.2, 1000L))
        val host = Robolectric.buildActivity(WaypointListFragmentActivity::class.java).setup().get()
        val list = host.supportFragmentManager.fragments.filterIsInstance<WaypointListFragment>().single()

        var status: AuthCallback.AuthStatus? = null
        SyncClient(app).sync(host, R.string.waypoint, repo.toJSON(id), WaypointListFragment.GlobalIdCallback(list, id),
            object : AuthCallback {
                override fun onSignInResult(errorCode: AuthCallback.AuthStatus, data: String?) { status = errorCode }
            })
        idleUntil { status != null }
        assertEquals(AuthCallback.AuthStatus.NOT_SIGNED_IN, status)
        assertEquals(-1L, repo.getWaypoint(id)!!.globalId)

        app.getSharedPreferences("sync", Context.MODE_PRIVATE).edit().putString("sesstok", "t0k3n").commit()
        SyncClient(app).sync(host, R.string.waypoint, repo.toJSON(id), WaypointListFragment.GlobalIdCallback(list, id))
        idleUntil { repo.getWaypoint(id)!!.globalId != -1L }
        val globalId = repo.getWaypoint(id)!!.globalId
        SQLiteDatabase.openDatabase(app.getDatabasePath("sync.db").path, null, SQLiteDatabase.OPEN_READONLY).use { db ->
            db.rawQuery("SELECT global_sync_id, local_item_id, item_type FROM sync", null).use { c ->
                c.moveToFirst()
                assertEquals(listOf(globalId, id, 0L), listOf(c.getLong(0), c.getLong(1), c.getLong(2)))
                assertEquals(1, c.count)
            }
        }
    }
}
