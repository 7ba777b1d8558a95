/*
 * Checks two helpers. ContentUriHelper turns files under the app's shared and export directories
 * into content uris of the app's own provider and refuses other files. DialogHelper shows an error
 * alert whose OK button reports back to the hosting activity. The nested Host activity is the
 * callback target: it records the request code of each onResult and ignores the other callbacks.
 */
package app.geo

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import androidx.fragment.app.FragmentActivity
import app.dialogs.AlertDialogFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ShareAndAlertTest {

    class Host : FragmentActivity(), AlertDialogFragment.Callback {
        /**
         * Each onResult call appends its request code, so the list shows both that OK arrived and
         * how many times it did.
         */
        val results = mutableListOf<Int>()
        override fun onResult(requestCode: Int, data: Intent?) { results += requestCode }
        override fun onResultWithData(requestCode: Int, data: Intent?) {}
        override fun onDismissed(requestCode: Int) {}
        override fun onNeutralClick(requestCode: Int) {}
    }

    /** Files to share and exports get content uris of the app's provider; other files none. */
    @Test
    fun contentUrisOnlyForTheAppsOwnDirs() {
        val ctx = RuntimeEnvironment.getApplication()
        val shared = ContentUriHelper.getUri(ctx, ContentUriHelper.getFile(ctx, "print.png"))
        assertEquals("content", shared.scheme)
        assertEquals(ctx.packageName + ".SharedFilesProvider", shared.authority)
        assertEquals("content", ContentUriHelper.getUri(ctx, File(ContentUriHelper.getExportDir(ctx), "a.gpx")).scheme)
        // A file under /proc lies outside the provider's roots, and getUri throws
        // IllegalArgumentException instead of returning a uri; runCatching captures the exception
        // for the check.
        val refused = runCatching { ContentUriHelper.getUri(ctx, File("/proc/outside.txt")) }
        assertTrue(refused.exceptionOrNull() is IllegalArgumentException)
    }

    /** An error alert has one button, and OK reports its action code to the host (which then finishes). */
    @Test
    fun errorAlertOkReachesTheHost() {
        val host = Robolectric.buildActivity(Host::class.java).setup().get()
        // The action code is put into the arguments that errorDialog built, before the dialog is
        // shown, and the host is expected to receive 4711 as the request code.
        val alert = DialogHelper.errorDialog("Error", "cannot read").apply { arguments?.putInt("action", 4711) }
        DialogHelper.showDialog(host, alert)
        ShadowLooper.idleMainLooper()
        val dlg = ShadowDialog.getLatestDialog() as AlertDialog
        // A negative button may be absent or only hidden; takeIf maps a hidden one to null, so
        // both cases count as no second button.
        assertEquals(null, dlg.getButton(DialogInterface.BUTTON_NEGATIVE)?.takeIf { it.visibility == android.view.View.VISIBLE })
        dlg.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        assertEquals(listOf(4711), host.results)
    }
}
