package com.miberen.mapapp.whatsnew

import android.os.Bundle
import com.miberen.mapapp.BaseToolbarActivity

/** Phone screen of one message: shows [MessageDetailFragment] with the message of the intent. */
class ViewFullMessageFragmentActivity : BaseToolbarActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .add(android.R.id.content, MessageDetailFragment().apply { arguments = intent.extras })
                .commit()
        }
    }
}
