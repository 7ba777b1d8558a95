/*
 * Builds request URLs for a location service, sends GET and POST requests over HttpURLConnection,
 * and reads the JSON replies. Every URL except the interpolation endpoint comes from one
 * AtlUrlBuilder, created on first use and kept in a field of this singleton. Every connection is
 * opened through openConnection2, which returns either a default connection or an HTTPS one whose
 * SSLContext trusts only a CA certificate loaded from a raw resource; that context is also built
 * once and shared. postRequest, fetchText and fillAltitudes block the calling thread, requestAsync
 * reads on the IO dispatcher and answers on the main thread, and reportUsage sends a background
 * request and ignores its result.
 */
package com.miberen.mapapp

import model.GeoPoint2
import model.Waypoint
import android.content.Context
import app.geo.ErrorMessages
import app.geo.GeoMath
import app.geo.HttpClient
import app.geo.Logger
import app.geo.NetworkUtils
import app.geo.PolylineEncoder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.IOException
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.security.KeyManagementException
import java.security.KeyStore
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.cert.CertificateException
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import model.GeoPoint

object GeoServiceClient {

    /**
     * Only postInterpolatePath uses this encoder; it is created on first access, and Kotlin's
     * default lazy mode guards that creation with a lock.
     */
    private val polylineEncoder by lazy {
        PolylineEncoder()
    }

    /**
     * Only reportUsage uses this client.
     */
    private val requestQueue by lazy { HttpClient() }

    /**
     * Set by the first loadUrlConfig call and returned unchanged by every later call.
     */
    private var cachedUrlConfig: AtlUrlBuilder? = null

    /**
     * Returns the cached builder when one is set; otherwise it builds one from the deviceType
     * integer resource while holding this object's lock, stores it, and returns it.
     */
    private fun loadUrlConfig(context: Context): AtlUrlBuilder {
        if (cachedUrlConfig != null) {
            return cachedUrlConfig!!
        }
        synchronized(this) {
            val u = AtlUrlBuilder(context.resources.getInteger(R.integer.deviceType))
            cachedUrlConfig = u
            return u
        }
    }

    /**
     * Each coordinate is turned into a string by GeoMath.helper.formatPrecise before it reaches
     * the query, and buildWaypointUrl formats its coordinates the same way.
     */
    fun buildCoordinateUrl(ctx: Context, lat: Double, lon: Double): String {
        val nf = GeoMath.helper
        return buildLocationUrl(ctx, nf.formatPrecise(lat), nf.formatPrecise(lon))
    }

    private fun buildLocationUrl(context: Context, lat: String, lon: String): String {
        val sb = StringBuilder(loadUrlConfig(context).buildUrl(0))
        // The latitude and longitude strings are appended exactly as given, without URL encoding.
        sb.append("?lat=$lat&lon=$lon")
        return sb.toString()
    }

    /**
     * The first id is preceded by "?" and every later id by "&", so the ids "a" and "b" give
     * base?ld=a&ld=b. With no ids the bare base URL comes back. The ids are not URL-encoded.
     */
    fun buildLayerUrl(ctx: Context, vararg layerIds: String): String {
        val sb = StringBuilder(loadUrlConfig(ctx).buildUrl(5))
        for ((i, layerId) in layerIds.withIndex()) {
            if (i == 0)
                sb.append("?")
            else
                sb.append("&")
            sb.append("ld=$layerId")
        }
        return sb.toString()
    }

    fun buildWaypointUrl(ctx: Context, wp: Waypoint): String {
        val loc = wp.location
        return StringBuilder(loadUrlConfig(ctx).buildUrl(3)).apply {
            append("?name=")
            // URLEncoder applies form encoding, so a space in the name becomes "+" and non-ASCII
            // characters become UTF-8 percent escapes.
            append(URLEncoder.encode(wp.name, "utf-8"))
            append("&lat=")
            append(GeoMath.helper.formatPrecise(loc.latitude))
            append("&lon=")
            append(GeoMath.helper.formatPrecise(loc.longitude))
        }.toString()
    }

    /**
     * Convert the coordinates to a JSON string that the Location-Server can handle.
     *
     * @param points list of waypoints.
     * @return JSON string expected by the server.
     */
    fun encodePoints(points: List<GeoPoint2>): String {
        // Each point becomes a two-element array holding latitude then longitude, giving
        // [[lat,lon],[lat,lon],…]. The result is sent as a form body and is not URL-encoded.
        // JSONArray throws JSONException for a NaN or infinite coordinate.
        val ptsArray = JSONArray()
        for (pt in points) {
            val ptArray = JSONArray()
            ptArray.put(0, pt.latitude)
            ptArray.put(1, pt.longitude)
            ptsArray.put(ptArray)
        }

        return "latLonCoords=" + ptsArray.toString()
    }

    /**
     * Fill the altitudes of the given points.
     */
    fun fillAltitudes(ctx: Context, points: List<GeoPoint2>) {
        // postAltitudeRequest returns null on any failure, and that null becomes an
        // IllegalStateException here. The reply must look like {"result":{"alts":[…]}}; if either
        // key is missing, getJSONObject or getJSONArray throws JSONException.
        val jsonStr = postAltitudeRequest(ctx, points)
        var jsonResult = JSONObject(jsonStr ?: throw IllegalStateException("result is null"))
        jsonResult = jsonResult.getJSONObject("result")
        val alts = jsonResult.getJSONArray("alts") ?: throw IllegalStateException("alts are null")

        val size = points.size
        // The count check happens before any point is changed, so a length mismatch leaves every
        // point untouched.
        if (size != alts.length()) throw IllegalStateException("alt size does not match point size!")

        // The altitude at index i is written to the point at index i as a Float. Every element of
        // the list must actually be a GeoPoint, otherwise the cast throws ClassCastException.
        for (i in 0 until size) {
            (points[i] as GeoPoint).setAltitude(alts.getDouble(i).toFloat())
        }
    }

    /**
     * Post request for altitude information.
     */
    fun postAltitudeRequest(ctx: Context, points: List<GeoPoint2>): String? {
        try {
            // Any exception thrown while building the URL or the body is logged and turns into
            // null. postRequest itself also returns null when the request fails or the status code
            // is not 200.
            return postRequest(ctx, loadUrlConfig(ctx).buildUrl(1), encodePoints(points))
        } catch (e: Exception) {
            Logger.logError(e)
        }
        return null
    }

    fun postInterpolatePath(ctx: Context, route: List<GeoPoint2>, tolerance: Double): String? {
        try {
            // The route is sent as one polyline-encoded string, URL-encoded into the gpoly form
            // field. This URL is fixed in the code and is not built by loadUrlConfig.
            return postRequest(ctx, "https://203.0.113.10:8443/geo_web/json/InterpolatePath", "gpoly=" + URLEncoder.encode(polylineEncoder.encode(route), "UTF-8"))
        } catch (e: Exception) {
            Logger.logError(e)
        }
        return null
    }

    /**
     * Post a request to the given URL.
     */
    fun postRequest(ctx: Context, url: String, request: String): String? {
        var urlConnection: HttpURLConnection? = null
        try {
            urlConnection = openConnection2(ctx, url)
            urlConnection.requestMethod = "POST"
            urlConnection.doInput = true
            urlConnection.doOutput = true

            // The use block closes the writer and the output stream, which completes the request
            // body before the response code is read.
            val writer = BufferedWriter(OutputStreamWriter(urlConnection.outputStream, "UTF-8"))
            writer.use {
                it.write(request)
                it.flush()
            }

            // Only status 200 returns a body. Every other code, including other 2xx codes, returns
            // null without reading the error stream.
            return if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                val inputStream = BufferedReader(InputStreamReader(urlConnection.inputStream))
                inputStream.use { input ->
                    input.readText()
                }
            } else {
                null
            }
        } catch (e: Exception) {
            Logger.logError(e)
            return null
        } finally {
            // The finally block runs on the success, non-200 and exception paths, so the
            // connection is released in every case.
            urlConnection?.disconnect()
        }
    }

    /**
     * Sends a GET, since no request method is set, and returns the whole body. For an HTTP error
     * status, inputStream throws IOException; that exception, like any other, is logged and the
     * method returns null.
     */
    fun fetchText(ctx: Context, r: String): String? {
        var urlConnection: HttpURLConnection? = null
        try {
            urlConnection = openConnection2(ctx, r)
            val strReader = BufferedReader(InputStreamReader(urlConnection.inputStream))

            strReader.use { input ->
                return input.readText()
            }
        } catch (e: Exception) {
            Logger.logError(e)
        } finally {
            urlConnection?.disconnect()
        }
        return null
    }

    fun getRouteUrl(ctx: Context): String {
        return loadUrlConfig(ctx).buildUrl(10)
    }

    fun getAltitudeUrl(ctx: Context): String {
        return loadUrlConfig(ctx).buildUrl(11)
    }

    fun isOnline(ctx: Context): Boolean {
        return NetworkUtils.isNetworkAvailable(ctx)
    }

    /**
     * Built once by openSecureConnection using double-checked locking. Marking it volatile lets
     * threads that read it outside the lock see the fully initialised context. In methods whose
     * Context parameter is named ctx, that parameter hides this field; openSecureConnection names
     * its parameter context, so there ctx means the field.
     */
    @Volatile
    private var ctx: SSLContext? = null

    private fun openSecureConnection(context: Context, urlStr: String): HttpsURLConnection {

        if (ctx == null) synchronized(this) {
        if (ctx == null) {
            // Load CAs from an InputStream
            // (could be from a resource or ByteArrayInputStream or ...)
            val cf = CertificateFactory.getInstance("X.509")
            // The raw resource must contain one X.509 certificate. The use block closes the stream
            // once the certificate is parsed.
            val caInputStream = context.resources.openRawResource(R.raw.trustedCa)
            val ca: X509Certificate
            caInputStream.use {
                ca = cf.generateCertificate(caInputStream) as X509Certificate
            }

            val keyStoreType = KeyStore.getDefaultType()
            val keyStore = KeyStore.getInstance(keyStoreType)
            // Loading with null creates an empty keystore, so this CA becomes the only trust
            // anchor. A server certificate must chain to it, and the system CAs are not consulted.
            keyStore.load(null, null)
            keyStore.setCertificateEntry("ca", ca)

            val tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm()
            val tmf = TrustManagerFactory.getInstance(tmfAlgorithm)
            tmf.init(keyStore)

            val sslContext = SSLContext.getInstance("TLS")
            // Passing null key managers means no client certificate is presented. Passing null for
            // the random source makes the default SecureRandom be used.
            sslContext.init(null, tmf.trustManagers, null)
            ctx = sslContext
        }
        }
        val urlConnection = URL(urlStr).openConnection()
        // A URL that is not https produces a connection of another type, and this cast then throws
        // ClassCastException.
        val httpsConnection = urlConnection as HttpsURLConnection
        // Only the socket factory is replaced; hostname verification keeps its default behaviour.
        httpsConnection.sslSocketFactory = ctx!!.socketFactory
        return httpsConnection
    }

    private fun openConnection2(context: Context, urlStr: String): HttpURLConnection {
        val deviceType = context.resources.getInteger(R.integer.deviceType)
        // When the deviceType resource equals 3, and for URLs that start with the prefix tested
        // below, the connection keeps default settings, and its type follows the URL scheme. Every
        // other URL goes through openSecureConnection, so it must use https.
        return if (deviceType == 3)
            URL(urlStr).openConnection() as HttpURLConnection
        else if (urlStr.startsWith("https://tc2"))
            URL(urlStr).openConnection() as HttpURLConnection
        else
            openSecureConnection(context, urlStr) // everything else if you KNOW what you do!
    }

    /**
     * To be used if the `result` of a request is to be checked.
     */
    fun isResultOk(jsonObj: JSONObject?): Boolean {
        // Returns true when "result" is present and is either empty or has a first element without
        // an "errorMessage" key. It returns false for a null object or a missing key. If "result"
        // is not an array, getJSONArray throws JSONException, which is not caught here.
        if (jsonObj != null && jsonObj.has("result")) {
            val resultArr = jsonObj.getJSONArray("result")
            if (resultArr.length() > 0) {
                val o = resultArr.getJSONObject(0)
                if (o?.has("errorMessage") == true) {
                    return false
                }
            }
            return true
        }
        return false
    }

    /**
     * fetchResponse fills exactly one field: json holds the body that was read, and errorMessage
     * holds the offline text.
     */
    private class ServiceResponse(private val json: String? = null, private val errorMessage: String? = null) {
        fun getJson() = json
        fun getErrorMessage() = errorMessage
    }

    private fun fetchResponse(context: Context, url: String): ServiceResponse? {
        var urlConnection: HttpURLConnection? = null
        try {
            urlConnection = openConnection2(context, url)
            val strReader = BufferedReader(InputStreamReader(urlConnection.inputStream))
            val asText = strReader.use {
                it.readText()
            }
            return ServiceResponse(asText)
        } catch (e: IOException) {
            return ServiceResponse(null, context.getString(R.string.offline))
        } catch (e: CertificateException) {
            // These four exceptions can only come from building the SSL context. They are logged
            // and the method returns null; exceptions of any other type are not caught here.
            Logger.logError(e)
        } catch (e: NoSuchAlgorithmException) {
            Logger.logError(e)
        } catch (e: KeyStoreException) {
            Logger.logError(e)
        } catch (e: KeyManagementException) {
            Logger.logError(e)
        } finally {
            urlConnection?.disconnect()
        }
        return null
    }

    fun reportUsage(ctx: Context, url: String, type: String) {
        if (!ctx.resources.getBoolean(R.bool.logUsage)) {
            // usage logging is switched off by configuration
            return
        }

        // The package name is read before launch, so the coroutine uses a string rather than
        // reading from the context.
        val appPkg = ctx.applicationContext.packageName
        // Each call creates a new scope that is not tied to any lifecycle. withTimeout throws a
        // cancellation exception when the time runs out, and launch treats that as a normal
        // cancellation, not as a failure.
        CoroutineScope(Dispatchers.IO).launch {
            withTimeout(1000L) {
                val s = StringBuilder(loadUrlConfig(ctx).buildUrl(8)).apply {
                    // The url value is form-encoded, but type and the package name are appended as
                    // given.
                    append("url=")
                    append(URLEncoder.encode(url, "UTF-8"))
                    append("&type=")
                    append(type)
                    append("&app=")
                    append(appPkg)
                }.toString()
                requestQueue.fetchText(s, 1000, 1000)
            }
        }
    }

    fun requestAsync(ctx: Context, r: String, onResultListener: JsonCallback, onErrorListener: AuthCallback) {
        CoroutineScope(Dispatchers.Main).launch {
            // The blocking network read runs on the IO dispatcher. The callbacks are invoked on
            // the main thread, where every caller updates its views.
            val serviceResponse = withContext(Dispatchers.IO) { fetchResponse(ctx, r) }
            // A null result means fetchResponse hit a certificate or key error. It is reported to
            // the user as offline.
            if (serviceResponse == null) {
                onErrorListener.onSignInResult(AuthCallback.AuthStatus.OTHER, ctx.getString(R.string.offline))
            } else {
                val json = serviceResponse.getJson()
                val errorMessage = serviceResponse.getErrorMessage()
                // Since fetchResponse fills exactly one field, one callback runs here. The
                // possible outcomes are: JSON with an "errorMessage" key, parsed JSON, a parse
                // failure reported through ErrorMessages, or the offline text. Every error outcome
                // uses AuthStatus.OTHER.
                if (json != null) {
                    try {
                        val jsonObj = JSONObject(json)
                        if (jsonObj.has("errorMessage")) {
                            onErrorListener.onSignInResult(AuthCallback.AuthStatus.OTHER, jsonObj.getString("errorMessage"))
                        } else {
                            onResultListener.onJson(jsonObj)
                        }
                    } catch (e: JSONException) {
                        onErrorListener.onSignInResult(AuthCallback.AuthStatus.OTHER, ErrorMessages.getMessage(e))
                    }
                } else if (errorMessage != null) {
                    onErrorListener.onSignInResult(AuthCallback.AuthStatus.OTHER, errorMessage)
                }
            }
        }
    }

    /**
     * The URL is built on the calling thread, because loadUrlConfig may read resources there. The
     * request and both callbacks then follow the requestAsync threading.
     */
    fun requestAtLocation(ctx: Context, lat: Double, lon: Double, onResultListener: JsonCallback, onErrorListener: AuthCallback) {
        val location = buildCoordinateUrl(ctx, lat, lon)
        requestAsync(ctx, location, onResultListener, onErrorListener)
    }

    fun requestAtPoint(ctx: Context, geoPoint: GeoPoint2, onResultListener: JsonCallback, onErrorListener: AuthCallback) {
        requestAtLocation(ctx, geoPoint.latitude, geoPoint.longitude, onResultListener, onErrorListener)
    }
}
