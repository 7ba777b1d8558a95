/*
 * Shows how many search history entries exist and lets the user clear them all. Counting and
 * clearing run on Dispatchers.Default inside a main-thread scope, and the views are updated after
 * each result. A single button has two roles: it deletes while entries remain and closes the
 * screen once none are left. The deleteDone flag, set by each count, decides which role a tap has.
 * After a delete, updateUi() counts again, which switches the button to close.
 */
package com.miberen.mapapp.prefs

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.miberen.mapapp.R
import com.miberen.mapapp.BaseToolbarActivity
import com.miberen.mapapp.R.id as ViewIds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import com.miberen.mapapp.MiberenSearchManager as BaseLabelView

/**
 * Delete the search history entries.
 */
class DeleteSearchHistoryEntriesActivity : BaseToolbarActivity() {

    /**
     * Coroutines launched here touch views. The scope is cancelled in onDestroy so that no pending
     * work updates a destroyed activity.
     */
    private val scope = CoroutineScope(Dispatchers.Main)

    private lateinit var searchMan: BaseLabelView

    private lateinit var tvEntries: TextView
    private lateinit var tvQuestion: TextView
    private lateinit var btDelete: Button
    private lateinit var prgContainer: View

    private var deleteDone = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activityDeleteSearchHistoryEntries)

        tvEntries = findViewById(ViewIds.tvEntries)
        tvQuestion = findViewById(ViewIds.tvQuestion)
        btDelete = findViewById(ViewIds.btDelete)
        prgContainer = findViewById(ViewIds.prgContainer)

        // The progress view stays hidden until a delete is running.
        prgContainer.visibility = View.GONE

        btDelete.setOnClickListener {
            if (deleteDone) {
                finish()
            } else {
                deleteEntries()
            }
        }

        // searchMan has to be assigned before updateUi(), because the launched coroutine reads it.
        searchMan = BaseLabelView.getInstance(this)
        updateUi()
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    /**
     * The progress view is shown while clear() runs in the background. The count is then refreshed
     * in a separate coroutine.
     */
    private fun deleteEntries(){
        scope.launch {
            prgContainer.visibility = View.VISIBLE

            withContext(Dispatchers.Default) {
                searchMan.clear()
            }

            prgContainer.visibility = View.GONE
            updateUi()
        }
    }

    private fun updateUi() {
        scope.launch {
            val c = withContext(Dispatchers.Default) {
                searchMan.count()
            }

            // The count chooses the plural form and is also the format argument; for example, 1
            // selects the singular wording.
            val countText = resources.getQuantityString(R.plurals.searchHistoryEntries, c, c)
            tvEntries.text = getString(R.string.searchHistoryEntriesInfo, countText)

            // When the count is zero, the question is hidden and the button text changes to close.
            // The button's visibility is left as it was.
            if (c > 0) {
                tvQuestion.visibility = View.VISIBLE
                btDelete.setText(R.string.delete)
                btDelete.visibility = View.VISIBLE
            } else {
                tvQuestion.visibility = View.GONE
                btDelete.setText(R.string.close)
            }
            // Once this is true, the next tap finishes the activity instead of deleting.
            deleteDone = c <= 0
        }
    }
}
