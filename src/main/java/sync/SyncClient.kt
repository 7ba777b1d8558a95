/*
 * Sends item changes to a remote sync service over HTTPS and reports the result to callbacks on
 * the main thread. sync shows a progress dialog, wraps both listeners so the dialog is hidden
 * first, and posts the body to the itemCreate endpoint through sendRequest. sendRequest runs the
 * POST on an AsyncTask and takes the session token from the shared SyncStore. It logs successful
 * item changes in SyncStore, then onPostExecute sends the result to the JSON callback or the error
 * callback.
 */
package sync

import android.content.Context
import android.os.AsyncTask
import androidx.fragment.app.FragmentActivity
import app.geo.Logger
import com.miberen.mapapp.AuthCallback
import com.miberen.mapapp.AuthStatusHandler
import com.miberen.mapapp.JsonCallback
import com.miberen.mapapp.ui.ProgressDialogHelper
import org.json.JSONException
import org.json.JSONObject
import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.IOException
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL

class SyncClient(ctx: Context) {

    /**
     * Carries the background outcome to the main thread: errorCode NONE means json holds the
     * reply, and any other code means message describes the failure.
     */
    private class SyncResult {

        val errorCode: AuthCallback.AuthStatus
        val message: String?
        val json: JSONObject?

        constructor(errorCode: AuthCallback.AuthStatus, message: String?, json: JSONObject? = null) {
            this.errorCode = errorCode
            this.message = message
            this.json = json
        }

        constructor(jsonResult: JSONObject) {
            errorCode = AuthCallback.AuthStatus.NONE
            message = null
            json = jsonResult
        }
    }

    companion object SyncResponses {

        /**
         * Joins the strings in the errors array with newlines, so an array of "a" and "b" gives a,
         * a newline, then b; an empty array gives null. getJSONArray throws when the key is
         * absent.
         */
        @Throws(JSONException::class)
        fun getErrorMessage(jsonObject: JSONObject): String? {
            val errors = jsonObject.getJSONArray("errors")
            val numErrors = errors?.length() ?: return null
            if (numErrors > 0) {
                val sb = StringBuilder()
                for (i in 0 until numErrors) {
                    sb.append(errors.getString(i))
                    if (i < numErrors - 1) {
                        sb.append("\n")
                    }
                }
                return sb.toString()
            }

            return null
        }

        /**
         * Is true only when an errors key exists and its array is non-empty; a missing key counts
         * as no errors instead of throwing.
         */
        @Throws(JSONException::class)
        fun hasErrors(jsonObject: JSONObject): Boolean {
            return if (!jsonObject.has("errors"))
                false
            else jsonObject.getJSONArray("errors").length() > 0
        }
    }

    /**
     * Reduces a reply to one id: onGlobalId receives global_id, or -1 when the key is absent or
     * can't be read as a long.
     */
    abstract class ResultCallback : JsonCallback {

        abstract fun onGlobalId(globalSyncId: Long)

        override fun onJson(result: JSONObject) {
            var gsId = -1L
            if (result.has("global_id")) {
                try {
                    gsId = result.getLong("global_id")
                } catch (e: JSONException) {
                    Logger.logException(e)
                }
            }

            onGlobalId(gsId)
        }
    }

    /**
     * Hides the dialog shown by sync before forwarding the reply, so the dialog closes whichever
     * callback fires.
     */
    private class ActivityResultListener(private val activity: FragmentActivity, private val delegate: JsonCallback) : JsonCallback {
        override fun onJson(result: JSONObject) {
            ProgressDialogHelper.hide(activity)
            delegate.onJson(result)
        }
    }

    private class ActivityErrorListener(private val activity: FragmentActivity, private val delegate: AuthCallback) : AuthCallback {
        override fun onSignInResult(errorCode: AuthCallback.AuthStatus, message: String?) {
            ProgressDialogHelper.hide(activity)
            delegate.onSignInResult(errorCode, message)
        }
    }

    private val store: SyncStore = SyncStore.getInstance(ctx)

    /**
     * Maps the body's type field to a code: waypoint gives 0, track gives 2 and any other string
     * gives 4. A null body, a missing key or an unreadable value gives -1.
     */
    private fun parseItemType(jsonObject: JSONObject?): Int {
        if (jsonObject == null || !jsonObject.has("type")) return -1

        return try {
            when (jsonObject.getString("type")) {
                "waypoint" -> 0
                "track" -> 2
                else -> 4
            }
        } catch (e: JSONException) {
            Logger.logException(e)
            -1
        }
    }

    /**
     * Turns the endpoint name into the change code stored by recordChange, so itemModify gives 1;
     * unknown names give -1.
     */
    private fun parseChangeType(methodName: String): Int = when (methodName) {
        "itemCreate" -> 0
        "itemModify" -> 1
        "itemDelete" -> 2
        else -> -1
    }

    private fun createItem(jsonObject: JSONObject, resultListener: JsonCallback, errorListener: AuthCallback) {
        sendRequest("itemCreate", jsonObject, resultListener, errorListener)
    }

    /**
     * The dialog shows the msgId text before the request starts. Without an explicit
     * errorListener, errors go to an AuthStatusHandler built from the application context.
     */
    fun sync(activity: androidx.fragment.app.FragmentActivity, msgId: Int, jsonObject: JSONObject, resultListener: JsonCallback, errorListener: AuthCallback = AuthStatusHandler(activity.applicationContext)) {
        ProgressDialogHelper.show(activity, msgId)
        createItem(jsonObject, ActivityResultListener(activity, resultListener), ActivityErrorListener(activity, errorListener))
    }


    private fun sendRequest(path: String, body: JSONObject?, resultListener: JsonCallback, errorListener: AuthCallback) {
        object : AsyncTask<Void, Void, SyncResult>() {

            /**
             * Set only for HTTP codes other than 200 or 201 and for I/O failures; onPostExecute
             * reports it only when no SyncResult arrived.
             */
            private var errorMessage: String? = null

            override fun doInBackground(vararg voids: Void): SyncResult {
                // Without a stored token, no request is made and the caller gets NOT_SIGNED_IN.
                val sesTok = store.getSessionToken()
                        ?: return SyncResult(AuthCallback.AuthStatus.NOT_SIGNED_IN, "Not signed in.")

                // The endpoint name and the token form the last two path segments, so itemCreate
                // with token T ends in itemCreate/T.
                val location = "https://sync.example/api/v1/$path/$sesTok"

                // the session token is left out of the log
                Logger.i("url : ${location.removeSuffix(sesTok)}")
                Logger.i("post: ${body?.toString() ?: "null"}")
                var urlConnection: HttpURLConnection? = null
                try {
                    urlConnection = URL(location).openConnection() as HttpURLConnection
                    urlConnection.requestMethod = "POST"
                    urlConnection.doInput = true
                    urlConnection.doOutput = true
                    // A null body sends an empty POST. The writer is closed so the body is
                    // complete before the response code is read.
                    if (body != null) {
                        val bf = BufferedWriter(OutputStreamWriter(urlConnection.outputStream, "UTF-8"))
                        bf.write("" + body.toString())
                        bf.flush()
                        bf.close()
                    }

                    val responseCode = urlConnection.responseCode
                    return if (responseCode == 200 || responseCode == 201) { // 200 OK / 201 Created is expected

                        val br = BufferedReader(InputStreamReader(urlConnection.inputStream))

                        val responseText = br.use { it.readText() }
                        val jsonResult = JSONObject(responseText)

                        // Only successful create, modify or delete requests that have a body are
                        // logged: the local id comes from the request's inst_local_id, global_id
                        // comes from the reply, the time is now and sync_dir is 0. A missing key
                        // throws and is handled below as a generic failure.
                        if (("itemCreate" == path || "itemDelete" == path || "itemModify" == path) && body != null && !SyncResponses.hasErrors(jsonResult)) {
                            val itemType = parseItemType(body)
                            val itemId = body.getLong("inst_local_id")
                            val gsId = jsonResult.getLong("global_id")
                            val changType = parseChangeType(path)
                            store.recordChange(itemType, gsId, itemId, changType, System.currentTimeMillis(), 0)
                        }

                        // A 200 or 201 reply can still carry server errors; these become
                        // COMMUNICATION_ERROR with the joined messages.
                        val res = if (SyncResponses.hasErrors(jsonResult)) {
                            SyncResult(AuthCallback.AuthStatus.COMMUNICATION_ERROR, SyncResponses.getErrorMessage(jsonResult), jsonResult)
                        } else {
                            SyncResult(jsonResult)
                        }

                        urlConnection.disconnect()

                        return res
                    } else {
                        errorMessage = "Unknown HTTP response code: $responseCode"
                        urlConnection.disconnect()
                        return SyncResult(AuthCallback.AuthStatus.OTHER, "An unknown error occurred")
                    }
                } catch (e: IOException) {
                    errorMessage = "A network error occurred"
                    urlConnection?.disconnect()
                    return SyncResult(AuthCallback.AuthStatus.OTHER, "An unknown error occurred")
                } catch (e: Exception) {
                    Logger.logException(e)
                    urlConnection?.disconnect()
                    return SyncResult(AuthCallback.AuthStatus.OTHER, "An unknown error occurred")
                } catch (e: Throwable) {
                    // Throwables that aren't Exceptions still release the connection, but they
                    // propagate out of the task.
                    urlConnection?.disconnect()
                    throw e
                }

            }

            override fun onPostExecute(result: SyncResult?) {
                when {
                    result != null -> {
                        // NONE comes only from the success constructor, so json is set here.
                        if (result.errorCode == AuthCallback.AuthStatus.NONE) {
                            resultListener.onJson(result.json!!)
                        } else {
                            errorListener.onSignInResult(result.errorCode, result.message)
                        }
                    }
                    errorMessage != null -> errorListener.onSignInResult(AuthCallback.AuthStatus.OTHER, errorMessage)
                }
            }
        }.execute()
    }

}
