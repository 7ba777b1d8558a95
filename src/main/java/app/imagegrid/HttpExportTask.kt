package app.imagegrid

import android.widget.Toast
import androidx.fragment.app.FragmentActivity
import app.geo.Logger
import app.task.ProgressTask
import com.miberen.mapapp.GeoServiceClient
import waypoints.WaypointRepository
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/**
 * Opens a HTTP connection to export a waypoint and shows the response status code.
 *
 * 1st parameter: Id of the waypoint
 */
class HttpExportTask(ctx: FragmentActivity, private vararg val params: Long?) : ProgressTask(ctx, false, false) {

    private var lastError: Exception? = null

    /**
     * Application context, so building the URL does not depend on the activity.
     */
    private val appContext = ctx.applicationContext

    /**
     * Performs the request and returns its response status code. The connection is disconnected
     * before returning.
     */
    override fun doInBackground(vararg unused: Void?): Any? {
        if (params.isEmpty())
            return null

        try {
            // Progress 1 shows "Exporting...", any other value shows "Uploading...".
            publishProgress(1)

            // Requires a non-null id of an existing waypoint. Only IOException is recorded in
            // lastError.
            val wpId = params[0]!!
            val wp = WaypointRepository.getInstance(activity).getWaypoint(wpId)
            publishProgress(2)

            val url = GeoServiceClient.buildWaypointUrl(appContext, wp!!)
            val connection = URL(url).openConnection() as HttpURLConnection
            try {
                return connection.responseCode
            } finally {
                connection.disconnect()
            }
        } catch (e: IOException) {
            lastError = e
            Logger.logException(e)
        }

        return null
    }

    override fun onProgressUpdate(vararg values: Any?) {
        val action = values[0]!!
        dialog?.setMessage(if (action == 1) "Exporting..." else "Uploading...")
    }

    override fun onPostExecute(result: Any?) {
        super.onPostExecute(result)

        if (result is Int) {
            Toast.makeText(activity, "Statuscode $result", Toast.LENGTH_SHORT).show()
        }
        // Shown independently of the result when the request failed.
        if (lastError != null) {
            Toast.makeText(activity, lastError!!.localizedMessage, Toast.LENGTH_LONG).show()
        }
    }

    override fun onPreExecute() {
        super.onPreExecute()
    }
}
