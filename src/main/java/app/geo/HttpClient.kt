package app.geo

import java.io.BufferedInputStream
import java.io.BufferedReader
import java.io.File
import java.io.FileOutputStream
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL

/** class for doing HTTP(S)-requests */
class HttpClient {
    /**
     * Fetches some text from the given web service
     * @param query web service URL
     * @param connectTimeout timeout value in ms trying to connect to the url
     * @param readTimeout timeout value in ms reading data from the url
     * @param enc read text with this encoding
     * @return a result holding the text or the exception that occured
     */
    fun fetchText(query: String, connectTimeout: Int = 5000, readTimeout: Int = 5000, enc: String = "utf8"): FetchResult {
        try {
            val url = URL(query)

            val urlConnection = url.openConnection() as HttpURLConnection
            // Both values are in milliseconds, and 0 means waiting without limit.
            urlConnection.connectTimeout = connectTimeout
            urlConnection.readTimeout = readTimeout

            // Returning inside use still closes the reader and with it the connection's input
            // stream.
            BufferedReader(InputStreamReader(urlConnection.inputStream, enc)).use { reader ->
                return FetchResult(reader.readText())
            }

        } catch (ex: Exception) {
            // Covers malformed URLs, timeouts and HTTP error statuses, for which inputStream
            // throws. None of them reach the caller.
            Logger.error(ex)
            return FetchResult(ex)
        }
    }

    fun downloadFile(urlString: String, outFile: File): HttpURLConnection? {
        try {
            val url = URL(urlString)
            val urlConnection = url.openConnection() as HttpURLConnection

            // The file is opened, and truncated, before the request is sent, so on failure it may
            // remain empty or partly written.
            FileOutputStream(outFile).use { outputStream ->
                urlConnection.inputStream.use { inputStream ->
                    BufferedInputStream(inputStream).copyTo(outputStream)
                }
            }

            // The returned connection's input stream is already closed.
            return urlConnection

        } catch (ex: Exception) {
            Logger.error(ex)
        }

        // null means the download failed, and the cause has been logged.
        return null
    }

    companion object UrlUtils {
        /**
         * append either "&" our "?" to the URL StringBuilder if it doesn't end with either "&" or "?"
         * @param sb the HTTP URL StringBuilder
         */
        fun appendQuerySeparator(sb: StringBuilder) {
            val url = sb.toString()
            // Example: "a?" and "a?b=1&" stay unchanged, "a" becomes "a?", and "a?b=1" becomes
            // "a?b=1&".
            if (url.endsWith("?") || url.endsWith("&")) {
                return
            }

            // A URL holding '&' but no '?' still gets '&'.
            if (!url.contains("?") && !url.contains("&")) {
                sb.append("?")
            } else {
                sb.append("&")
            }
        }

        /**
         * checks if an URL Query string has a specific parameter
         */
        fun hasQueryParam(url: String, param: String): Boolean {
            val urlLowerCase = url.lowercase()
            val paramLowerCase = param.lowercase()
            // Case-insensitive prefix match after '?' or '&', so "id" also matches "?idx=1".
            return urlLowerCase.contains("&$paramLowerCase") or urlLowerCase.contains("?$paramLowerCase")
        }
    }

    /**
     * Exactly one of body and error is non-null, depending on the constructor used.
     */
    class FetchResult {
        val body: String?
        /** [body], under the names callers read it by. */
        val text: String? get() = body
        val content: String? get() = body
        private var statusCode: Int = -1

        private val error: Exception?

        constructor(result: String) {
            body = result
            error = null
        }

        constructor(exception: Exception) {
            body = null
            error = exception
        }
    }
}
