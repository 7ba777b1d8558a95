package com.miberen.mapapp

import android.os.Bundle

/**
 * Shows one HTML page of the app's assets (in the user's language where a localized copy exists)
 * through [WebViewFragment].
 */
abstract class AssetPageActivity(private val assetName: String) : BaseToolbarActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState == null) {
            val frag = WebViewFragment().apply {
                arguments = Bundle().apply {
                    putString(WebViewFragment.ARGS_URL_KEY, assetName)
                    putBoolean("chk_loc", true)
                }
            }
            supportFragmentManager.beginTransaction().replace(android.R.id.content, frag).commit()
        }
    }
}

/** The privacy policy, opened from the About screen. */
class PrivacyPolicyFragmentActivity : AssetPageActivity("privacy_policy.html")

/** The licence texts, opened from the About screen. */
class SoftwareLicensesFragmentActivity : AssetPageActivity("license.html")
