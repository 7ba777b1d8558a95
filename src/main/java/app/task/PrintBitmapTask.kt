/*
 * Builds a bitmap off the main thread through the subclass's buildBitmap. Back on the main thread,
 * it closes the progress dialog and sends the bitmap to PrintHelper, scaled to fit the page, or
 * shows an error toast if the bitmap is null. The bitmap is kept until PrintHelper reports the job
 * finished, then recycled.
 */
package app.task

import android.graphics.Bitmap
import android.widget.Toast

import androidx.fragment.app.FragmentActivity
import androidx.print.PrintHelper

import com.miberen.mapapp.R

/**
 * Task to building a [Bitmap] in the background. If created, the bitmap will be handed over to a [PrintHelper] to
 * initiate the printing process.
 */
abstract class PrintBitmapTask(ctx: FragmentActivity) :
    ProgressTask(ctx, R.string.printProgressMessage, false, true),
    PrintHelper.OnPrintFinishCallback {

    /**
     * Held only so onFinish can recycle it once printing is done.
     */
    private var bitmap: Bitmap? = null

    protected abstract fun buildBitmap(): Bitmap?

    override fun doInBackground(vararg params: Void?): Bitmap? {
        return buildBitmap()
    }

    override fun onPostExecute(result: Any?) {
        // ProgressTask's generics type the result as Any?, so it is cast back to a nullable
        // Bitmap.
        printBitmap(result as Bitmap?)
    }

    protected open fun printBitmap(result: Bitmap?) {
        // Runs ProgressTask.onPostExecute first, which removes the progress dialog and restores
        // orientation before printing starts.
        super.onPostExecute(result)

        if (result != null) {
            this.bitmap = result
            val printHelper = PrintHelper(activity)
            printHelper.scaleMode = PrintHelper.SCALE_MODE_FIT
            printHelper.printBitmap(stringRes(R.string.printJobName), result, this)
        } else {
            Toast.makeText(activity, stringRes(R.string.errorMessage), Toast.LENGTH_SHORT).show()
        }
    }

    override fun onFinish() {
        this.bitmap?.recycle()
    }
}
