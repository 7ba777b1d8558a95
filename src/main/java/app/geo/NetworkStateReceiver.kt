/*
 * Watches connectivity broadcasts and gives each active network a rank, so the listener is told
 * about lost connectivity, a lower-ranked network or a higher-ranked one. Construction records the
 * current network and rank, then registers the receiver. Each broadcast compares the new rank with
 * the stored one and then replaces the stored network and rank. The receiver stays registered
 * until unregister is called. The companion's ensureConnected is a separate one-off check that
 * shows a dialog unless Wi-Fi or ethernet is connected.
 */
package app.geo

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Bundle
import androidx.fragment.app.FragmentActivity
import app.dialogs.AlertDialogFragment
import com.miberen.mapapp.R

class NetworkStateReceiver(ctx: Context, private val listener: NetworkStateListener) : BroadcastReceiver() {

    interface NetworkStateListener {
        fun onNoConnectivity()
        fun onDowngrade()
        fun onUpgrade()
    }

    /**
     * Both registerReceiver and unregisterReceiver go through this same context, which
     * unregistering requires.
     */
    private val appContext = ctx.applicationContext
    private val connectivityManager = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    private var activeNetwork: NetworkInfo? = null
    /**
     * Baseline rank from rankOf; onReceive compares each new rank against it.
     */
    private var networkRank = 0

    companion object {
        /**
         * Checks for a network connection and shows a dialog in the passed activity
         * if there is no network or no WLAN / ethernet connection.
         *
         * @param activity The activity
         * @param id The id to return to original caller
         * @param action The action
         * @return True if a WLAN or ethernet connection is available, otherwise false.
         */
        fun ensureConnected(activity: FragmentActivity, id: Long, action: Int): Boolean {
            val fm = activity.supportFragmentManager
            val ctx = activity.applicationContext

            val cm = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

            val ni = cm.activeNetworkInfo
            val hasNetwork = ni?.isConnected == true
            // ni is non-null here because hasNetwork is true only when ni?.isConnected is true.
            val hasWifi = hasNetwork && (ni!!.type == ConnectivityManager.TYPE_WIFI || ni.type == ConnectivityManager.TYPE_ETHERNET)

            // Availability comes from NetworkUtils rather than ni; when none is found, an OK-only
            // message is shown.
            if (!NetworkUtils.isNetworkAvailable(ctx)) {
                val ad = DialogHelper.createDialog(ctx.getString(R.string.dlg_no_network_found_txt))
                ad.arguments?.putString("bt.neg.txt", ctx.getString(android.R.string.ok))
                DialogHelper.showDialog(fm, ad)
                return false
            } else if (!hasWifi) {
                // A non-roaming, unmetered connection that is not Wi-Fi or ethernet gets a
                // yes/cancel dialog; id travels in the returnData intent and action in the
                // arguments.
                if (!ni!!.isRoaming && !cm.isActiveNetworkMetered) {
                    val ad = AlertDialogFragment()
                    val args = Bundle()
                    args.putString("msg", ctx.getString(R.string.dlg_no_wifi_data_available_txt))
                    args.putString("bt.pos.txt", ctx.getString(R.string.yes))
                    val data = Intent()
                    data.putExtra("_id", id)
                    args.putParcelable("returnData", data)
                    args.putInt("action", action)
                    ad.arguments = args
                    DialogHelper.showDialogWithCancel(fm, ad, true)
                    return false
                }

                // Roaming or metered connections get the same dialog layout with the roaming
                // message; both dialog paths still return false.
                val ad = AlertDialogFragment()
                val args = Bundle()
                args.putString("msg", ctx.getString(R.string.dlg_no_wifi_roaming_txt))
                args.putString("bt.pos.txt", ctx.getString(R.string.yes))
                val data = Intent()
                data.putExtra("_id", id)
                args.putParcelable("returnData", data)
                args.putInt("action", action)
                ad.arguments = args
                DialogHelper.showDialogWithCancel(fm, ad, true)
                return false
            }
            // Reached only when a Wi-Fi or ethernet network is connected.
            return true
        }

    }

    /**
     * Baseline is captured before registering, so the first broadcast already has a rank to
     * compare against.
     */
    init {
        activeNetwork = connectivityManager.activeNetworkInfo
        networkRank = rankOf(activeNetwork)
        appContext.registerReceiver(this, IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION))
    }

    /**
     * Checks the state of a NetworkInfo and calculates a rank which
     * is used to decide later if we have an "upgrade" or "downgrade"
     */
    private fun rankOf(n: NetworkInfo?): Int {
        // A null, disconnected or roaming network ranks 0; otherwise Wi-Fi/WiMAX rank 8, mobile 4,
        // ethernet 10 and other types 0. For example, Wi-Fi to mobile goes 8 to 4, a downgrade.
        var res = 0
        n?.let {
            if (it.isConnected) {
                // is connected
                res = if (it.isRoaming) 0 else {
                    when (it.type) {
                        ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_WIMAX ->
                            8

                        ConnectivityManager.TYPE_MOBILE ->
                            4

                        ConnectivityManager.TYPE_ETHERNET ->
                            10

                        else -> 0
                    }
                }
            }
        }
        return res
    }

    fun getStatusText(ctx: Context): CharSequence {
        // The metered check uses live system state and wins over type; the type comes from the
        // network cached at init or the last broadcast.
        return if (connectivityManager.isActiveNetworkMetered) {
            ctx.getString(R.string.MeteredConnection)
        } else {
            if (isConnected()) {
                when (activeNetwork!!.type) {
                    ConnectivityManager.TYPE_WIFI ->
                        ctx.getString(R.string.WiFi)

                    ConnectivityManager.TYPE_MOBILE ->
                        ctx.getString(R.string.MobileDataConnection)

                    ConnectivityManager.TYPE_ETHERNET ->
                        ctx.getString(R.string.Bluetooth)

                    else ->
                        ctx.getString(R.string.UnknownConnection)
                }
            } else
                ctx.getString(R.string.NoConnection)
        }
    }

    fun isConnected(): Boolean {
        // Reports the cached network, not a fresh query.
        return activeNetwork != null && activeNetwork!!.isConnected
    }

    /**
     * Call this method to de-register from a network state broadcast.
     */
    fun unregister() {
        appContext.unregisterReceiver(this)
    }

    override fun onReceive(context: Context, intent: Intent) {
        val activeNetwork = connectivityManager.activeNetworkInfo
        val newRank = rankOf(activeNetwork)

        // On no-connectivity only onNoConnectivity fires and ranks are not compared; equal ranks
        // fire nothing.
        if (intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false)) {
            listener.onNoConnectivity()
        } else {
            // "quality" of network is lowered
            if (newRank < networkRank) {
                listener.onDowngrade()
            }

            // "quality" of network is raised
            if (newRank > networkRank) {
                listener.onUpgrade()
            }
        }

        // prepare for next change
        this.activeNetwork = activeNetwork
        // Stored in every branch, so after a loss the rank is 0 and any ranked reconnection counts
        // as an upgrade.
        this.networkRank = newRank
    }
}
