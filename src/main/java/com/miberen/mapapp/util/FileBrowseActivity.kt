package com.miberen.mapapp.util

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.TextView
import com.miberen.mapapp.BaseToolbarActivity
import java.io.File
import java.util.Locale

/**
 * A simple file system browser. With action [ACTION_PICK_FILE] a tapped file (of the given
 * extensions, if any) is returned as file uri; with [ACTION_PICK_FOLDER] the shown folder is
 * returned by the menu's OK item. Without an action it only browses.
 *
 * Extras: "start.dir" (File or path), [EXTRA_TITLE], [EXTRA_HINT], [EXTRA_EXTENSIONS].
 */
class FileBrowseActivity : BaseToolbarActivity() {

    companion object {
        const val ACTION_PICK_FILE = "de.miberen.tilemapview.util.PICK_FILE"
        const val ACTION_PICK_FOLDER = "de.miberen.tilemapview.util.PICK_FOLDER"
        const val EXTRA_TITLE = "com.miberen.filebrowser.TITLETEXT"
        const val EXTRA_HINT = "de.miberen.tilemapview.util.HINTTEXT"
        const val EXTRA_EXTENSIONS = "de.miberen.tilemapview.util.FILEEXT_ARRAY"
        private const val STATE_DIR = "dir"
        private const val MENU_ID_SELECT = 1
    }

    private lateinit var listView: ListView
    private lateinit var pathView: TextView
    private lateinit var adapter: ArrayAdapter<String>
    private var currentDir: File = File("/")
    private val entries = ArrayList<File?>()
    private var extensions: List<String>? = null

    private val pickFolder get() = intent.action == ACTION_PICK_FOLDER
    private val pickFile get() = intent.action == ACTION_PICK_FILE

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        intent.getStringExtra(EXTRA_TITLE)?.let { title = it }
        extensions = intent.getStringArrayExtra(EXTRA_EXTENSIONS)?.map { it.trimStart('*', '.').lowercase(Locale.ROOT) }

        listView = ListView(this)
        pathView = TextView(this).apply { setPadding(24, 16, 24, 16) }
        intent.getStringExtra(EXTRA_HINT)?.let { hint ->
            listView.addHeaderView(TextView(this).apply {
                text = hint
                setPadding(24, 16, 24, 0)
            }, null, false)
        }
        listView.addHeaderView(pathView, null, false)
        adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, ArrayList())
        listView.adapter = adapter
        listView.onItemClickListener = AdapterView.OnItemClickListener { _, _, position, _ ->
            onEntryClicked(position - listView.headerViewsCount)
        }
        setContentView(listView)

        val start = savedInstanceState?.getString(STATE_DIR)?.let { File(it) } ?: startDir()
        showDir(if (start != null && start.isDirectory) start else filesDir)
    }

    private fun startDir(): File? {
        val extra = intent.getSerializableExtra("start.dir")
        return extra as? File ?: (extra as? String)?.let { File(it) }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString(STATE_DIR, currentDir.absolutePath)
    }

    private fun accepts(f: File): Boolean {
        if (f.isDirectory) return true
        if (pickFolder) return false
        val exts = extensions ?: return true
        return exts.isEmpty() || f.extension.lowercase(Locale.ROOT) in exts
    }

    private fun showDir(dir: File) {
        currentDir = dir
        pathView.text = dir.absolutePath
        entries.clear()
        val names = ArrayList<String>()
        // The first entry leads to the parent folder.
        dir.parentFile?.let {
            entries.add(null)
            names.add("..")
        }
        val files = dir.listFiles()?.filter { !it.isHidden && accepts(it) }
            ?.sortedWith(compareBy<File>({ !it.isDirectory }, { it.name.lowercase(Locale.ROOT) }))
            ?: emptyList()
        for (f in files) {
            entries.add(f)
            names.add(if (f.isDirectory) "${f.name}/" else f.name)
        }
        adapter.clear()
        adapter.addAll(names)
    }

    private fun onEntryClicked(index: Int) {
        if (index !in entries.indices) return
        val f = entries[index]
        when {
            f == null -> currentDir.parentFile?.let { showDir(it) }
            f.isDirectory -> showDir(f)
            pickFile -> finishWith(f)
        }
    }

    private fun finishWith(f: File) {
        setResult(Activity.RESULT_OK, Intent().setData(Uri.fromFile(f)))
        finish()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        if (pickFolder) {
            menu.add(Menu.NONE, MENU_ID_SELECT, 0, android.R.string.ok)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        }
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == MENU_ID_SELECT) {
            finishWith(currentDir)
            return true
        }
        return super.onOptionsItemSelected(item)
    }
}
