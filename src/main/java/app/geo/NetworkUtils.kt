/*
 * Answers questions about the device's active network through ConnectivityManager; each function
 * fetches the service from the given Context, so no state is shared and calls may come in any
 * order.
 */
package app.geo

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build

object NetworkUtils {
    /**
     * Gets the state of Network connectivity
     *
     * @return true if connected
     */
    fun isNetworkAvailable(ctx: Context): Boolean {
        val manager = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        if (Build.VERSION.SDK_INT >= 23) {
            // On API 23+ a missing active network or missing capabilities gives false; otherwise
            // any one of the five listed transports is enough.
            val networkInfo = manager.getNetworkCapabilities(manager.activeNetwork) ?: return false
            return (networkInfo.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                    || networkInfo.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
                    || networkInfo.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
                    || networkInfo.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
                    || networkInfo.hasTransport(NetworkCapabilities.TRANSPORT_LOWPAN))
        } else {
            // Below API 23, availability comes from the older NetworkInfo instead.
            val activeNetwork = manager.activeNetworkInfo
            return activeNetwork != null && activeNetwork.isConnected
        }
    }

    fun isMeteredNetwork(ctx: Context): Boolean {
        val manager = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        return manager.isActiveNetworkMetered
    }

    fun isWifiConnected(ctx: Context): Boolean {
        @Suppress("DEPRECATION")
        val networkInfo = (ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager)
            .activeNetworkInfo
        // True only for an existing, connected Wi-Fi network.
        return networkInfo != null
                && networkInfo.isConnected
                && networkInfo.type == ConnectivityManager.TYPE_WIFI
    }
}
