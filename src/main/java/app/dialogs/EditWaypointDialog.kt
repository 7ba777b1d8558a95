/*
 * Lets the user edit a waypoint's icon, name, description, photo and folder in one dialog, then
 * either inserts it as a new record or updates the stored one. onCreate picks the waypoint from
 * the arguments and sets isNew. onCreateDialog builds the view, fills the fields and wires
 * listeners. Every edit (text, icon, photo or folder) ends in setPositiveEnabled(true), and Save
 * or the keyboard's Done key runs saveWaypoint. A ViewFlipper switches between the main page
 * (child 0) and the icon grid (child 1), and a picked photo waits in photoFile until save.
 */
package app.dialogs

import android.app.Activity.RESULT_OK
import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.AdapterView
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import android.widget.ViewFlipper
import android.widget.ViewSwitcher
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.widget.AppCompatSpinner
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.geo.Logger
import app.geo.PhotoHelper
import app.geo.ScreenHelper
import app.geo.UndoHintHelper
import app.overlay.WaypointLabelOverlay
import com.miberen.mapapp.BaseMapActivity
import com.miberen.mapapp.CoordFormatProvider
import com.miberen.mapapp.DimensionHelper
import com.miberen.mapapp.R
import com.miberen.mapapp.MapIcons
import com.miberen.mapapp.WaypointRegistry
import com.miberen.mapapp.LayerToggleHost
import com.miberen.mapapp.ui.IdItemAdapter
import com.google.android.material.floatingactionbutton.FloatingActionButton
import java.io.File
import model.DBItem
import model.Waypoint
import waypoints.WaypointRepository

/**
 * Waypoint properties dialog: icon chooser + editable name/desc + optional photo and folder chooser.
 *
 * Args (one of):
 * - `wp_parc`: The waypoint as Parcelable; it is treated as new if its id is -1.
 * - `wpId`: The id of a stored waypoint.
 * Optional args:
 * - `desc_focused`: Boolean; true moves the focus to the description field, default is false.
 * - `show_folders`: Boolean; true shows the folder selector, default is false.
 */
class EditWaypointDialog : DialogFragment(), TextView.OnEditorActionListener, TextWatcher {

    /**
     * Stays null when no argument key matched or the id lookup returned nothing; onCreateDialog
     * then shows only a message, and saveWaypoint returns early.
     */
    private var waypoint: Waypoint? = null
    private lateinit var mapIcons: MapIcons
    private lateinit var wpMan: WaypointRepository

    /**
     * Chooses insert over update in saveWaypoint, and also sets the title and whether Save starts
     * disabled.
     */
    private var isNew = false
    private lateinit var btIcon: ImageButton
    private lateinit var viewFlipper: ViewFlipper
    /**
     * Known only once the OnShowListener has run; any setPositiveEnabled call before that does
     * nothing.
     */
    private var positiveButton: Button? = null
    private lateinit var wpName: EditText
    private lateinit var wpDesc: EditText
    private lateinit var folderGroup: View
    private lateinit var spFolder: AppCompatSpinner
    private lateinit var viewSwitcherPhoto: ViewSwitcher
    private lateinit var btPhoto: FloatingActionButton
    private lateinit var ivPhotoThumb: ImageView
    /**
     * A picked photo not yet stored; it is written to the saved-state bundle under "photo_fpath"
     * so it survives recreation.
     */
    private var photoFile: File? = null

    /**
     * Registered as a field so the launcher exists before the fragment starts. Only RESULT_OK
     * results are handled, and a result that arrives while the fragment is detached (null context)
     * is dropped.
     */
    private val photoPickerLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result: ActivityResult ->
        if (result.resultCode == RESULT_OK) {
            context?.let { ctx -> handlePickedPhotoResult(ctx, result.data) }
        }
    }

    /**
     * Seeded with the spinner's selection at the moment it is attached, so the spinner's first
     * report of that same row does not count as an edit.
     */
    class FolderSpinnerListener(
        private var initialFolderId: Long,
        private val waypoint: Waypoint,
        private val owner: EditWaypointDialog
    ) : AdapterView.OnItemSelectedListener {
        override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
            // The spinner reports its current selection too. An id equal to the folder shown last
            // changes nothing; any other id is written into the waypoint and enables Save.
            if (id != initialFolderId) {
                // Updating the remembered id makes a repeat report of the same row a no-op: with
                // folder 7 shown, picking 9 writes 9 once, and a later report of 9 does nothing.
                initialFolderId = id
                waypoint.parentId = id
                owner.setPositiveEnabled(true)
            }
        }

        override fun onNothingSelected(parent: AdapterView<*>?) {
        }
    }

    /**
     * Sends results carrying REQ_PHOTO_PICK to the same handler the launcher uses; other request
     * codes go only to super.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        Logger.i("EditWaypointDialog: onActivityResult data: $data")
        super.onActivityResult(requestCode, resultCode, data)
        if (REQ_PHOTO_PICK == requestCode) {
            handlePickedPhotoResult(requireContext(), data)
        }
    }

    /**
     * PhotoHelper turns the returned intent into a Uri/File pair. On success the file is kept, its
     * thumbnail is shown and Save is enabled. On a null pair, the message, if there is one,
     * appears as a long toast.
     */
    private fun handlePickedPhotoResult(context: Context, intent: Intent?) {
        PhotoHelper.resolveIntentResult(context, intent, object : PhotoHelper.ResultCallback {
            override fun onResult(result: Pair<Uri, File>?, message: String?) {
                Logger.i("EditWaypointDialog#onFinish result: $result")
                result?.let {
                    photoFile = it.second
                    loadThumbnail(context, it.second)
                    setPositiveEnabled(true)
                } ?: run {
                    message?.let {
                        Toast.makeText(context, it, Toast.LENGTH_LONG).show()
                    }
                }
            }
        }, true)
    }

    /**
     * The thumbnail size comes from DimensionHelper. When a bitmap arrives, the switcher flips to
     * child 1 to show it; a null bitmap leaves the photo button showing.
     */
    private fun loadThumbnail(context: Context, file: File) {
        PhotoHelper.loadThumbnailAsync(context, file, "thumb_wp_", DimensionHelper.getPixelSize(context)) { bitmap ->
            bitmap?.let { thumb ->
                ivPhotoThumb.setImageBitmap(thumb)
                viewSwitcherPhoto.displayedChild = 1
            }
        }
    }

    /**
     * isNew defaults to true, so with no arguments, or with neither key present, it stays true
     * while waypoint is null.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        isNew = true
        wpMan = WaypointRepository.getInstance(requireContext()) as WaypointRepository
        arguments?.let {
            when {
                it.containsKey("wp_parc") -> {
                    waypoint = it.getParcelable("wp_parc")
                    // A parcel with id -1 counts as new and one with id 42 as an edit; a null
                    // parcel gives false.
                    isNew = waypoint?.id?.equals(-1L) ?: false
                }
                it.containsKey("wpId") -> {
                    waypoint = wpMan.getWaypoint(it.getLong("wpId"))
                    isNew = false
                }
            }
        }
    }

    /**
     * Only the picked photo path is persisted here; onCreateDialog reads it back.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        photoFile?.let {
            outState.putString("photo_fpath", it.absolutePath)
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(activity)
        // Without a waypoint, a message-only dialog is returned before any view field is
        // initialised, and it has no Save button.
        val wp = waypoint ?: run {
            builder.setMessage(R.string.waypoint_missing)
            return builder.create()
        }
        val context = requireContext()
        val activity: FragmentActivity = requireActivity()

        // Restored before the photo block below, so a photo picked before recreation is shown
        // instead of the stored one.
        savedInstanceState?.let {
            if (it.containsKey("photo_fpath")) {
                photoFile = File(it.getString("photo_fpath"))
            }
        }

        val inflater = activity.layoutInflater
        val vg = inflater.inflate(R.layout.dialog_edit_waypoint, null)
        if (isNew) {
            vg.findViewById<TextView>(R.id.dialog_title).setText(R.string.title_new_waypoint)
        }
        viewFlipper = vg.findViewById(R.id.view_flipper)
        // The coordinate text uses the default formatting preferences, with its parts separated by
        // a newline.
        vg.findViewById<TextView>(R.id.tv_coords).text =
            CoordFormatProvider.createFromDefaultPrefs(requireContext()).formatCoordinate(
                wp.geoPoint,
                "\n"
            )
        val lIcons: RecyclerView = vg.findViewById(R.id.icon_grid)

        mapIcons = MapIcons(activity)
        btIcon = vg.findViewById<ImageButton>(R.id.bt_icon).apply {
            setOnClickListener { onIconClicked(activity, it) }
        }

        viewSwitcherPhoto = vg.findViewById(R.id.view_switcher_photo)
        // When the flag is off, the photo button and thumbnail fields are never assigned and the
        // switcher is hidden.
        if (resources.getBoolean(R.bool.photos_enabled)) {
            btPhoto = vg.findViewById<FloatingActionButton>(R.id.bt_photo).also {
                it.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_photo))
                it.setOnClickListener { v -> onPhotoClicked(v) }
                it.visibility = View.VISIBLE
            }
            ivPhotoThumb = vg.findViewById<ImageView>(R.id.iv_photo_thumb).also {
                it.setOnClickListener { v -> onThumbnailClicked(v) }
            }
            // A pending picked file wins. Otherwise an existing waypoint shows its first stored
            // photo, and a new waypoint keeps the photo button.
            photoFile?.let { file ->
                loadThumbnail(context, file)
            } ?: run {
                if (!isNew) {
                    val photos = wpMan.getPhotos(wp.id)
                    if (photos.isNotEmpty()) {
                        loadThumbnail(context, File(photos.first().filePath))
                    }
                }
            }
        } else {
            viewSwitcherPhoto.visibility = View.GONE
        }

        val backButton: View = vg.findViewById(R.id.bt_back)
        backButton.setOnClickListener { v -> onBackClicked(v) }

        wpName = vg.findViewById(R.id.wp_name)
        wpDesc = vg.findViewById(R.id.wp_desc)

        // Choose the selected icon to display it in the view
        mapIcons.getIconById(wp.iconId)?.let {
            btIcon.setImageResource(it.iconResId)
        }

        wpName.setText(wp.name)
        wpDesc.setText(wp.description)
        // Pressing Done on the description saves directly; see onEditorAction.
        wpDesc.setOnEditorActionListener(this)
        wpName.addTextChangedListener(this) // Track both fields to enable the positive button when either of them changes.
        wpDesc.addTextChangedListener(this)
        // A missing "desc_focused" key reads as false, so the name text is selected; without any
        // arguments the name is selected as well.
        arguments?.let {
            val descFocused = it.getBoolean("desc_focused")
            if (descFocused) {
                wpDesc.selectAll()
                wpDesc.requestFocus()
            } else {
                wpName.selectAll()
            }
        } ?: run {
            wpName.selectAll()
        }

        // Folder selector
        spFolder = vg.findViewById(R.id.sp_folder)
        folderGroup = vg.findViewById(R.id.folder_group)
        // The folder row appears only when "show_folders" is true and at least one folder exists.
        arguments?.let {
            if (it.getBoolean("show_folders")) {
                val folders = DBItem.loadFolders(wpMan)
                if (folders.isNotEmpty()) {
                    with(spFolder) {
                        adapter = IdItemAdapter(
                            context,
                            folders,
                            android.R.layout.simple_spinner_item
                        )
                        val currentFolderId = wp.parentId
                        // A parentId of -1 leaves the spinner at its first row. An id not found in
                        // the list gives -1 from indexOfFirst, and max clamps it to 0, so the
                        // first folder is shown.
                        if (currentFolderId != -1L) {
                            val initialFolderIdx =
                                folders.indexOfFirst { item -> item.id == currentFolderId }
                            setSelection(
                                Math.max(0, initialFolderIdx),
                                false
                            )
                        }
                        // Attached after setSelection. When parentId is -1 or has no match, the
                        // spinner shows the first folder, but the waypoint keeps its old id until
                        // a different row is chosen.
                        onItemSelectedListener = FolderSpinnerListener(
                            selectedItemId,
                            wp,
                            this@EditWaypointDialog
                        )
                    }
                    folderGroup.visibility = View.VISIBLE
                }
            }
        }

        // Shows the icon grid in five columns.
        val layoutManager = GridLayoutManager(context, 5)
        lIcons.layoutManager = layoutManager

        // Collects the waypoint-category icons, skipping any id for which getIcon returns null.
        val lst = ArrayList<MapIcons.MapIcon>()
        val iconIds = MapIcons.getIconDefs(MapIcons.MapIconCategory.Waypoint)
        for (iconId in iconIds) {
            mapIcons.getIcon(iconId)?.let { icon ->
                lst.add(icon)
            }
        }
        // Choosing an icon applies it, enables Save and flips back to the main page.
        val iconAdapter = MapIconAdapter(context, lst, object : MapIconAdapter.OnIconClickListener {
            override fun onIconSelected(iconId: Int) {
                onIconSelected(iconId)
                showMainPage()
            }
        })
        lIcons.adapter = iconAdapter

        builder.setView(vg)
        // The keyboard is hidden before saving.
        builder.setPositiveButton(R.string.save) { _, _ ->
            ScreenHelper.hideKeyboard(requireContext(), wpName)
            saveWaypoint()
        }

        val dialog = builder.create()
        // The button exists only after the dialog is shown. Existing waypoints start with Save
        // disabled, so an edit is needed first; new ones can be saved at once.
        dialog.setOnShowListener {
            positiveButton = (dialog as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE)
            // Disable the button for existing items on startup
            if (!isNew) {
                positiveButton?.isEnabled = false
            }
        }

        return dialog
    }

    /**
     * Trims both text fields into the waypoint. A new waypoint is inserted and the returned id
     * receives any picked photo. If the host is a BaseMapActivity with an overlay manager, the
     * waypoint is added to overlay 2 and the map is redrawn, with a refresh first when the marker
     * overlay is visible. Otherwise the id goes to WaypointRegistry. An existing waypoint is
     * updated, and any picked photo is attached to its id.
     */
    private fun saveWaypoint() {
        val wp = waypoint ?: return
        wp.name = wpName.text.toString().trim()
        wp.description = wpDesc.text.toString().trim()
        // The activity is used as the context so the BaseMapActivity check below sees the host.
        val context: Context = requireActivity()
        if (isNew) {
            val wpId = wpMan.insertWaypointRecord(wp)
            photoFile?.let { file ->
                wpMan.insertPhoto(wpId, file)
            }
            if (context is BaseMapActivity) {
                val tileMapView = LayerToggleHost.getOverlayManager(context)
                if (tileMapView != null) {
                    // overlay 2 is the waypoint overlay
                    (tileMapView.getOverlay(2) as WaypointLabelOverlay).addWaypoint(wp)
                    val overviewOverlay = tileMapView.getMarkerOverlayOrNull()
                    if (overviewOverlay != null && overviewOverlay.isVisible()) {
                        context.mapView.refresh()
                    }
                    context.mapView.redraw()
                }
            } else WaypointRegistry.lastTimestamp = wpId // the map adds it when it resumes

            Toast.makeText(
                context,
                getString(R.string.wp_added, wp.name ?: ""),
                Toast.LENGTH_SHORT
            ).show()
        } else {
            wpMan.updateWaypointWithSave(wp)
            photoFile?.let { file ->
                wpMan.insertPhoto(wp.id, file)
            }
            Toast.makeText(context, R.string.wp_updated, Toast.LENGTH_SHORT).show()
        }
        dialog?.dismiss()
    }

    /**
     * Flips to the main page with animations and shows the undo hint on the Save button, but only
     * if that button is already known.
     */
    private fun showMainPage() {
        viewFlipper.apply {
            setInAnimation(activity, R.anim.anim_in)
            setOutAnimation(activity, R.anim.anim_out)
            displayedChild = 0
        }
        positiveButton?.let { positiveBtn ->
            UndoHintHelper.show(context, positiveBtn)
        }
    }

    /**
     * Flips to the icon grid and hides the undo hint shown by showMainPage.
     */
    private fun onIconClicked(
        activity: FragmentActivity,
        view: View
    ) {
        viewFlipper.apply {
            setInAnimation(activity, R.anim.anim_in)
            setOutAnimation(activity, R.anim.anim_out)
            displayedChild = 1
        }
        UndoHintHelper.hide(context, positiveButton)
    }

    private fun onPhotoClicked(view: View) {
        launchPhotoPicker()
    }

    private fun onThumbnailClicked(view: View) {
        launchPhotoPicker()
    }

    /**
     * Does nothing while the fragment is not attached to an activity. Both the photo button and
     * the thumbnail come here.
     */
    private fun launchPhotoPicker() {
        activity?.let { act ->
            PhotoHelper.startImagePicker(act, REQ_PHOTO_PICK, photoPickerLauncher)
        }
    }

    private fun onBackClicked(view: View) {
        showMainPage()
    }

    private fun setPositiveEnabled(enabled: Boolean) {
        positiveButton?.isEnabled = enabled
    }

    /**
     * Saves on Done regardless of whether Save is enabled; other actions return false so the
     * default handling continues.
     */
    override fun onEditorAction(textView: TextView, actionId: Int, keyEvent: KeyEvent?): Boolean {
        if (EditorInfo.IME_ACTION_DONE == actionId) {
            saveWaypoint()
            return true
        }
        return false
    }

    override fun beforeTextChanged(text: CharSequence, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(text: CharSequence, start: Int, before: Int, count: Int) {}

    /**
     * The watchers are added after the initial setText calls, so filling the fields does not count
     * as an edit; any later change to the name or description does.
     */
    override fun afterTextChanged(editable: Editable?) {
        setPositiveEnabled(true)
    }

    /**
     * For the photo request, the picker is relaunched only when the first result is granted; a
     * denial or an empty result does nothing.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        if (requestCode == REQ_PHOTO_PICK) {
            if (grantResults.isNotEmpty() && grantResults.first() == PackageManager.PERMISSION_GRANTED) {
                launchPhotoPicker()
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    /**
     * Stores the new icon id on the waypoint, updates the icon button and enables Save.
     */
    private fun onIconSelected(iconId: Int) {
        waypoint?.iconId = iconId
        mapIcons.getIconById(iconId)
            ?.let {
                btIcon.setImageResource(it.iconResId)
            }
        setPositiveEnabled(true)
    }

    companion object {
        /**
         * The single request code shared by the picker launch, onActivityResult and the permission
         * result.
         */
        private const val REQ_PHOTO_PICK = 2400
    }
}
