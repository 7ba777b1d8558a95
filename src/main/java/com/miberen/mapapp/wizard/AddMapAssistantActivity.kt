/*
 * Guides the user through adding a local map file, starting from a content URI in the launching
 * intent or from a picker started for a requested format. The map format is detected off the main
 * thread, and the name, size and format are shown. The activity then either opens a viewer
 * activity or lists the steps still needed as RequiredAction rows. Copy steps show a
 * CopyFileDialog, and the image step starts a document picker whose result is checked and then
 * copied. When a copy finishes, onFinished re-runs startLoad, and the shared launchCount lets that
 * second evaluation accept files already in place.
 */
package com.miberen.mapapp.wizard

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import android.os.PersistableBundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import android.widget.ViewSwitcher
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.miberen.mapapp.AddLocalRenderedMapActivity
import com.miberen.mapapp.AppHelper
import com.miberen.mapapp.R
import com.miberen.mapapp.util.FileBrowseActivity
import com.miberen.mapapp.R.string as AppStrings
import app.dialogs.CopyFileDialog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import mapdata.OziMap
import app.geo.Logger
import app.geo.DistanceUnits
import app.geo.FileUtils as FileNameHelper
import app.geo.FilePicker
import app.geo.HtmlTextUtils
import util.MapFormatHelper
import util.MapFormatHelper.MapFormat
import app.geo.MimeTypes
import java.io.File

/**
 * Helper to handle the different workflows to add a local map file to the app.
 *
 */
class AddMapAssistantActivity: AppCompatActivity(), CopyFileDialog.CopyListener {

    /**
     * State that survives lifecycle events like screen rotation.
     */
    private class StoredState() : Parcelable {

        /**
         * Set in loadFileFromUri; selects the branch in loadRequiredActions and the target
         * activity in openViewer. UNKNOWN falls through to an empty action list.
         */
        var format: MapFormat = MapFormat.UNKNOWN
        /**
         * Source URI of the map; startLoad throws IllegalStateException while it is null.
         */
        var uri: Uri? = null
        /**
         * Name and size of the source; startLoad throws IllegalStateException while it is null.
         */
        var fileInfo: FileNameHelper.FileInfo? = null
        /**
         * Local file handed to the viewer: resolved from the URI, the copied .map file, or a
         * destination file that already exists.
         */
        var file: File? = null
        var fileUri: Uri? = null
        var label: String? = null
        var flag: Boolean = false
        /**
         * Parsed Ozi map kept so a later evaluation neither copies nor parses the .map file again.
         */
        var mapInfo: OziMap? = null

        /**
         * Reads values in exactly the order writeToParcel writes them, so changing one side
         * without the other shifts every later value. A null path string leaves file null.
         */
        constructor(parcel: Parcel) : this() {
            format = MapFormat.fromCode(parcel.readInt())
            uri = parcel.readParcelable(Uri::class.java.classLoader)
            val tmp = parcel.readString()
            if (tmp != null) {
                file = File(tmp)
            }
            fileUri = parcel.readParcelable(Uri::class.java.classLoader)
            label = parcel.readString()
            flag = parcel.readByte() != 0.toByte()
        }

        /**
         * Writes format as its code, uri, file as an absolute path, fileUri, label and flag as one
         * byte (1 or 0). fileInfo and mapInfo are not written, so a restored instance keeps their
         * defaults.
         */
        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeInt(format.code)
            parcel.writeParcelable(uri, flags)
            parcel.writeString(file?.absolutePath)
            parcel.writeParcelable(fileUri, flags)
            parcel.writeString(label)
            parcel.writeByte(if (flag) 1 else 0)
        }

        override fun describeContents(): Int {
            return 0
        }

        /**
         * Named CREATOR so the Parcelable machinery finds it when getParcelable rebuilds the state
         * from the bundle.
         */
        companion object CREATOR : Parcelable.Creator<StoredState> {
            override fun createFromParcel(parcel: Parcel): StoredState {
                return StoredState(parcel)
            }

            override fun newArray(size: Int): Array<StoredState?> {
                return arrayOfNulls(size)
            }
        }
    }

    /**
     * The companion makes launchCount shared by every instance of the activity, so it survives
     * recreation until onCreate resets it on a fresh start.
     */
    companion object {
        // Counts how often the required actions were evaluated since the activity was freshly created
        private var launchCount = 0
    }

    private lateinit var viewSwitcher: ViewSwitcher
    private lateinit var tvPath: TextView
    private lateinit var tvName: TextView
    private lateinit var tvSize: TextView
    private lateinit var tvMapFormat: TextView
    private lateinit var tvDetails: TextView
    private lateinit var tvError: TextView

    private lateinit var containerActionsRequired: View
    private lateinit var recyclerView: RecyclerView

    /**
     * Name the OpenFileAction asked the user to pick; onActivityResult compares the chosen
     * document's name against it.
     */
    private var pendingFileName: String? = null
    private var storedState = StoredState()

    private var actionsShown = false
    /**
     * Starts the picker for a requested format in onCreate and takes over permission results in
     * onRequestPermissionsResult.
     */
    private val permissionHelper = FilePicker()

    /**
     * True on Android 10 and newer, where loadFileFromUri goes through startLoad and its required
     * actions instead of opening the file directly.
     */
    private fun isScopedStorage(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q


    /**
     * Builds the steps still missing before the map can open and passes them to callback:
     * asynchronously for Ozi .map files, synchronously for the other listed formats. Each call
     * increments launchCount. Example: the first call after a fresh create (count 1) offers a
     * FileCopyAction even if the file exists; after the copy, onFinished calls again (count 2),
     * the destination exists, storedState.file is set and the list is empty.
     */
    private fun loadRequiredActions(ctx: Context, fileInfo: FileNameHelper.FileInfo, sourceUri: Uri, callback: (List<RequiredAction>) -> Unit) {
        val actions = mutableListOf<RequiredAction>()
        // Holds what fileExtension returns for the source name; the Ozi branch compares it with
        // "map".
        val baseName = FileNameHelper.fileExtension(fileInfo.name)
        launchCount++

        when (storedState.format) {
            MapFormat.OZI -> {
                val dirMapFiles = AppHelper.getMapFilesDir(ctx)
                // Only in this case does the Ozi branch run the coroutine that calls callback.
                if ("map" == baseName) {
                    // for .map files we need to verify if the target directory holds the image
                    //  specified in the OziExplorer map file.

                    CoroutineScope(Dispatchers.Main).launch {
                        // Reuses the map parsed in an earlier evaluation. Otherwise the .map file
                        // is copied into the map files dir and parsed off the main thread. If the
                        // source stream cannot be opened or parsed, an error is shown instead.
                        val ozimap = try { storedState.mapInfo ?: withContext(Dispatchers.IO) {
                            val inStream = contentResolver.openInputStream(sourceUri) ?: throw IllegalStateException("can't be read $sourceUri")
                            val file = File(dirMapFiles, FileNameHelper.sanitizeFileName(fileInfo.name))
                            FileNameHelper.copyStreamToFile(inStream, file)
                            storedState.file = file
                            val result = OziMap.parseFile(file)
                            storedState.mapInfo = result
                            result
                        } } catch (e: Exception) {
                            showError(getString(AppStrings.fileNotAccessible))
                            return@launch
                        }
                        // Header and name fill the details and name rows; setLabelText hides a row
                        // whose text is blank.
                        ozimap?.let {
                            showDetails(it.header)
                            showName(it.name)

                            ozimap.image?.let { imageFileName ->
                                // the .map names its image by the path it had where it was made (C:\maps\x.bmp)
                                val sanitizeImageFileName = FileNameHelper.sanitizeFileName(imageFileName.substringAfterLast('\\').substringAfterLast('/'))
                                val imageFile = File(dirMapFiles, sanitizeImageFileName)
                                // On the first evaluation the image is requested even if a file of
                                // that name already sits in the directory.
                                if (launchCount == 1 || !imageFile.exists()) {
                                    // The sanitized name is what onActivityResult later compares
                                    // the picked document against.
                                    actions += OpenFileAction(sanitizeImageFileName, dirMapFiles)
                                }
                            }
                        }
                        // Runs on the main thread once the list is complete, also when the map
                        // names no image.
                        callback(actions)
                    }
                }

            }

            MapFormat.MAPSFORGE, MapFormat.GDAL_GENERIC, MapFormat.GEOPDF, MapFormat.GTIFF, MapFormat.MBTILES, MapFormat.KMZ -> {
                //  we need to check if the file is already in the correct folder to not trigger a copy
                // action.

                storedState.format.run {
                    // Mapsforge files go to their own directory; every other listed format shares
                    // the map files directory also used by the Ozi branch.
                    val destFolder = if (this == MapFormat.MAPSFORGE) AppHelper.getMapsforgeDir(ctx) else AppHelper.getMapFilesDir(ctx)
                    val destFile = File(destFolder, FileNameHelper.sanitizeFileName(fileInfo.name))

                    if (launchCount == 1 || !destFile.exists()) {
                        actions += FileCopyAction(sourceUri, fileInfo, destFolder)
                    } else {
                        // A file already in place becomes the one the viewer opens, without a copy
                        // step.
                        storedState.file = destFile
                    }
                }

                callback(actions)
            }
            else -> callback(actions)
        }
    }

    private fun showDetails(s: String?) {
        setLabelText(tvDetails, s)
    }

    private fun showName(s: String?) {
        setLabelText(tvName, s)
    }

    /**
     * Toggles the visibility of the parent view, so the TextView must sit inside its own wrapper
     * row. Null text becomes empty, and null or blank text hides the whole row.
     */
    private fun setLabelText(tv: TextView, s: String?) {
        val labelLayout = tv.parent as View
        tv.text = s ?: ""
        labelLayout.visibility = if (s != null && !s.isBlank()) View.VISIBLE else View.GONE
    }

    private fun showError(s: String) {
        tvError.visibility = View.VISIBLE
        tvError.text = s
    }

    /**
     * Used only before scoped storage: skips required actions and opens the file the URI resolves
     * to, or shows an error if it resolves to none.
     */
    private fun openFormat(uri: Uri, format: MapFormat) {
        val file = FileNameHelper.fileFromUri(uri)

        if (file == null) {
            showError(getString(AppStrings.fileNotAccessible))
        } else {
            openViewer(format, file)
        }
    }

    /**
     * The extras differ by target: the MBTiles activity gets "fPath", while the rendered map
     * activity gets "fpath" plus an optional "tc_classname" from MapFormatHelper.viewerClass.
     * These keys must match what the receivers read. finish() removes the assistant from the back
     * stack.
     */
    private fun openViewer(format: MapFormat, file: File) {
        when (format) {
            MapFormat.MBTILES -> {
                val i = Intent(this, AddMBTilesLayerFragmentActivity::class.java)
                i.putExtra("fPath", file.absolutePath)
                startActivity(i)
            }
            else -> {
                val i = Intent(this, AddLocalRenderedMapActivity::class.java)
                MapFormatHelper.viewerClass(applicationContext, format)?.let {
                    i.putExtra("tc_classname", it.name)
                }
                i.putExtra("fpath", file.absolutePath)
                startActivity(i)
            }
        }
        finish()
    }

    /**
     * Precondition: loadFileFromUri must have set uri and fileInfo, otherwise an
     * IllegalStateException is thrown. The format is read before the callback runs, so the viewer
     * gets the format current at call time.
     */
    private fun startLoad() {
        val format = storedState.format
        val fileUri = storedState.uri ?: throw IllegalStateException("uri is null !!")
        val fileInfo = storedState.fileInfo ?: throw IllegalStateException("fileInfo is null !!")

        loadRequiredActions(this, fileInfo, fileUri) { actions ->
            if (actions.isNotEmpty()) {
                // Each evaluation replaces the adapter, so the list always shows only the latest
                // steps.
                recyclerView.adapter = ActionAdapter(this, layoutInflater, actions)
                containerActionsRequired.visibility = View.VISIBLE
                actionsShown = true
            } else {
                // With no steps left, the file chosen during evaluation is opened.
                val mapFile = storedState.file
                if (mapFile == null) {
                    showError("The local map file is null")
                } else {
                    openViewer(format, mapFile)
                }
            }
        }
    }

    /**
     * CopyListener callback: re-runs the evaluation, which by then counts past 1, so files already
     * copied no longer yield a step.
     */
    override fun onFinished() {
        startLoad()
    }

    /**
     * Records uri and fileInfo before format detection; if the file info cannot be read, nothing
     * further runs.
     */
    private fun loadFileFromUri(uri: Uri) {
        storedState.uri = uri
        val ctx = applicationContext

        val fi = FileNameHelper.getFileInfo(ctx, uri)
        if (fi == null) {
            showError("Can not read file info !!")
            return
        }
        storedState.fileInfo = fi

        CoroutineScope(Dispatchers.Main).launch {
            // Child 1 is shown while the format is detected; child 0 returns once the labels are
            // filled.
            viewSwitcher.displayedChild = 1
            val format = withContext(Dispatchers.IO) {
                MapFormatHelper.detectFormat(ctx, uri)
            }
            storedState.format = format
            tvPath.text = fi.name
            tvSize.text = DistanceUnits.formatFileSize(ctx, fi.size)
            tvMapFormat.text = format.displayName(ctx)
            viewSwitcher.displayedChild = 0

            if (!isScopedStorage()) {
                openFormat(uri, format)
            } else {
                // On scoped storage the resolved file may be null; startLoad then relies on the
                // evaluation to set it or shows an error.
                storedState.file = FileNameHelper.fileFromUri(uri)
                startLoad()
            }
        }
    }

    /**
     * One row per RequiredAction: the row text comes from describe and the button label from
     * labelRes.
     */
    private inner class ActionAdapter(ctx: Context, private val inflater: LayoutInflater, private val requiredActions: List<RequiredAction>) : RecyclerView.Adapter<ActionViewHolder>() {

        private val appContext = ctx.applicationContext

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ActionViewHolder {
            val itemV = inflater.inflate(R.layout.itemRequiredAction, parent, false)
            return ActionViewHolder(itemV)
        }

        override fun getItemCount(): Int = requiredActions.size

        override fun onBindViewHolder(holder: ActionViewHolder, position: Int) {
            val ra = requiredActions[position]

            holder.titleView.text = ra.describe(appContext)
            holder.button.setText(ra.labelRes())
            // The row and its button both run the same action, with this activity as host.
            holder.itemView.setOnClickListener { ra.execute(this@AddMapAssistantActivity) }
            holder.button.setOnClickListener { ra.execute(this@AddMapAssistantActivity) }
        }

    }

    private class ActionViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val titleView = itemView.findViewById<TextView>(R.id.tvActionTitle)
        val button = itemView.findViewById<Button>(R.id.btnAction)
    }

    /**
     * execute starts the step, describe gives the row text, and labelRes gives the button label,
     * which is defaultActionLabel unless overridden.
     */
    private abstract class RequiredAction {
        abstract fun execute(activity: FragmentActivity)
        abstract fun describe(ctx: Context): CharSequence
        open fun labelRes(): Int = R.string.defaultActionLabel
    }

    /**
     * Asks the user to pick the file with the given name so that it can be copied to the target directory.
     */
    private inner class OpenFileAction(private val wantedFileName: String, private val toDir: File) : RequiredAction() {
        /**
         * The wanted name is stored before the picker starts so onActivityResult can check the
         * choice. Request code 1609 must match the one tested there.
         */
        override fun execute(activity: FragmentActivity) {
            pendingFileName = wantedFileName
            val mimeType0 = MimeTypes.lookupMimeType(FileNameHelper.fileExtension(wantedFileName)) ?: "*/*"
            val mimeType = if ("image/x-ms-bmp" == mimeType0) "*/*" else mimeType0
            Logger.i("mimeType: $mimeType")
            FilePicker.startOpenDocument(activity, 1609, mimeType, wantedFileName)
        }

        override fun describe(ctx: Context): CharSequence {
            return HtmlTextUtils.formatEscaped(ctx, R.string.openFileDescription, wantedFileName, toDir.name)
        }
    }

    /**
     * Copies the source into toDir through CopyFileDialog, shown under the tag "dialog", with the
     * platform's copy label on the button.
     */
    private class FileCopyAction(private val sourceUri: Uri, private val fileInfo: FileNameHelper.FileInfo, private val toDir: File) : RequiredAction() {
        override fun labelRes(): Int = android.R.string.copy

        override fun execute(activity: FragmentActivity) {
            CopyFileDialog.FACTORY.create(sourceUri, toDir).show(activity.supportFragmentManager, "dialog")
        }

        override fun describe(ctx: Context): CharSequence {
            return HtmlTextUtils.formatEscaped(ctx, R.string.copyFileDescription, fileInfo.name, toDir.name)
        }
    }

    /**
     * Replaces storedState only when the bundle holds a non-null "storedData"; otherwise the fresh
     * default stays.
     */
    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        savedInstanceState.run {
            if (containsKey("storedData")) {
                val tmp = getParcelable<StoredState>("storedData")
                tmp?.let {
                    storedState = it
                }
            }
        }
    }

    /**
     * Both overloads store under "storedData", the key onRestoreInstanceState reads.
     */
    override fun onSaveInstanceState(outState: Bundle, outPersistentState: PersistableBundle) {
        super.onSaveInstanceState(outState, outPersistentState)
        outState.putParcelable("storedData", storedState)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putParcelable("storedData", storedState)
    }

    /**
     * Any result other than RESULT_OK, including a cancelled picker, finishes the assistant.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (resultCode != Activity.RESULT_OK) {
            finish()
            return
        }
        viewSwitcher.displayedChild = 0

        // 1609 is the request code OpenFileAction uses for the image picker.
        if (requestCode == 1609) {
            val uri = data?.data
            if (uri != null) {
                pendingFileName?.let { selectedFileName ->
                    val dataFileInfo = FileNameHelper.getFileInfo(this, uri)

                    // Compared ignoring case: wanted "x.bmp" and picked "X.BMP" passes, but picked
                    // "y.bmp" shows "x.bmp != y.bmp" and stops. If no name is pending or the info
                    // cannot be read, the copy goes ahead unchecked.
                    if (dataFileInfo != null && !selectedFileName.equals(dataFileInfo.name, true)) {
                        showError("$selectedFileName != ${dataFileInfo.name}")
                        return
                    }

                }
                // Copies into the map files directory; when the copy finishes, onFinished
                // re-evaluates.
                CopyFileDialog.FACTORY.create(uri, AppHelper.getMapFilesDir(this))
                    .show(supportFragmentManager, "dialog")
            }
        } else if (requestCode == MapFormat.OZI.code ||
            requestCode == MapFormat.GEOPDF.code ||
            requestCode == MapFormat.GTIFF.code ||
            requestCode == MapFormat.MBTILES.code ||
            requestCode == MapFormat.GDAL_GENERIC.code ||
            requestCode == MapFormat.MAPSFORGE.code ||
            requestCode == MapFormat.GARMIN.code
        ) {
            // These request codes are format codes, as passed to permissionHelper.start in
            // onCreate, so the picked URI starts a full load.
            data?.data?.let {
                loadFileFromUri(it)
            }
        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activityAddMapAssistant)
        // Reset only on a fresh start, so a recreated activity keeps its count and does not offer
        // steps again for files already in place.
        if (savedInstanceState == null) {
            launchCount = 0
        }

        viewSwitcher = findViewById(R.id.viewSwitcher)
        tvPath = findViewById(R.id.tvPath)
        tvName = findViewById(R.id.tvName)
        tvSize = findViewById(R.id.tvSize)
        tvMapFormat = findViewById(R.id.tvMapFormat)
        tvDetails = findViewById(R.id.tvDetails)
        tvError = findViewById(R.id.tvError)

        containerActionsRequired = findViewById(R.id.containerActionsRequired)
        containerActionsRequired.visibility = View.GONE
        recyclerView = findViewById(R.id.recyclerView)
        // A grid with one span lays the actions out as a single column.
        recyclerView.layoutManager = GridLayoutManager(this, 1)

        val intent = intent
        if (intent.hasExtra("pickMap")) {
            // The format code also serves as the picker's request code, so its result arrives in
            // the format branch of onActivityResult. A code that maps to UNKNOWN throws.
            val pickMapCode = intent.getIntExtra("pickMap", 0)
            val format = MapFormat.fromCode(pickMapCode)
            if (format == MapFormat.UNKNOWN) {
                throw IllegalArgumentException("Illegal map format")
            }
            viewSwitcher.displayedChild = 1
            permissionHelper.start(this, pickMapCode)
        } else {
            // Without "pickMap", the intent's data URI is loaded directly.
            intent.data?.let { loadFileFromUri(it) } ?: run {
                tvError.text = "Uri is null !!"
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        return super.onCreateOptionsMenu(menu)
    }


    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            234 -> {
                // Opens FileBrowseActivity with the pick-file action, starting at the cache root
                // directory.
                val intent = Intent(this, FileBrowseActivity::class.java)
                intent.action = "de.miberen.tilemapview.util.PICK_FILE"
                intent.putExtra("start.dir", AppHelper.getCacheRootDir(applicationContext))
                startActivity(intent)
                return true
            }
            else -> false
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // No result, or a denied first permission, closes the assistant; otherwise the helper
        // continues the pick flow.
        if (grantResults.isEmpty() || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
            finish()
            return
        }

        permissionHelper.onRequestPermissionsResult(this, requestCode, permissions, grantResults)
    }
}
