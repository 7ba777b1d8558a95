/*
 * Shows the files of one directory in a multiple-choice grid, each cell with an image, file name,
 * pixel dimensions in dp and file size. The fragment starts on the photo directory, and option
 * items with ids 1 to 3 reload it or switch between the photo and thumbnail directories. A plain
 * tap opens the file in ViewPhotoActivity. A long press checks an item and starts an action mode;
 * while it runs, `multiSelect` is true and taps only toggle checks. The adapter decodes images
 * with an AsyncTask per cell and caches bitmaps by file name. Each ImageView's tag records which
 * file a finished task may still draw into.
 */
package app.imagegrid

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.AsyncTask
import android.os.Bundle
import android.view.ActionMode
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.ArrayAdapter
import android.widget.GridView
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import app.geo.BitmapLruCache
import app.geo.DistanceUnits
import app.geo.FileUtils
import app.geo.PhotoHelper
import com.miberen.mapapp.R
import com.miberen.mapapp.ViewPhotoActivity
import java.io.File
import java.lang.ref.WeakReference

/**
 * Show a grid of all images in a selected directory.
 */
class ImageGridViewFragment : Fragment() {

    private lateinit var gridView: GridView
    /**
     * Replaced with a new instance on every successful loadDirectory, so its caches live only as
     * long as one directory listing.
     */
    private var adapter: ImageFileAdapter? = null

    /**
     * Set in onCreateView and by option ids 2 and 3; option 1 only acts on it when it is non-null.
     */
    private var currentDir: File? = null
    private lateinit var tvPath: TextView

    /**
     * True only between onCreateActionMode and onDestroyActionMode; the item click listener
     * branches on it.
     */
    private var multiSelect: Boolean = false
    private var actionMode: ActionMode? = null

    private fun startViewPhoto(file: File) {
        val ctx = requireActivity()
        // The photo is handed over as a content URI, passed as a string extra under "photo_uri",
        // not as a file path.
        val photoUri = PhotoHelper.toContentUri(ctx, file)
        val viewPhotoIntent = Intent(ctx, ViewPhotoActivity::class.java).apply {
            putExtra("photo_uri", photoUri.toString())
        }
        startActivity(viewPhotoIntent)
    }

    private fun getCheckedFiles(): ArrayList<File> {
        val resList = arrayListOf<File>()
        // The sparse array can still hold positions whose value is false after being unchecked, so
        // each entry's value is tested before its key is used. Example: position 2 checked and
        // position 5 checked then unchecked gives a list holding only the item at position 2.
        val sparseBooleanArray = gridView.checkedItemPositions
        val size = sparseBooleanArray.size()
        for (i in 0 until size) {
            val checked = sparseBooleanArray.valueAt(i)
            if (checked) {
                val ix = sparseBooleanArray.keyAt(i)
                val file = gridView.getItemAtPosition(ix) as File
                resList.add(file)
            }
        }
        return resList
    }

    private fun loadDirectory(ctx: Context, allowEdit: Boolean = true) {
        // listFiles returns null if the directory is missing or not a directory; then the grid
        // keeps its previous adapter and path text. Every entry is listed, not only image files.
        val files = currentDir?.listFiles()
        if (files != null) {
            // allowEdit becomes the adapter's useThumbnails flag.
            adapter = ImageFileAdapter(ctx, files, allowEdit)
            gridView.adapter = adapter
            tvPath.text = currentDir?.absolutePath ?: ""
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Needed for onOptionsItemSelected to receive menu item selections.
        setHasOptionsMenu(true)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragmentImageGrid, container, false)!!

        val ctx = context!!
        currentDir = PhotoHelper.getPhotoDir(ctx)

        gridView = view.findViewById(android.R.id.list)
        gridView.emptyView = view.findViewById(R.id.empty)
        // In this mode every tap toggles an item's checked state, which is why the click listener
        // undoes the toggle outside multi-select.
        gridView.choiceMode = AbsListView.CHOICE_MODE_MULTIPLE
        tvPath = view.findViewById(R.id.tvPath)

        loadDirectory(ctx)

        gridView.setOnItemClickListener { _, _, position, _ ->
            if (!multiSelect) {
                // Reverts the check the tap just made, so no item stays selected after opening a
                // photo.
                gridView.setItemChecked(position, false)
                val file = adapter?.getItem(position)
                if (file != null) {
                    startViewPhoto(file)
                }
            } else {
                // The tap has already toggled the item; unchecking the last one ends the action
                // mode, and onDestroyActionMode then clears multiSelect.
                if (gridView.checkedItemCount == 0) {
                    actionMode?.finish()
                } else {
                    // Makes onPrepareActionMode run again so the view action's enabled state
                    // follows the new check count.
                    actionMode?.invalidate()
                }
            }
        }
        // A long press always checks and never unchecks. Returning true consumes the event, so the
        // click listener does not toggle the item again.
        gridView.setOnItemLongClickListener { _, _, position, _ ->
            gridView.setItemChecked(position, true)
            if (multiSelect) {
                actionMode?.invalidate()
            } else {
                // Only the first long press starts the mode; onCreateActionMode then sets
                // multiSelect.
                actionMode = activity?.startActionMode(ActionModeCallback())
            }
            true
        }

        return view
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            1 -> {
                if (currentDir != null) {
                    FileUtils.prepareDirectory(currentDir!!)
                    if (!currentDir!!.exists()) {
                        // mkdir creates only the last path segment and fails silently if a parent
                        // is missing; loadDirectory then leaves the grid unchanged.
                        currentDir!!.mkdir()
                    }
                    val ctx = requireContext()
                    loadDirectory(ctx)
                }
            }
            2 -> {
                val ctx = context!!
                currentDir = PhotoHelper.getPhotoDir(ctx)
                loadDirectory(ctx)
            }
            3 -> {
                val ctx = context!!
                currentDir = PhotoHelper.getThumbsDir(ctx)
                // Passing false lets the adapter decode the thumbnail files directly instead of
                // generating grid thumbnails of them.
                loadDirectory(ctx, false)
            }
        }

        // The superclass result is returned even when one of the ids above was handled.
        return super.onOptionsItemSelected(item)
    }

    private inner class ActionModeCallback : ActionMode.Callback {
        override fun onActionItemClicked(actionMode: ActionMode, menuItem: MenuItem): Boolean {
            when (menuItem.itemId) {
                10 -> {
                    val checkedItems = getCheckedFiles()
                    // Acts only when exactly one file is checked, the same condition
                    // onPrepareActionMode uses to enable the item.
                    if (checkedItems.size == 1) {
                        val file = checkedItems.last()
                        if (file != null) {
                            startViewPhoto(file)
                        }
                    }
                    return true
                }
            }
            return false
        }

        override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
            menu.add(Menu.NONE, 10, Menu.NONE, R.string.viewPhoto)
            multiSelect = true
            return true
        }

        override fun onDestroyActionMode(mode: ActionMode) {
            (0 until gridView.count).forEach {
                gridView.setItemChecked(it, false)
            }
            multiSelect = false
        }

        override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean {
            val item = menu.findItem(10)
            // Enabled only for exactly one checked item; zero or several disable it.
            item.isEnabled = (gridView.checkedItemCount == 1)
            return true
        }
    }

    /**
     * Adapter for directory contents
     */
    private class ImageFileAdapter(
        private val context: Context,
        objects: Array<File>,
        val useThumbnails: Boolean
    ) : ArrayAdapter<File>(context, -1, objects) {

        private val inflater: LayoutInflater = LayoutInflater.from(context)
        private val bitmapCache: BitmapLruCache = BitmapLruCache(context)
        /**
         * The pixel size of one dp. formatDimensions divides pixel sizes by it with integer
         * division. Example: at 3 px per dp, a 3000 x 1501 image shows "1000dp x 500dp".
         */
        private val thumbSize = context.resources.getDimensionPixelSize(R.dimen.oneDp)

        private fun formatDimensions(c: PhotoHelper.ImageInfo): String =
            "${c.width / thumbSize}dp x ${c.height / thumbSize}dp"

        /**
         * Keyed by absolute path. Null results are never stored, so an unreadable file is read
         * again on every call, and the containsKey branch only returns non-null values.
         */
        private val infoCache = hashMapOf<String, PhotoHelper.ImageInfo?>()
        private fun loadImageInfo(file: File): PhotoHelper.ImageInfo? {

            val key = file.absolutePath
            return if (infoCache.containsKey(key)) {
                infoCache[key]
            } else {
                val res = PhotoHelper.readImageInfo(file)
                if (res != null)
                    infoCache[key] = res
                res
            }
        }

        override fun hasStableIds(): Boolean {
            return true
        }

        override fun getItemId(position: Int): Long {
            // Ids equal positions. This holds because a directory change builds a new adapter
            // instead of changing this item list.
            return position.toLong()
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            var view: View
            val holder: ViewHolder

            // The ViewHolder is created once per inflated cell and reused through the view tag
            // when the grid recycles cells.
            if (convertView == null) {
                view = inflater.inflate(R.layout.imageGridItem, parent, false)!!
                holder = ViewHolder()
                holder.imageView = view.findViewById(R.id.imageView)
                holder.tvImgDimension = view.findViewById(R.id.tvImgDimension)
                holder.tvFileSize = view.findViewById(R.id.tvFileSize)
                holder.tvLabel = view.findViewById(R.id.tvLabel)
                view.tag = holder
            } else {
                view = convertView
                holder = view.tag as ViewHolder
            }

            val file = getItem(position)
            if (file != null) {
                holder.tvLabel.text = file.name
                val fileName = file.name
                // The bitmap cache is keyed by file name alone, while infoCache uses the absolute
                // path.
                val bmp = bitmapCache.get(fileName)
                if (bmp == null) {
                    // no bitmap in cache: start a worker task, it only sets the image
                    // if the view still shows this file (in case someone scrolled away)
                    holder.imageView.tag = fileName
                    LoadThumbnailTask(
                        context,
                        holder.imageView,
                        holder.tvImgDimension,
                        holder.tvFileSize,
                        bitmapCache
                    ).execute(file)
                } else {
                    holder.imageView.setImageBitmap(bmp)
                    val info = loadImageInfo(file)
                    if (info != null) {
                        holder.tvImgDimension.text = formatDimensions(info)
                        holder.tvFileSize.text = DistanceUnits.formatFileSize(context, info.length)
                    }
                }
            }
            return view
        }

        /**
         * Task to decode an image and return it as a thumbnail for the GridView. If thumbnails
         * are enabled, a thumbnail image will be created if it does not exist.
         */
        private inner class LoadThumbnailTask(
            private val ctx: Context,
            imageView: ImageView,
            tvImgDimension: TextView,
            tvFileSize: TextView,
            private val bmpCache: BitmapLruCache
        ) : AsyncTask<File, Void, Bitmap?>() {

            /**
             * Weak references keep the views from being held by a task that outlives them.
             */
            private val imageViewRef: WeakReference<ImageView> = WeakReference(imageView)
            private val dimensionViewRef: WeakReference<TextView> = WeakReference(tvImgDimension)
            private val fileSizeViewRef: WeakReference<TextView> = WeakReference(tvFileSize)
            /**
             * Pixel size of gridThumbSize, used as both the width and height bound when a
             * thumbnail is created.
             */
            private val thumbDim = ctx.resources.getDimensionPixelSize(R.dimen.gridThumbSize)
            private lateinit var photoFile: File
            private var fileName: String? = null

            override fun onPreExecute() {
                val imgv = imageViewRef.get()
                // Replaces whatever bitmap a recycled cell still shows until decoding finishes.
                imgv?.setImageResource(placeholderRes)
            }

            override fun doInBackground(vararg params: File): Bitmap? {
                // Stored here so onPostExecute can check the tag, read image info and fill the
                // cache.
                photoFile = params[0]
                fileName = photoFile.name

                val res =
                    if (useThumbnails) {
                        // The thumbnail file is looked up with the "GRIDTHUMB_" prefix and the
                        // photo's name. An existing one is decoded; otherwise the bitmap from
                        // scaleAndSave is used directly.
                        val thumbFile = PhotoHelper.getThumbFile(ctx, "GRIDTHUMB_", photoFile.name)
                        if (thumbFile.exists()) {
                            BitmapFactory.decodeFile(thumbFile.absolutePath)
                        } else {
                            // Create a thumbnail.
                            PhotoHelper.scaleAndSave(
                                photoFile,
                                thumbFile,
                                thumbDim,
                                thumbDim,
                                true
                            )
                        }
                    } else {
                        // Decodes the whole file at full size; decodeFile returns null for files
                        // it cannot decode, which leads to the placeholder branch.
                        BitmapFactory.decodeFile(photoFile.absolutePath)
                    }

                return res
            }

            override fun onPostExecute(result: Bitmap?) {

                var decodedBmp: Bitmap? = result
                // A cancelled task's bitmap is discarded, so the cell falls back to the
                // placeholder.
                if (isCancelled) {
                    decodedBmp = null
                }

                // only work with valid context
                val nnCtx = this@ImageFileAdapter.getContext() ?: return

                val imgv = imageViewRef.get()
                val dimView = dimensionViewRef.get()
                val sizeView = fileSizeViewRef.get()
                // only add bitmap to the imageview, if the task is still valid
                if (imgv != null && fileName == imgv.tag) {
                    if (decodedBmp != null) {
                        imgv.setImageBitmap(decodedBmp)
                        val info = loadImageInfo(photoFile)
                        if (info != null) {
                            dimView?.text = formatDimensions(info)
                            sizeView?.text = DistanceUnits.formatFileSize(nnCtx, info.length)
                        }
                        // remove temporary tag
                        imgv.tag = null
                        // add thumb to the cache
                        bmpCache.put(fileName!!, decodedBmp)
                    } else {
                        // When decoding fails, the cell shows the placeholder with no dimensions,
                        // and the size comes from the file itself, since image info may be
                        // unavailable.
                        imgv.setImageDrawable(ContextCompat.getDrawable(nnCtx, placeholderRes))
                        dimView?.text = ""
                        if (sizeView != null) {
                            sizeView.text = DistanceUnits.formatFileSize(nnCtx, photoFile)
                        }
                    }
                }
            }
        }

        private class ViewHolder {
            lateinit var imageView: ImageView
            lateinit var tvLabel: TextView
            lateinit var tvImgDimension: TextView
            lateinit var tvFileSize: TextView
        }
    }

    companion object {
        /**
         * Used both before decoding and when decoding fails.
         */
        private val placeholderRes = R.drawable.photoPlaceholder
    }
}
