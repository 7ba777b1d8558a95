package com.miberen.mapapp.whatsnew

import android.content.Intent
import android.os.Bundle
import android.view.View
import com.miberen.mapapp.BaseToolbarActivity
import com.miberen.mapapp.R

/**
 * An activity representing a list of WhatsNews. This activity
 * has different presentations for handset and tablet-size devices. On
 * handsets, the activity presents a list of items, which when touched,
 * lead to a [ViewFullMessageFragmentActivity] representing
 * item details. On tablets, the activity presents the list of items and
 * item details side-by-side using two vertical panes.
 * <p>
 * The activity makes heavy use of fragments. The list of items is a
 * [WhatsNewListFragment] and the item details (if present) is a
 * [MessageDetailFragment].
 * <p>
 * This activity also implements the required
 * [com.miberen.mapapp.whatsnew.WhatsNewListFragment.Callback] interface
 * to listen for item selections.
 */
class WhatsNewFragmentActivity : BaseToolbarActivity(), WhatsNewListFragment.Callback {

    /**
     * Whether or not the activity is in two-pane mode, i.e. running on a tablet
     * device.
     */
    private var twoPane = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.whats_news_list_activity)

        (supportFragmentManager.findFragmentById(R.id.item_list) as WhatsNewListFragment).apply {
            // Two-pane mode depends only on whether the inflated layout contains
            // item_detail_container. The layout variant picked for the device makes the choice,
            // not a size check in code.
            if (findViewById<View>(R.id.item_detail_container) != null) {
                this@WhatsNewFragmentActivity.twoPane = true
            }
            intent
        }
    }

    /**
     * Callback method from [WhatsNewListFragment.Callback]
     * indicating that the given item was selected.
     */
    override fun onItemSelected(item: Message) {
        // In two-pane mode, replace swaps the previous detail fragment for the new one, so only
        // one detail pane is shown at a time.
        if (twoPane) {
            val fragment = MessageDetailFragment().apply {
                arguments = Bundle().apply { putParcelable(MessageArgs.getItemKey(), item) }
            }

            supportFragmentManager.beginTransaction().replace(R.id.item_detail_container, fragment).commit()
        } else {
            // The item goes in as an extra under the same key the detail fragment's arguments use,
            // so both paths read it the same way.
            startActivity(Intent(this, ViewFullMessageFragmentActivity::class.java).apply {
                putExtra(MessageArgs.getItemKey(), item)
            })
            // This must follow startActivity, because it only applies to the transition that was
            // just started.
            overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out)
        }
    }

}
