package com.miberen.mapapp

import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.ListView
import androidx.appcompat.app.AppCompatActivity

/**
 * The bulk downloads made so far (layer, zoom range, tiles loaded of all). The extra
 * "selected_blkDlId" marks one of them.
 */
class CachedMapsListFragmentActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val store = BulkDownloadManager.companion.getInstance(this)
        val downloads = (store.queryIds("1=1", arrayOf()) ?: arrayListOf()).mapNotNull { store.getDownload(it) }
        val listView = ListView(this)
        listView.choiceMode = ListView.CHOICE_MODE_SINGLE
        listView.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_single_choice, downloads.map {
            "${it.name ?: it.tcName} (${it.fromZoom} - ${it.toZoom}): ${it.filesDownloaded + it.filesExisting} / ${it.filesOverall}"
        })
        val selected = intent.getLongExtra("selected_blkDlId", -1L)
        downloads.indexOfFirst { it.id == selected }.takeIf { it >= 0 }?.let { listView.setItemChecked(it, true) }
        setContentView(listView)
    }
}
