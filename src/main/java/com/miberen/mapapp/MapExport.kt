/*
 * Two BaseMapActivity extensions turn the current map view into a bitmap, one for printing it and
 * one for saving it as a PNG file. Each fills a view-sized ARGB_8888 bitmap by assigning it to
 * mapView.snapshot inside a Dispatchers.IO block, keeping any exception in ex. Back on the main
 * thread, each continues only if NetworkChecker.isAlive accepts the activity. On failure, each
 * shows a toast with ErrorMessages' text for the caught exception. The saver also calls
 * ScreenHelper.applyOrientation with true before the capture and false after it.
 */
package com.miberen.mapapp

import android.graphics.Bitmap
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.print.PrintHelper
import app.dialogs.SingleChoiceDialog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.geo.DialogHelper
import app.geo.ErrorMessages
import app.geo.Logger
import app.geo.NetworkChecker
import app.geo.ScreenHelper
import java.io.File
import java.io.FileOutputStream

fun BaseMapActivity.printMapView() {
    CoroutineScope(Dispatchers.Main).launch {
        var ex: Exception? = null
        // A failure is logged and stored in ex, and the block yields null. A null bitmap therefore
        // always comes with a stored exception.
        val safeBitmap = withContext(Dispatchers.IO) {
            try {
                val view = mapView as View
                val bm = Bitmap.createBitmap(
                    view.width, view.height, Bitmap.Config.ARGB_8888
                )
                mapView.snapshot = bm
                bm
            } catch (e: Exception) {
                Logger.logError(e)
                ex = e
                null
            }
        }

        if (NetworkChecker.isAlive(this@printMapView)) {
            if (safeBitmap != null) {
                val printHelper = PrintHelper(this@printMapView)
                printHelper.scaleMode = PrintHelper.SCALE_MODE_FIT
                // The finish callback recycles the bitmap once the print job is done with it.
                printHelper.printBitmap(getString(R.string.printJobName), safeBitmap) { safeBitmap.recycle() }
            } else {
                Toast.makeText(this@printMapView, ex?.let { ErrorMessages.messageFor(it, this@printMapView) }, Toast.LENGTH_SHORT).show()
            }
        }
    }
}

fun BaseMapActivity.saveMapViewAsPng(outFile: File) {
    ScreenHelper.applyOrientation(this, true)
    CoroutineScope(Dispatchers.Main).launch {
        val view = mapView as View
        val bitmap = Bitmap.createBitmap(
            view.width, view.height, Bitmap.Config.ARGB_8888
        )
        var ex: Exception? = null
        val success = withContext(Dispatchers.IO) {
            try {
                mapView.snapshot = bitmap
                // use closes the stream whether or not compress throws.
                FileOutputStream(outFile).use { fos ->
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos)
                }
                // Recycling happens only on the success path. A failed write leaves the bitmap
                // unrecycled.
                bitmap.recycle()
                true
            } catch (e: Exception) {
                Logger.logError(e)
                ex = e
                false
            }
        }

        // This reset runs after both success and failure, because the catch branch returns false
        // instead of rethrowing.
        ScreenHelper.applyOrientation(this@saveMapViewAsPng, false)

        if (NetworkChecker.isAlive(this@saveMapViewAsPng)) {
            if (success) {
                val diag = SingleChoiceDialog()
                val args = Bundle()
                args.putInt("action", 323)
                args.putStringArray(
                    "slct.arr", arrayOf(
                        getString(R.string.screenshotPrimaryChoice),
                        getString(R.string.screenshotSecondaryChoice)
                    )
                )
                diag.arguments = args
                // On success, a single-choice dialog offers the two screenshot choices, tagged
                // with the action id in its arguments.
                DialogHelper.showDialog(this@saveMapViewAsPng, diag)
            } else {
                Toast.makeText(this@saveMapViewAsPng, ex?.let { ErrorMessages.messageFor(it, this@saveMapViewAsPng) }, Toast.LENGTH_SHORT).show()
            }
        }
    }
}
