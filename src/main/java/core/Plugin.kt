package core

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/** A plugin known to the app by its [id]. */
abstract class Plugin(private val id: String) {

    fun getId(): String = id

    /** Plain HTTP GET for plugins that query a web API. */
    class Http {
        /** The response body as UTF-8 text; any status other than 2xx throws. */
        @Throws(IOException::class)
        fun get(url: String): String {
            val con = URL(url).openConnection() as HttpURLConnection
            try {
                con.connectTimeout = 10000
                con.readTimeout = 10000
                val code = con.responseCode
                if (code !in 200..299) throw IOException("HTTP $code")
                return con.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
            } finally {
                con.disconnect()
            }
        }
    }

    companion object {
        @JvmField
        val http = Http()
    }
}
