package com.miberen.mapapp

import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.ListView
import androidx.appcompat.app.AppCompatActivity

/**
 * The bulk downloads made so far (layer, zoom range, tiles loaded of all). The extra
 * "selected_blkDlId" marks one of them; a tap shows one on the map. While a tile download runs in the task service (its
 * notification opens this screen), the screen shows its progress ([BulkDownloadFragment]), which
 * comes back to the list when the download ends.
 */
class CachedMapsListFragmentActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val store = BulkDownloadManager.companion.getInstance(this)
        val downloads = (store.queryIds("1=1", arrayOf()) ?: arrayListOf()).mapNotNull { store.getDownload(it) }
        val listView = ListView(this)
        listView.choiceMode = ListView.CHOICE_MODE_SINGLE
        val adapter = ArrayAdapter(this, android.R.layout.simple_list_item_single_choice, downloads.map {
            "${it.name ?: it.tcName} (${it.fromZoom} - ${it.toZoom}): ${it.filesDownloaded + it.filesExisting} / ${it.filesOverall}"
        }.toMutableList())
        listView.adapter = adapter
        val selected = intent.getLongExtra("selected_blkDlId", -1L)
        downloads.indexOfFirst { it.id == selected }.takeIf { it >= 0 }?.let { listView.setItemChecked(it, true) }
        // a tapped download is shown on the map: its layer over its area
        listView.setOnItemClickListener { _, _, pos, _ ->
            if (pos < downloads.size) startActivity(android.content.Intent(this, ServiceLocator.getInstance(this).mapActivityClass)
                .setAction(android.content.Intent.ACTION_VIEW).putExtra("com.miberen.view.what", "com.miberen.cached_layer")
                .putExtra("blkDlId", downloads[pos].id))
        }
        setContentView(listView)
        var runner: com.miberen.mapapp.lrt.BulkDownloadManager? = null
        runner = com.miberen.mapapp.lrt.BulkDownloadManager(this, null, object : com.miberen.mapapp.lrt.BulkDownloadManager.BulkDownloadListener {
            override fun onDownloadReady() {
                val task = runner?.currentTask()
                runner?.pause()
                // started and not yet ended (the service sets the elapsed time when the task ends)
                if (task is MapCacheTask && task.elapsedTime == 0L && !isFinishing) {
                    supportFragmentManager.beginTransaction().replace(android.R.id.content, BulkDownloadFragment()).commitAllowingStateLoss()
                } else if (task is MapCacheExportTask && task.elapsedTime == 0L) {
                    // a download along a track or route is stored when it ends; till then it is listed by its title
                    adapter.add(getString(R.string.taskRunning, task.getTitle(this@CachedMapsListFragmentActivity)))
                }
            }
        })
    }
}
