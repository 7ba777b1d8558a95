/*
 * Opens the rename dialog for a route stored in RouteDatabase and checks that it starts with the
 * stored name and a spinner of the existing folders. It then types a new name and description,
 * presses the positive button and reads the route back. The main looper is idled after showing and
 * after clicking, because the dialog's views and the save only exist once the queued work has run.
 */
package app.dialogs

import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Bundle
import android.os.Looper
import android.widget.EditText
import android.widget.Spinner
import androidx.fragment.app.FragmentActivity
import com.miberen.mapapp.R
import model.GeoPoint
import model.RouteInfo
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import waypoints.RouteDatabase

/** Renaming a stored route: the dialog offers the route folders and saves name and description. */
@RunWith(RobolectricTestRunner::class)
class EnterNameDialogTest {

    /**
     * RouteDatabase is reached through getInstance, so it is closed after each test rather than
     * carried into the next one.
     */
    @After
    fun close() = RouteDatabase.close()

    @Test
    fun savesTheTypedNameAndDescriptionOfTheRoute() {
        val act = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val db = RouteDatabase.getInstance(act)
        // Exactly one folder is created, so the spinner is expected to hold exactly one entry.
        db.createFolder(act, "Trips", -1L)
        val id = db.insertRoutePoints(RouteInfo("Old"), arrayListOf(GeoPoint(47.0, 11.0), GeoPoint(47.01, 11.0)))

        val dlg = EnterNameDialog().apply { arguments = Bundle().apply { putLong("_id", id) } }
        dlg.show(act.supportFragmentManager, "name")
        shadowOf(Looper.getMainLooper()).idle()

        val ad = dlg.dialog as AlertDialog
        val name = ad.findViewById<EditText>(R.id.name_edittext)
        assertEquals("Old", name.text.toString())
        assertEquals(1, ad.findViewById<Spinner>(R.id.spinner).adapter.count)
        // The spaces around the name show that the dialog saves it trimmed, which is what the
        // assertion on saved.name expects.
        name.setText(" New ")
        ad.findViewById<EditText>(R.id.description_edittext).setText("Lake")
        ad.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()

        val saved = db.getRouteInfo(id)!!
        assertEquals("New", saved.name)
        assertEquals("Lake", saved.description)
    }
}
