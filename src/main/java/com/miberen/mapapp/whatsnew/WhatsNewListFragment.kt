/*
 * Shows the stored what's-new messages in a ListView and passes a tapped message to the host
 * activity when the host implements Callback. Each onResume loads the messages from
 * WhatsNewManager in a background AsyncTask. The sync menu item runs a second task that syncs and
 * then reloads. Mark-all-read updates and reloads on the main thread. Every path ends by building
 * a new MessageAdapter and attaching it to listView. SyncResult carries a status and the message
 * list from the background work to onPostExecute.
 */
package com.miberen.mapapp.whatsnew

import android.content.Context
import android.os.AsyncTask
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import com.miberen.mapapp.R

/**
 * A list fragment representing a list of WhatsNews.
 *
 * Activities containing this fragment should implement the [Callback]
 * interface to be notified of item selections.
 */
class WhatsNewListFragment : Fragment(), AdapterView.OnItemClickListener {

    interface Callback {
        fun onItemSelected(item: Message)
    }

    /**
     * Assigned in onCreateView, where the empty view and click listener are attached; every later
     * adapter is set on this same list.
     */
    private lateinit var listView: ListView

    /**
     * Replaced as a whole on each reload rather than updated in place; onItemClick reads items
     * from it by position.
     */
    private lateinit var adapter: MessageAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this, the fragment's onCreateOptionsMenu and onOptionsItemSelected are not
        // called, and neither menu item appears.
        setHasOptionsMenu(true)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // Sync goes in the action bar when there is room; mark-all-read sets no show-as-action
        // flag, so it stays in the overflow menu.
        menu.add(Menu.NONE, MENU_SYNC, Menu.NONE, R.string.synchronize)
                .setIcon(R.drawable.ic_sync_white_24dp)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
        menu.add(Menu.NONE, MENU_MARK_ALL_READ, Menu.NONE, R.string.mark_all_read)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val v = inflater.inflate(R.layout.list_whatsnew, container, false)
        listView = v.findViewById<View>(android.R.id.list) as ListView
        listView.setEmptyView(v.findViewById(android.R.id.empty))
        listView.onItemClickListener = this
        return v
    }

    override fun onResume() {
        super.onResume()

        // Loading runs off the main thread; the result is applied to the list on the main thread
        // in onPostExecute.
        object : AsyncTask<Void, Void, SyncResult>() {
            override fun doInBackground(vararg params: Void): SyncResult? {
                val source: WhatsNewManager = WhatsNewManager.getInstance(context!!) as WhatsNewManager
                return SyncResult().also {
                    it.messages = source.loadMessages()
                    it.setExtra(source.countMessages())
                }
            }

            override fun onPostExecute(messages: SyncResult) {
                // If the fragment has been detached by the time loading finishes, context or
                // activity is null and the result is dropped instead of being shown.
                val ctx = context ?: return
                val act = activity ?: return
                adapter = MessageAdapter(ctx, act.layoutInflater, messages.messages!!)
                listView.adapter = adapter
            }
        }.execute()
    }

    override fun onItemClick(parent: AdapterView<*>, view: View, position: Int, id: Long) {
        if (adapter != null) {
            // position indexes the current adapter's list, which matches the rows on screen
            // because each reload sets a new adapter on listView.
            val message = adapter.getItem(position) as Message

            // Taps are forwarded only when the host implements Callback; otherwise they have no
            // effect.
            if (activity is Callback) {
                (activity as Callback).onItemSelected(message)
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            MENU_SYNC -> {
                syncMessages()
            }
            MENU_MARK_ALL_READ -> {
                (WhatsNewManager.getInstance(context!!) as WhatsNewManager).apply {
                    // Marks every message read in the store, then reloads so that the unread icons
                    // disappear. Unlike the two task paths, this runs on the main thread.
                    this.markAllRead()
                    this@WhatsNewListFragment.adapter = MessageAdapter(this@WhatsNewListFragment.context!!, this@WhatsNewListFragment.activity!!.layoutInflater, this.loadMessages())
                    this@WhatsNewListFragment.listView.adapter = this@WhatsNewListFragment.adapter
                }
            }
            else -> {
                // Returning false leaves items that this fragment did not add to other handlers.
                return false
            }
        }

        return true
    }

    private fun syncMessages() {
        object : AsyncTask<Void, Void, SyncResult>() {
            override fun doInBackground(vararg params: Void?): SyncResult {
                return SyncResult().also {
                    val source: WhatsNewManager = WhatsNewManager.getInstance(context!!) as WhatsNewManager
                    it.status = source.sync()
                    it.messages = source.loadMessages()
                }
            }

            override fun onPostExecute(syncResult: SyncResult) {
                // The status from sync() picks the outcome: -1 shows an error toast, and 0 shows a
                // no-new-messages toast with the list unchanged. Any other value, for example 3,
                // replaces the adapter with the messages loaded after syncing.
                when (syncResult.status) {
                    -1 -> {
                        Toast.makeText(context, R.string.error_occurred, Toast.LENGTH_LONG).show()
                    }
                    0 -> {
                        Toast.makeText(context, "No new messages", Toast.LENGTH_SHORT).show()
                    }
                    else -> {
                        adapter = MessageAdapter(context!!, activity!!.layoutInflater, syncResult.messages!!)
                        listView.adapter = adapter
                    }
                }

            }
        }.execute()
    }

    class SyncResult {
        /**
         * Defaults to 0, which the sync task treats as no new messages; the onResume task never
         * sets it.
         */
        var status: Int = 0
        var messages: ArrayList<Message>? = null
        fun setExtra(i: Int) {}
    }

    /**
     * Because getView is overridden and inflates its own row layout, ArrayAdapter never uses the
     * -1 resource id.
     */
    private class MessageAdapter(
        context: Context,
        private val inflater: LayoutInflater,
        objects: List<Message>
    ) : ArrayAdapter<Message>(context, -1, objects) {

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            var holder: ViewHolder
            var view = convertView
            // A null convertView means there is no row to recycle, so a row is inflated and its
            // child views are cached in a ViewHolder stored as the tag. Recycled rows reuse that
            // holder and skip the findViewById lookups.
            if (view == null) {
                view = inflater.inflate(R.layout.whatsnew_message_listitem, parent, false)
                holder = ViewHolder()
                holder.tvDate = view!!.findViewById(R.id.tv_date)
                holder.tvTitle = view.findViewById(R.id.tv_title)
                holder.tvBody = view.findViewById(R.id.tv_body)
                holder.unreadIcon = view.findViewById(R.id.iv_unread)
                view.tag = holder
            } else {
                holder = view.tag as ViewHolder
            }

            val item = getItem(position)!!

            with(holder) {
                tvDate.text = item.dateText
                tvTitle.text = item.title
                tvBody.text = item.body
                // The icon is hidden only when isUnread is false. INVISIBLE keeps the icon's
                // space, so the row layout does not shift between read and unread items.
                unreadIcon.visibility = if (false == item.isUnread) View.INVISIBLE else View.VISIBLE
            }

            return view
        }
    }

    private class ViewHolder {
        lateinit var tvDate: TextView
        lateinit var tvTitle: TextView
        lateinit var tvBody: TextView
        lateinit var unreadIcon: ImageView
    }

    companion object {
        private const val MENU_SYNC = 1
        private const val MENU_MARK_ALL_READ = 2
    }
}
