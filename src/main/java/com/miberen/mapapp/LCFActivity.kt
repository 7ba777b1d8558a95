/*
 * Drives a launch prompt obtained from MapAppSpecificsLoader and shows its progress. onCreate
 * wires the views, warns when no network is active and registers a connectivity receiver. Tapping
 * retry disables the button and calls showPrompt with a LoadCallback, whose methods post status
 * text back through runOnUiThread. Once displayStatus is called with enableRetry false, retryMode
 * flips and the same button finishes the activity. onDestroy dismisses the prompt and unregisters
 * the receiver.
 */
package com.miberen.mapapp

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.os.Bundle
import android.text.method.ScrollingMovementMethod
import android.view.View
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import app.geo.Logger

/**
 * Shows the status of the launch prompt, with a retry button and a button that opens a link.
 */
class LCFActivity : AppCompatActivity() {

    private var receiver: ConnectivityReceiver? = null

    private var checker: LaunchPromptBase? = null
    /**
     * Only ever set to true, by displayStatus when enableRetry is false. From then on,
     * onRetryClick finishes the activity instead of showing the prompt again.
     */
    private var retryMode = false

    /**
     * Assigned in onCreate before any call to displayStatus, and LoadCallback reaches them through
     * its activity reference.
     */
    private lateinit var status: TextView
    private lateinit var retry: Button

    private inner class ConnectivityReceiver : BroadcastReceiver() {

        override fun onReceive(context: Context, intent: Intent) {
            intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false)
        }
    }

    private fun displayStatusRes(msgResId: Int, enableRetry: Boolean) {
        val msg = getString(msgResId)
        displayStatus(msg, enableRetry)
    }

    private fun displayStatus(txt: String, enableRetry: Boolean) {
        status.visibility = View.VISIBLE
        if (!enableRetry) {
            // the button now closes the activity
            retry.setText(R.string.finishLabel)
            retryMode = true
        }

        status.text = txt
        // Every status update re-enables the button, undoing the disable done in onRetryClick.
        retry.isEnabled = true
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activityLcf)

        status = findViewById(R.id.status)
        val explView = findViewById<TextView>(R.id.explanation)
        explView.movementMethod = ScrollingMovementMethod.getInstance()

        // checker may be null and every use goes through ?., so a retry tap then only disables the
        // button.
        checker = MapAppSpecificsLoader.getInstance(this).createMenuHandler(this)

        retry = findViewById(R.id.retry)
        retry.setOnClickListener { onRetryClick(this@LCFActivity, it) }

        findViewById<Button>(R.id.openLink).apply {
            setOnClickListener { onOpenLinkClick(this@LCFActivity, it) }
        }

        // connectivity check and display....
        val cm = getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
        val activeNetwork = cm.activeNetworkInfo
        // activeNetworkInfo is null when no network is active, so both checks are needed. The
        // no-connection message keeps retry in prompt mode.
        val isConnected = activeNetwork != null && activeNetwork.isConnected
        if (!isConnected)
            displayStatusRes(R.string.noConnection, true)

        // register receiver
        receiver = ConnectivityReceiver().apply {
            val filter = IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION)
            registerReceiver(this, filter)
        }


    }

    override fun onDestroy() {
        checker?.dismiss()
        // receiver stays null only if onCreate did not reach registration, in which case ?.let
        // skips unregistering.
        receiver?.let { unregisterReceiver(it)}
        super.onDestroy()
    }

    /**
     * Reports the progress of the launch prompt in the status view.
     */
    class LoadCallback(private val activity: LCFActivity) : StatusCallback() {
        override fun onMessage(message: String?) {
            // Each callback first returns early once the activity is finishing. It then posts its
            // view changes with runOnUiThread, because the views must be touched on the UI thread.
            if (activity.isFinishing) return
            activity.runOnUiThread {
                activity.displayStatus(message ?: "", true)
            }
        }

        override fun onComplete() {
            if (activity.isFinishing) return
            activity.runOnUiThread {
                activity.displayStatusRes(R.string.completeStatus, true)
                activity.retry.isEnabled = true
            }
        }

        override fun onEnabledChanged(enabled: Boolean) {
            if (activity.isFinishing) return
            val checker = activity.checker

            // recordLaunch runs on the callback's own thread before the UI update. The status
            // shown afterwards switches the button into finish mode.
            checker?.recordLaunch()
            activity.runOnUiThread{
                activity.displayStatusRes(R.string.enabledStatus, false)
            }
        }
    }

    companion object {

        private fun onRetryClick(activity: LCFActivity, v: View) {
            if(!activity.retryMode) {
                activity.retry.isEnabled = false
                activity.checker?.showPrompt(activity, LoadCallback(activity))
            } else
                activity.finish()
        }

        private fun onOpenLinkClick(activity: LCFActivity, v: View) {
            try {
                val uri = MapAppSpecificsLoader.getInstance(activity).getTileUri()
                activity.startActivity(Intent(Intent.ACTION_VIEW, uri))
            } catch (e: Exception) {
                Logger.logError(e)
                Toast.makeText(activity, e.localizedMessage, Toast.LENGTH_SHORT).show()
            }
        }

    }
}
