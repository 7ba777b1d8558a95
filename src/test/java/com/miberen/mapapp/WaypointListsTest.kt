/*
 * Drives two waypoint lists against the shared WaypointRepository: the RecyclerView in
 * WaypointListActivity and the ListView fragment in WaypointListFragmentActivity. Each test
 * inserts records and opens a list. It then works through menu items by id, dialogs and clicks,
 * waiting with idleUntil until the adapter count shows the list has caught up. RecyclerView rows
 * exist only after a layout pass, which names() forces. The repository is closed after every test.
 */
package com.miberen.mapapp

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.os.Looper
import android.view.Window
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.view.ActionMode
import androidx.appcompat.view.menu.MenuBuilder
import androidx.recyclerview.widget.RecyclerView
import com.miberen.mapapp.lists.WaypointListActivity
import model.Waypoint
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowDialog
import waypoints.WaypointRepository

/**
 * The waypoint list sorts, opens folders and a waypoint's details and makes a new folder; the
 * older list makes a folder and filters from its own menu, in picker mode ("req_code" 1)
 * returns the tapped waypoint's id, and shares a waypoint from both share items.
 */
@RunWith(RobolectricTestRunner::class)
class WaypointListsTest {

    @After
    fun close() = WaypointRepository.close()

    /**
     * Polls the condition for up to 10 s, sleeping 20 ms and running queued main-looper work each
     * round; a timeout returns quietly, so the assertion that follows is what fails.
     */
    private fun idleUntil(cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 10000
        while (!cond() && System.currentTimeMillis() < end) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    private fun names(rv: RecyclerView): List<String> {
        // A detached RecyclerView has no child views until measured and laid out; only rows that
        // fit the 480x800 box are bound and named.
        rv.measure(0, 0); rv.layout(0, 0, 480, 800)
        return (0 until rv.childCount).map { rv.getChildAt(it).findViewById<TextView>(R.id.name).text.toString() }
    }

    /**
     * Idles first so the dialog is showing, then types the name into et_name and presses OK.
     */
    private fun nameDialog(name: String) {
        shadowOf(Looper.getMainLooper()).idle()
        val dlg = ShadowDialog.getLatestDialog() as AlertDialog
        dlg.findViewById<EditText>(R.id.et_name).setText(name)
        dlg.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
    }

    @Test
    fun selectAllThenDeleteRemovesEveryWaypoint() {
        val repo = WaypointRepository.getInstance(RuntimeEnvironment.getApplication())
        for (name in listOf("A", "B", "C")) repo.insertWaypointRecord(Waypoint(name, 1.0, 1.0, 1000L))
        val list = Robolectric.buildActivity(WaypointListActivity::class.java).setup().get()
        val rv = list.findViewById<RecyclerView>(R.id.recyclerView)
        idleUntil { rv.adapter?.itemCount == 3 }
        // Called only for its layout pass, so getChildAt(0) exists for the long click.
        names(rv)
        rv.getChildAt(0).performLongClick()
        val menu = list.actionMode!!.menu as MenuBuilder
        // the action mode's Select all, then Delete and its OK
        menu.performItemAction(menu.findItem(10), 0)
        // Select all marks all three rows, and the count shows in the mode's title.
        assertEquals("3 items", list.actionMode!!.title)
        menu.performItemAction(menu.findItem(2), 0)
        shadowOf(Looper.getMainLooper()).idle()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idleUntil { rv.adapter?.itemCount == 0 }
        // The three waypoints were inserted without a parent and are queried under parentId -1;
        // none remain.
        assertEquals(0, repo.queryWaypoints("parentId=?", arrayOf("-1")).size)
    }

    @Test
    fun listSortsOpensFoldersAndDetailsAndThePickerReturnsIds() {
        val repo = WaypointRepository.getInstance(RuntimeEnvironment.getApplication())
        val folder = Waypoint("Folder", 0.0, 0.0, 3000L).apply { isFolder = true }
        val folderId = repo.insertWaypointRecord(folder)
        repo.insertWaypointRecord(Waypoint("Inside", 1.0, 1.0, 4000L).apply { parentId = folderId })
        repo.insertWaypointRecord(Waypoint("A", 3.0, 3.0, 2000L))
        // B's given time (1000) is below A's (2000), yet B lists first; the pause makes B the
        // later insert by a few milliseconds.
        Thread.sleep(5)
        val bId = repo.insertWaypointRecord(Waypoint("B", 2.0, 2.0, 1000L))

        val list = Robolectric.buildActivity(WaypointListActivity::class.java).setup().get()
        val rv = list.findViewById<RecyclerView>(R.id.recyclerView)
        // Only three rows show at the top level, because Inside lies in the folder.
        idleUntil { rv.adapter?.itemCount == 3 }
        // folders first, newest first, then by name
        assertEquals(listOf("Folder", "B", "A"), names(rv))
        // Item 132 swaps A and B while the folder stays first.
        list.onOptionsItemSelected(RoboMenuItem(132))
        assertEquals(listOf("Folder", "A", "B"), names(rv))

        // a tap on a waypoint opens its details, a tap on the folder shows its contents
        rv.getChildAt(2).performClick()
        // Child 2 is B in the current order, so the details intent must carry B's id under
        // "wp.id".
        val details = shadowOf(list).nextStartedActivity
        assertEquals(WaypointDetailsActivity::class.java.name, details.component!!.className)
        assertEquals(bId, details.getLongExtra("wp.id", -1))
        // Child 0 is the folder; tapping it replaces the rows with its single child.
        rv.getChildAt(0).performClick()
        idleUntil { rv.adapter?.itemCount == 1 }
        assertEquals(listOf("Inside"), names(rv))
        // "new folder" names a folder in the open one
        list.onOptionsItemSelected(RoboMenuItem(120))
        nameDialog("Trips")
        idleUntil { rv.adapter?.itemCount == 2 }
        assertEquals(listOf("Trips", "Inside"), names(rv))

        // req_code 1 opens the older list in picker mode; its top level shows Folder, A and B,
        // with Trips inside Folder.
        val picker = Robolectric.buildActivity(WaypointListFragmentActivity::class.java,
            Intent(RuntimeEnvironment.getApplication(), WaypointListFragmentActivity::class.java).putExtra("req_code", 1)).setup().get()
        val lv = picker.supportFragmentManager.fragments.filterIsInstance<WaypointListFragment>().single().listView()
        idleUntil { (lv.adapter?.count ?: 0) == 3 }
        // the older list's own menu: a new folder, then the filter showing folders only
        val menu = MenuBuilder(picker)
        picker.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu)
        picker.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(120))
        nameDialog("Huts")
        // Huts joins the top level as a fourth item.
        idleUntil { (lv.adapter?.count ?: 0) == 4 }
        picker.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(132))
        // After item 132, only the two folders remain; sorted() makes the check independent of
        // order.
        assertEquals(listOf("Folder", "Huts"), (0 until lv.adapter.count).map { (lv.adapter.getItem(it) as Waypoint).name }.sorted())
        // Item 131 brings the waypoints back, which the lookup of B below needs.
        picker.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(131))

        val pos = (0 until lv.adapter.count).first { (lv.adapter.getItem(it) as Waypoint).name == "B" }
        // A tap on B in picker mode finishes the activity with RESULT_OK and B's id as the only
        // entry in wps_ids.
        lv.performItemClick(lv.adapter.getView(pos, null, lv), pos, lv.adapter.getItemId(pos))
        assertTrue(picker.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(picker).resultCode)
        assertArrayEquals(longArrayOf(bId), shadowOf(picker).resultIntent.getLongArrayExtra("wps_ids"))

        // the older list's Share to (200) and Share… › Share (201) share the long-pressed waypoint
        val older = Robolectric.buildActivity(WaypointListFragmentActivity::class.java).setup().get()
        val wl = older.supportFragmentManager.fragments.filterIsInstance<WaypointListFragment>().single()
        val wlv = wl.listView()
        fun posOfB() = (0 until (wlv.adapter?.count ?: 0)).firstOrNull { (wlv.adapter.getItem(it) as Waypoint).name == "B" }
        idleUntil { posOfB() != null }
        // The long press is invoked directly with B's row view, position and id to open the
        // fragment's action mode.
        wl.onItemLongClick(wlv, wlv.adapter.getView(posOfB()!!, null, wlv), posOfB()!!, bId)
        // actionMode is a private field of the base fragment class, read by reflection to reach
        // the mode's menu.
        val mode = AbstractFolderSupportingItemSelectListFragment::class.java.getDeclaredField("actionMode")
            .apply { isAccessible = true }.get(wl) as ActionMode
        // Both items are clicked in the same mode; each click queues one started activity, popped
        // by nextStartedActivity, whose EXTRA_INTENT must carry B's name as the subject.
        for (id in listOf(200, 201)) {
            assertTrue(wl.getActionModeCallback()!!.onActionItemClicked(mode, mode.menu.findItem(id)))
            val send = shadowOf(older).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
            assertEquals("B", send.getStringExtra(Intent.EXTRA_SUBJECT))
        }
    }
}
