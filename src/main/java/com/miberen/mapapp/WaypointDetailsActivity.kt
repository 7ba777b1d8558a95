/*
 * Shows one stored waypoint: name, description, coordinates, altitude, a map preview, and a
 * content area that holds a photo, a mini map or a progress overlay. The waypoint id arrives as an
 * intent extra and is loaded from WaypointRepository in onCreate. Menu items and dialog callbacks
 * (photo capture, export, pin, delete) change the repository and then swap fragments in
 * content_container. The three fragment tags are how every method finds the current content
 * fragment so it can be removed before another is added. The activity registers itself as a
 * repository listener in onCreate and removes itself in onDestroy.
 */
package com.miberen.mapapp

import android.app.Activity
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import android.widget.ViewFlipper
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.miberen.mapapp.ui.ProgressMessageFragment
import com.google.android.material.appbar.CollapsingToolbarLayout
import com.miberen.mapapp.R.string as AppStrings
import app.dialogs.AlertDialogFragment
import app.dialogs.CoordinateFormatsDialogFragment
import app.dialogs.EditWaypointDialog
import app.dialogs.ExportFormatDialog
import app.dialogs.SingleChoiceDialog
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import model.Waypoint
import app.geo.DialogHelper
import app.geo.DistanceUnits
import app.geo.FileUtils
import app.geo.Logger
import app.geo.navigateTo
import app.geo.showInMaps
import app.geo.PhotoHelper
import app.geo.StringUtil
import waypoints.WaypointRepository

/**
 * Details for a [Waypoint] having a dedicated [TileMapPreviewFragment] and
 * content-area switchable between photo ([PhotoFragment]) or mini-map ([AnimatedMapViewFragment]).
 *
 * If there is a photo connected to a waypoint, it will get the content-area.
 */
class WaypointDetailsActivity : AppCompatActivity(),
    AnimatedMapViewFragment.FavButtonListener, ExportListener, SingleChoiceDialog.ChoiceListener,
    AlertDialogFragment.Callback, PhotoFragment.Callback, TileMapPreviewFragment.MapPreviewListener {

    /**
     * Set once altitude is known, either stored or fetched; onPrepareOptionsMenu uses it to
     * disable the fetch-altitude item.
     */
    private var hasAltitude: Boolean = false
    private lateinit var collapsingToolbar: CollapsingToolbarLayout
    private lateinit var mainView: View
    private lateinit var viewFlipper: ViewFlipper
    private lateinit var tvName: TextView
    private lateinit var tvDesc: TextView
    private lateinit var tvAlt: TextView
    private lateinit var ivBg: ImageView
    private lateinit var waypointManager: WaypointRepository
    private lateinit var mapIcons: MapIcons
    /**
     * Null when the intent carries no id or the repository has no row for it; most actions then do
     * nothing.
     */
    private var waypoint: Waypoint? = null
    private val useViewerActivity = true

    /**
     * Asks GeoServiceClient for the height at the waypoint, writes it to the model and to the
     * database columns alt and hasAlt, and shows it in tvAlt. An empty or malformed response
     * throws inside the try and is only logged, so nothing changes on screen.
     */
    private fun fetchAltitude(wp: Waypoint) {
        GeoServiceClient.requestAtPoint(this, wp, { result ->
            try {
                result.getJSONArray("result").getJSONObject(0)?.takeIf { it.has("height") }?.let { obj ->
                    val asl = obj.getDouble("height")
                    wp.setAltitude(asl.toFloat())
                    val values = ContentValues()
                    values.put("alt", asl)
                    values.put("hasAlt", 1)
                    waypointManager.updateValues(wp.id, values)
                    tvAlt.text = DistanceUnits.convertAltitude(wp.altitude, null).toDisplayString(this)
                    // Child 1 of the flipper holds the fetch button (see onCreate), so a
                    // successful fetch switches back to the altitude text; if the text was already
                    // showing, a toast confirms instead.
                    if (viewFlipper.displayedChild != 0) {
                        viewFlipper.displayedChild = 0
                    } else {
                        Toast.makeText(this, R.string.done, Toast.LENGTH_SHORT).show()
                    }
                    hasAltitude = true
                }
            } catch (e: Exception) {
                Logger.error(e)
            }
        }, object : AuthCallback {
            // Sign-in failures only surface errDetail as a toast; the altitude stays unchanged.
            override fun onSignInResult(errorCode: AuthCallback.AuthStatus, errDetail: String?) {
                Toast.makeText(this@WaypointDetailsActivity, errDetail, Toast.LENGTH_SHORT).show()
            }
        })
    }

    /**
     * content_container is expected to hold at most one of these fragments; lookup order is map,
     * photo, then progress, and the first match is returned.
     */
    private fun findContentFragment(fm: FragmentManager): Fragment? {
        var fr = fm.findFragmentByTag(FRAG_TAG_MAP)
        if (fr != null) return fr
        fr = fm.findFragmentByTag(FRAG_TAG_PHOTO)
        if (fr != null) return fr
        return fm.findFragmentByTag(FRAG_TAG_PROGRESS)
    }

    /**
     * Only the first photo record is used; a missing or zero-length file yields null, so onCreate
     * shows the mini map instead.
     */
    private fun findPhotoFile(photos: List<WaypointRepository.PhotoRecord>): File? {
        return if (photos.isNotEmpty()) {
            File(photos.first().filePath)
                .takeIf { it.exists() && it.length() > 0 }
        } else {
            null
        }
    }

    /**
     * -1 is the default onCreate passes when the intent has no "wp.id" extra; it maps to null
     * without a repository query.
     */
    private fun loadWaypoint(wpId: Long): Waypoint? {
        return wpId
            .takeIf { it != -1L }
            ?.let { waypointManager.getWaypoint(it) }
    }

    private fun removeProgressFragment() {
        supportFragmentManager.findFragmentByTag(FRAG_TAG_PROGRESS)?.let {
            supportFragmentManager.beginTransaction().remove(it).commit()
        }
    }

    /**
     * Registered as a property initializer so the launcher exists before the activity is started,
     * as the Activity Result API requires; a cancelled picker (non-OK result) is ignored.
     */
    private val photoLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            handlePhotoData(result.data)
        }
    }

    /**
     * Reached from the confirmed "delete photo" dialog (action 7). Removes the waypoint's photo
     * records and puts the mini map back into the content area.
     */
    private fun deleteWaypoint() {
        waypoint?.let {
            waypointManager.deletePhotos(it.id)
            showMapFragment()
        }
    }

    /**
     * Shows the progress overlay while PhotoHelper resolves the picked or captured image, then
     * removes it in the callback whatever the outcome.
     */
    private fun handlePhotoData(data: Intent?) {
        showProgressFragment()
        Logger.info("WayPointDetailsActivity: onActivityResult data: $data")
        PhotoHelper.resolveIntentResult(this, data, object : PhotoHelper.ResultCallback {
            override fun onResult(result: Pair<Uri, File>?, errMsg: String?) {
                Logger.info("WayPointDetailsActivity: onFinish result: $result")
                removeProgressFragment()
                // A null pair aborts with errMsg, or a fixed text when there is none; a non-null
                // errMsg also aborts even with a result, so no photo is attached or stored.
                if (result == null) {
                    Toast.makeText(this@WaypointDetailsActivity, errMsg ?: "The photo uri is null !", Toast.LENGTH_SHORT).show()
                    return
                }
                if (errMsg != null) {
                    Toast.makeText(this@WaypointDetailsActivity, errMsg, Toast.LENGTH_SHORT).show()
                    return
                }
                // The Uri from the pair is displayed, while the File is what gets recorded for the
                // waypoint, so findPhotoFile can find it on the next launch.
                attachPhotoFragment(result.first)
                waypoint?.let { wp ->
                    waypointManager.insertPhoto(wp.id, result.second)
                }
            }
        }, true)
    }

    /**
     * Replaces the current content fragment with a ProgressMessageFragment over a semi-transparent
     * scrim, tagged so removeProgressFragment and findContentFragment can locate it.
     */
    private fun showProgressFragment() {
        val progressFrag = ProgressMessageFragment()
        progressFrag.arguments = Bundle().apply {
            putInt("bg_scrim", Color.parseColor("#99000000"))
        }
        val ft = supportFragmentManager.beginTransaction()
            .setCustomAnimations(R.anim.enter, R.anim.exit)
        (findContentFragment(supportFragmentManager))?.let {
            ft.remove(it)
        }
        ft.add(R.id.content_container, progressFrag, FRAG_TAG_PROGRESS)
            .commit()
    }

    /**
     * The arguments ask the map fragment to animate zoom from 16.01 to 16.45 around startWp and to
     * show the fav button, whose click comes back through onFavButtonClicked.
     */
    private fun showMapFragment() {
        // display the mini map in the content area
        val mapFrag = AnimatedMapViewFragment()
        val args = Bundle()
        args.putDouble("zoomStart", 16.01)
        args.putDouble("zoomEnd", 16.45)
        args.putBoolean("fav_bt_show", true)
        args.putInt("fav_bt_res_id", R.drawable.fav_button)
        waypoint?.let { args.putParcelable("startWp", it) }
        mapFrag.arguments = args
        val ft = supportFragmentManager.beginTransaction()
        findContentFragment(supportFragmentManager)?.let { ft.remove(it) }
        ft.add(R.id.content_container, mapFrag, FRAG_TAG_MAP)
            .commit()
    }

    /**
     * An existing PhotoFragment is reused and just told to show the new Uri; otherwise whatever
     * occupies the content area is removed and a new PhotoFragment is added with the Uri as an
     * argument.
     */
    private fun attachPhotoFragment(uri: Uri): PhotoFragment {
        val fm = supportFragmentManager
        val frag = fm.findFragmentByTag(FRAG_TAG_PHOTO)
        if (frag is PhotoFragment) {
            frag.showPhoto(uri)
            return frag
        }

        val photoFrag = PhotoFragment()
        photoFrag.arguments = Bundle().apply {
            putString("photo_uri", uri.toString())
        }
        fm.beginTransaction().apply {
            setCustomAnimations(R.anim.enter, R.anim.exit)
            findContentFragment(fm)?.let { remove(it) }
            add(R.id.content_container, photoFrag, FRAG_TAG_PHOTO)
            commit()
        }
        return photoFrag
    }

    /**
     * Opens the map activity class from ServiceLocator with a VIEW action and a one-element id
     * array, so it displays only this waypoint.
     */
    private fun showInWaypointList() {
        waypoint?.let { wp ->
            val intent = Intent(this, ServiceLocator.getInstance(this).mapActivityClass).apply {
                action = Intent.ACTION_VIEW
                putExtra("com.miberen.view.what", "com.miberen.view.wpoints_ids")
                putExtra("wps_ids", longArrayOf(wp.id))
            }
            startActivity(intent)
        }
    }

    private fun startPhotoCapture() {
        // 125 is also checked in onRequestPermissionsResult, so a permission granted after the
        // prompt restarts the capture.
        PhotoHelper.startImagePickerOrCamera(this, 125, photoLauncher)
    }

    /**
     * Both tvName and tvDesc use this; only a tap on tvDesc sets desc_focused, so the editor can
     * focus the description field.
     */
    private fun openDescriptionEditor(wpId: Long, v: View? = null) {
        EditWaypointDialog()
            .run {
                arguments = Bundle().apply {
                    putLong("wpId", wpId)
                    if (v == tvDesc) {
                        putBoolean("desc_focused", true)
                    }
                }
                DialogHelper.showDialog(this@WaypointDetailsActivity, this)
            }
    }

    private fun openGpsPointDialog(wp: Waypoint, v: View? = null) {
        CoordinateFormatsDialogFragment().run {
            arguments = Bundle().apply { putParcelable("gpoint", wp.geoPoint) }
            DialogHelper.showDialog(this@WaypointDetailsActivity, this)
        }
    }

    /**
     * A waypoint whose icon id is not found in MapIcons gets an empty background image rather than
     * the previous one.
     */
    private fun updateViews(wp: Waypoint?) {
        wp?.let {
            mapIcons.getIcon(it.iconId)?.let { icdef ->
                ivBg.setImageResource(icdef.iconResId)
            } ?: run { ivBg.setImageBitmap(null) }

            collapsingToolbar.title = it.name
            tvName.text = it.name
            // A null or blank description is replaced by a hint telling the user to tap and edit
            // it.
            tvDesc.text = if (!it.description.isNullOrBlank()) {
                it.description
            } else {
                getString(R.string.msg_long_tap_edit_value)
            }
        }
    }

    /**
     * The selected index is mapped to an ImageView scale type; with no photo fragment on screen
     * the choice has no effect.
     */
    override fun onChoiceSelected(actionCode: Int, selectedIndex: Int, data: Intent?) {
        val fragPhoto = supportFragmentManager.findFragmentByTag(FRAG_TAG_PHOTO) as PhotoFragment?
        fragPhoto?.setScaleType(PhotoHelper.toScaleType(selectedIndex))
    }

    /**
     * Reloads and redraws only when exactly one waypoint is exported and it is the one shown here;
     * other exports leave the screen as it is.
     */
    override fun onExportStarted(type: ExportListener.ExportType, selectedIDs: LongArray) {
        if (type == ExportListener.ExportType.WAYPOINT
            && selectedIDs.size == 1 && waypoint?.id == selectedIDs.first()) {
            waypoint = waypointManager.getWaypoint(selectedIDs.first())
            updateViews(waypoint)
        }
    }

    /**
     * Request codes equal the "action" values set on the confirmation dialogs in
     * onOptionsItemSelected: 9 deletes the waypoint, 7 deletes its photos.
     */
    override fun onResult(requestCode: Int, data: Intent?) {
        when (requestCode) {
            9 -> {
                waypoint?.also { wp ->
                    StringUtil.truncate(wp.name, 16, true)
                    // The scope is not tied to the activity, so the IO deletion carries on after
                    // finish() below.
                    CoroutineScope(Dispatchers.Main).launch {
                        withContext(Dispatchers.IO) {
                            waypointManager.deleteWaypoint(wp.id)
                        }
                    }
                    // Tells WaypointListFragment to reload so the deleted waypoint disappears from
                    // the list.
                    WaypointListFragment.setReloadPending(true)
                    this@WaypointDetailsActivity.finish()
                }
            }
            7 -> {
                deleteWaypoint()
            }
        }
    }

    override fun onResultWithData(requestCode: Int, data: Intent?) {}

    override fun onNeutralClick(requestCode: Int) {}

    /**
     * The fav button on the mini map behaves like the "show on map" menu item.
     */
    override fun onFavButtonClicked() = showInWaypointList()

    override fun onDismissed(requestCode: Int) {
        // we do not care !
    }

    override fun onExportCancelled(type: ExportListener.ExportType, ids: LongArray) {}

    fun onChoiceCancelled(actionCode: Int) {}

    /**
     * Sets up views and click handlers first; everything that needs the waypoint runs only when
     * loadWaypoint returns one.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_waypoint_details)
        collapsingToolbar = findViewById(R.id.collapsing_toolbar)
        val wpId = intent.getLongExtra("wp.id", -1L)
        val descClickListener = View.OnClickListener { openDescriptionEditor(wpId, it) }
        mainView = findViewById(R.id.main_view)
        ivBg = findViewById(R.id.iv_bg)
        tvName = findViewById<TextView>(R.id.tv_name).apply {
            setOnClickListener(descClickListener)
        }
        tvDesc = findViewById<TextView>(R.id.tv_desc).apply {
            setOnClickListener(descClickListener)
        }
        val tvPos = findViewById<TextView>(R.id.tv_pos)
        tvAlt = findViewById(R.id.tv_alt)

        viewFlipper = findViewById(R.id.view_flipper)

        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        mapIcons = MapIcons(this)

        // Register to get informed about changes.
        waypointManager = WaypointRepository.getInstance(this)
        // Paired with removeListener in onDestroy.
        waypointManager.addListener(this)

        waypoint = loadWaypoint(wpId)

        waypoint?.let {
            updateViews(it)
            tvPos.text = CoordFormatProvider.createFromDefaultPrefs(applicationContext).formatCoordsWithType(this, it.latitude, it.longitude)
            tvPos.setOnClickListener { v -> openGpsPointDialog(it, v) }

            // After recreation the fragment manager restores the content fragment itself, so
            // adding one again would stack a second fragment in content_container.
            if (savedInstanceState == null) {
                findPhotoFile(waypointManager.getPhotos(it.id))?.let { photo: File ->
                    try {
                        // Converting the file to a content Uri can throw; the mini map is shown
                        // instead in that case.
                        attachPhotoFragment(PhotoHelper.toContentUri(this, photo))
                    } catch (e: Exception) {
                        Logger.error(e)
                        showMapFragment()
                    }
                } ?: run {
                    showMapFragment()
                }

            }

            // Without a stored altitude the flipper shows child 1 with the fetch button; otherwise
            // the converted altitude is shown directly.
            if (!it.hasAltitude()) {
                viewFlipper.displayedChild = 1
                findViewById<Button>(R.id.bt_fetch_altitude).setOnClickListener { v -> fetchAltitude(it) }
            } else {
                tvAlt.text = DistanceUnits.convertAltitude(it.altitude, null).toDisplayString(this)
                hasAltitude = true
            }

            //handle the mini map in details
            val previewFragment = supportFragmentManager.findFragmentById(R.id.tile_map_preview) as TileMapPreviewFragment
            // The preview is set up at zoom 12 with marker and scale; if createMapConfig returns
            // null the map is not initialised, but setWaypoint is still called.
            previewFragment.createMapConfig(this, it.latitude, it.longitude, 12)?.also { projectedBounds ->
                projectedBounds.setShowMarker(true)
                projectedBounds.setShowScale(true)
                previewFragment.initMap(this, projectedBounds)
                previewFragment.setMapPreviewListener(this)
            }

            previewFragment.setWaypoint(it)
        }
    }

    /**
     * Item ids here are the same ids handled in onOptionsItemSelected; the pin title is set again
     * in onPrepareOptionsMenu after each invalidateOptionsMenu.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menu.add(0, 1, 0, R.string.show_on_map)
            .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
        menu.add(0, 16, 0, if (waypoint?.isPinned == true) R.string.unpin else R.string.pin)
            .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
        menu.add(0, 2, 0, "${getString(AppStrings.photo)}\u2026").setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
        menu.add(0, 7, 0, R.string.delete_photo)
        menu.add(0, 8, 0, R.string.fetch_altitude)
        menu.addSubMenu(R.string.export_menu).also {
            it.add(0, 5, 0, R.string.export_waypoint)
            it.add(0, 6, 0, R.string.export_photo)
        }
        menu.add(0, 15, 0, R.string.open_in_maps)
        menu.add(0, 14, 0, R.string.navigate_to)

        menu.add(0, 9, 0, R.string.delete).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)

        return true
    }

    override fun onDestroy() {
        super.onDestroy()
        waypointManager.removeListener(this)
    }

    /**
     * Each handled id returns true; unknown ids fall through to the superclass.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            2 -> {
                startPhotoCapture()
                true
            }
            5 -> {
                waypoint?.let { wp ->
                    ExportFormatDialog()
                        .apply {
                            arguments = Bundle().apply {
                                putInt("dbItemType", 0)
                                putLongArray("dbItemIDs", longArrayOf(wp.id))
                            }
                            DialogHelper.showDialog(this@WaypointDetailsActivity, this)
                        }
                }
                true
            }
            6 -> {
                // Saves to the media store only when a photo fragment holds a Uri; otherwise the
                // item does nothing.
                val fragment = supportFragmentManager.findFragmentByTag(FRAG_TAG_PHOTO) as PhotoFragment?
                fragment?.photoUri?.let { uri ->
                    PhotoHelper.saveToMediaStore(this, uri)
                }
                true
            }
            8 -> {
                waypoint?.let { fetchAltitude(it) }
                true
            }
            7 -> {
                // The result returns through onResult with request code 7.
                AlertDialogFragment().apply {
                    arguments = Bundle().apply {
                        putString("title", this@WaypointDetailsActivity.getString(R.string.delete_photo))
                        putString("msg", this@WaypointDetailsActivity.getString(R.string.confirm_delete))
                        putString("bt.pos.txt", this@WaypointDetailsActivity.getString(R.string.delete))
                        putInt("action", 7)
                    }
                    DialogHelper.showDialog(supportFragmentManager, this)
                }
                true
            }
            1 -> {
                showInWaypointList()
                true
            }
            14 -> {
                waypoint?.let {
                    it.navigateTo(this)
                }
                true
            }
            12 -> {
                // The chosen index returns through onChoiceSelected.
                SingleChoiceDialog().apply {
                    arguments = Bundle().apply {
                        putStringArray("slct.arr", PhotoHelper.getScaleTypeNames())
                    }
                    DialogHelper.showDialog(this@WaypointDetailsActivity, this)
                }
                true
            }
            15 -> {
                waypoint?.let {
                    it.showInMaps(this)
                }
                true
            }
            9 -> {
                AlertDialogFragment().apply {
                    arguments = Bundle().apply {
                        putString("title", this@WaypointDetailsActivity.getString(R.string.delete))
                        putString("msg", this@WaypointDetailsActivity.getString(R.string.confirm_delete))
                        putString("bt.pos.txt", this@WaypointDetailsActivity.getString(R.string.delete))
                        putInt("action", 9)
                    }
                    DialogHelper.showDialog(this@WaypointDetailsActivity, this)
                }
                true
            }
            11 -> {
                // Clears the thumbnail directory off the main thread, then confirms with a toast
                // back on the main dispatcher.
                CoroutineScope(Dispatchers.Main).launch {
                    withContext(Dispatchers.IO) {
                        FileUtils.clearDir(PhotoHelper.getThumbsDir(this@WaypointDetailsActivity))
                    }
                    Toast.makeText(this@WaypointDetailsActivity, R.string.done, Toast.LENGTH_SHORT).show()
                }
                true
            }
            16 -> {
                // The flag is flipped in memory first; the database write runs on IO, after which
                // the registry and menu title are updated on the main thread.
                waypoint?.also { wp ->
                    wp.isPinned = !wp.isPinned
                    CoroutineScope(Dispatchers.Main)
                        .launch {
                            withContext(Dispatchers.IO) {
                                waypointManager.updatePinned(wp)
                            }
                            WaypointRegistry.togglePinned(wp)
                            invalidateOptionsMenu()
                        }
                }
                true
            }
            android.R.id.home -> {
                finish()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Photo export and photo deletion are enabled only while a PhotoFragment occupies the content
     * area; fetch altitude is disabled once an altitude is known.
     */
    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        val hasPhotoFragment = supportFragmentManager.findFragmentByTag(FRAG_TAG_PHOTO) != null
        menu.findItem(16).setTitle(if (waypoint?.isPinned == true) R.string.unpin else R.string.pin)
        menu.findItem(7)?.isEnabled = hasPhotoFragment
        menu.findItem(6)?.isEnabled = hasPhotoFragment
        menu.findItem(8)?.isEnabled = !hasAltitude

        return super.onPrepareOptionsMenu(menu)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Retries the capture only for request code 125 and only when the first permission was
        // granted.
        if (grantResults.isNotEmpty()
            && grantResults.first() == PackageManager.PERMISSION_GRANTED
            && requestCode == 125
        ) {
            startPhotoCapture()
        }
    }

    /**
     * A confirmed single tap opens the same single-waypoint map view as the fav button.
     */
    override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
        showInWaypointList()
        return true
    }

    /**
     * The thumbnail path is passed only when that file exists; the viewer title falls back to the
     * generic photo string when there is no waypoint.
     */
    override fun onPhotoClicked(imgView: ImageView, photoUri: Uri?, photoFile: File?) {
        if (useViewerActivity) {
            startActivity(Intent(this, ViewPhotoActivity::class.java).apply {
                if (photoFile?.exists() == true) {
                    putExtra("thumb_fpath", photoFile.absolutePath)
                }
                putExtra("title", waypoint?.name
                    ?: getString(AppStrings.photo))
                photoUri?.let { putExtra("photo_uri", it.toString()) }
            })
        } else {
            photoUri?.let {
                PhotoHelper.shareImage(this, it)
            }
        }
    }

    override fun onPhotoAddRequested() {
        startPhotoCapture()
    }

    /**
     * These tags identify which fragment currently occupies content_container.
     */
    companion object {
        private const val FRAG_TAG_MAP = "frag_map"
        private const val FRAG_TAG_PHOTO = "frag_photo"
        private const val FRAG_TAG_PROGRESS = "frag_progress"
    }
}
