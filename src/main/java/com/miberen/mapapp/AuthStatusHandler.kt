package com.miberen.mapapp

import android.content.Context
import android.widget.Toast

/**
 * The default [AuthCallback]: tells the user why a request to the sync server failed. It holds
 * only a context (no activity), so the message is shown as a toast.
 */
class AuthStatusHandler(private val ctx: Context) : AuthCallback {

    override fun onSignInResult(authStatus: AuthCallback.AuthStatus, msg: String?) {
        val text = msg ?: if (authStatus == AuthCallback.AuthStatus.NO_NETWORK) ctx.getString(R.string.no_network) else return
        Toast.makeText(ctx, text, Toast.LENGTH_LONG).show()
    }
}
