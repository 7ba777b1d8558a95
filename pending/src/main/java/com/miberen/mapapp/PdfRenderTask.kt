/*
 * Supplies a rendered PDF page as the bitmap for the PrintBitmapTask base class and runs the given
 * callback after the base class's printBitmap returns.
 */
package com.miberen.mapapp

import android.graphics.Bitmap
import androidx.fragment.app.FragmentActivity
import app.pdf.PdfPage
import app.task.PrintBitmapTask

class PdfRenderTask constructor(fragAct: FragmentActivity,
                                private val pdfPage: PdfPage,
                                /** Called after the `Bitmap` is printed */
                                private val onFinished: () -> Unit) : PrintBitmapTask(fragAct) {

    override fun printBitmap(bitmap: Bitmap?) {
        super.printBitmap(bitmap)
        // Runs only after super returns, so an exception from the base printing call skips the
        // callback.
        onFinished()
    }

    override fun buildBitmap(): Bitmap {
        return pdfPage.renderBitmap()
    }
}
