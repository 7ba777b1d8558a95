/*
 * Shows a grid of trip fields that a bound tracking service keeps updated, with a status area in
 * the action bar and detail popups for single fields. onResume binds the service, and
 * TrackingConnection then registers NavigationListener and hands the service to the TrackInfoPanel
 * controller. Service callbacks never touch views directly: they post bit-flag messages to
 * MessageHandler, which refreshes the fields, the options menu and the status flipper on the UI
 * thread. Touches go first through a GestureDetector, where a double tap hit-tests the grid and
 * opens a PopupWindow over a 2x2 block of cells. onPause stops the repeating refresh, unbinds and
 * dismisses any popup.
 */
package com.miberen.mapapp

import android.content.ComponentName
import android.content.Intent
import android.content.ServiceConnection
import android.content.SharedPreferences
import android.graphics.Rect
import android.graphics.drawable.ColorDrawable
import android.location.Location
import android.location.LocationManager
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Message
import android.os.RemoteException
import android.util.TypedValue
import android.view.GestureDetector
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.PopupWindow
import android.widget.TextView
import android.widget.ViewFlipper
import androidx.appcompat.widget.PopupMenu
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import androidx.preference.PreferenceManager
import app.dialogs.ChoiceResultListener
import app.dialogs.ExpandableListDialogFragment
import app.dialogs.MultiChoiceDialogFragment
import app.dialogs.TimedMultiChoiceDialog
import app.geo.BitUtils
import app.geo.DialogHelper
import app.geo.Logger
import app.geo.ScreenHelper
import com.miberen.mapapp.prefs.V11OptionsActivity
import com.miberen.mapapp.prefs.V11UnitsAndFormatsPreferenceActivity
import com.miberen.mapapp.ui.AGridLayout
import com.miberen.mapapp.views.Copyable
import model.GeoPoint
import model.LocationUpdate
import navigation.NavState

/**
 * Dashboard activity showing information from several
 * recorded/calculated/calculate-able values.
 */
class TripMasterActivity : TrackingServiceActivity(), ExpandableListDialogFragment.Callback,
    ChoiceResultListener, View.OnClickListener {

    /**
     * Set from bindService's result in onResume and cleared only by a successful
     * unbindTrackingService, so it guards against binding or unbinding twice.
     */
    private var serviceBound: Boolean = false
    /**
     * Grid that holds the field cells built in onCreate; also the anchor for popups and the root
     * of hit-testing.
     */
    private lateinit var rootView: AGridLayout
    private lateinit var statusViewFlipper: ViewFlipper
    /**
     * Controller that owns field configuration, view creation, service commands and value updates;
     * every UI path in this activity delegates field work to it.
     */
    private lateinit var tripMasterController: TrackInfoPanel
    /**
     * Grid size taken from computeLayoutSpans in onCreate; computePopupBounds uses it to detect
     * the last column and row.
     */
    private var columns: Int = 0
    private var rows: Int = 0
    private lateinit var gestureDetector: GestureDetector
    /**
     * The most recently shown detail popup; dismissPopupIfShowing reads it for the back key,
     * double taps and onPause.
     */
    private var popupWindow: PopupWindow? = null
    /**
     * Scratch result of findHitView; findTargetView clears it before each search.
     */
    private var hitView: View? = null
    private val uiHandler = MessageHandler()
    private val serviceConnection = TrackingConnection()
    private val navigationListener = NavigationListener()
    /**
     * Reused buffer for getLocationOnScreen, so the recursive hit test does not allocate an array
     * per visited view.
     */
    private var screenLocation = IntArray(2) // used in findHitView()

    /**
     * Always true, so the mode check in onCreateOptionsMenu reduces to the flag test alone.
     */
    private val canSwitchMode = true

    private inner class TapGestureListener : GestureDetector.SimpleOnGestureListener() {
        /**
         * Long presses are deliberately ignored; only double taps open a popup.
         */
        override fun onLongPress(e: MotionEvent) {
        }

        override fun onDoubleTap(e: MotionEvent): Boolean {
            // A double tap while a popup is open only closes that popup; a second double tap is
            // needed to open a new one.
            if (!dismissPopupIfShowing()) {
                return true
            }

            val rootView = rootView
            // MotionEvent x/y are compared against screen coordinates in findHitView; they match
            // as long as the event arrives through the activity's dispatchTouchEvent on a
            // full-screen window.
            val targetView = findTargetView(rootView, e.x.toInt(), e.y.toInt())
            if (targetView != null) {
                showPopup(targetView)
            }
            return true
        }
    }

    /**
     * Receives the target cell's grid position, index 0 as column and index 1 as row, from
     * getViewPosition.
     */
    private val gridPosition = IntArray(2) // used in computePopupBounds()

    /**
     * Returns false when it actually dismissed a showing popup and true when nothing was showing,
     * so callers read true as "go ahead with the normal action".
     */
    private fun dismissPopupIfShowing(): Boolean {
        val pw = popupWindow
        return if (pw != null && pw.isShowing) {
            pw.dismiss()
            false
        } else {
            true
        }
    }

    /**
     * Screen rectangle spanning from the top-left of startView to the bottom-right of endView,
     * used as the popup's position and size.
     */
    private class PopupBounds(startView: View, endView: View) {
        var x: Int = 0
            private set
        var y: Int = 0
            private set
        var width: Int = 0
            private set
        var height: Int = 0
            private set

        /**
         * Always 0, so showAtLocation places the popup by the raw x/y offsets alone.
         */
        val gravity: Int = 0

        init {
            val startOffset = IntArray(2)
            startView.getLocationOnScreen(startOffset)
            x = startOffset[0]
            y = startOffset[1]

            // Reuses the same array for the end view; the start values were already copied into x
            // and y.
            endView.getLocationOnScreen(startOffset)
            val right = startOffset[0] + endView.width
            val bottom = startOffset[1] + endView.height

            // Example: start at (0, 100) and an end view at (200, 300) sized 200x200 give width
            // 400 and height 400.
            width = right - x
            height = bottom - y
        }
    }

    /**
     * Picks a 2x2 block of cells that contains the target, growing right and down unless the
     * target sits on the last column or row. Example with 3 columns and 4 rows: target (2,1) is on
     * the last column but not the last row, so the block runs from cell (1,1) to cell (2,2);
     * target (0,0) gives (0,0) to (1,1). Returns null when the view is not found in the grid.
     */
    private fun computePopupBounds(targetView: View): PopupBounds? {
        if (!rootView.getViewPosition(targetView, gridPosition)) {
            return null
        }
        val startXGridPosition = gridPosition[0]
        val startYGridPosition = gridPosition[1]
        // check if we are at the last column or row of the displayed grid to calculate
        // the bounds of the PopupWindow
        val hitLastCol = startXGridPosition == (columns - 1)
        val hitLastRow = startYGridPosition == (rows - 1)

        val topStart = rootView.getView(
            if (hitLastCol) startXGridPosition - 1 else startXGridPosition,
            if (hitLastRow) startYGridPosition - 1 else startYGridPosition
        )
        val endView = rootView.getView(
            if (!hitLastCol) startXGridPosition + 1 else startXGridPosition,
            if (!hitLastRow) startYGridPosition + 1 else startYGridPosition
        )
        return PopupBounds(topStart!!, endView!!)
    }

    private fun findTargetView(root: View, x: Int, y: Int): View? {
        hitView = null
        findHitView(root, x, y)
        var hit = hitView ?: return null

        // The innermost hit is often a child inside a field cell; if it is not one of the
        // configured field views, the search steps up exactly one parent level.
        val ids = tripMasterController.config.views
        if (ids == null || !ids.contains(hit)) {
            hit = hit.parent as View
        }
        return hit
    }

    /**
     * Sets the class member 'hitView' to the innermost view of the given tree
     * that contains the screen coordinates [x,y]; recursive call for all
     * children of the given tree.
     */
    private fun findHitView(tree: View, x: Int, y: Int) {
        tree.getLocationOnScreen(screenLocation)
        val r = Rect(
            screenLocation[0], screenLocation[1],
            screenLocation[0] + tree.width, screenLocation[1] + tree.height
        )
        if (r.contains(x, y)) {
            hitView = tree
            if (tree is ViewGroup) {
                (0 until tree.childCount).forEach { i ->
                    val tvChild = tree.getChildAt(i)
                    findHitView(tvChild, x, y)
                }
            }
        }
    }

    /**
     * Looked up on every access rather than cached; only read once in onCreate.
     */
    private val defaultPrefs: SharedPreferences
        get() = PreferenceManager.getDefaultSharedPreferences(this)

    /**
     * Opens an enlarged copy of a field over the grid. A fresh view is built for the field id and,
     * when it supports Copyable, takes over the target's current state so it does not start blank.
     */
    private fun showPopup(targetView: View) {
        val groupId = tripMasterController.getFieldIdForView(targetView)

        // -1 means the controller has no field for this view, so nothing is shown.
        if (groupId == -1) {
            return
        }

        val bounds = computePopupBounds(targetView)

        val view = tripMasterController.viewFactory.createView(
            applicationContext,
            groupId
        )
        if (view is Copyable) {
            val copy = view as Copyable
            copy.copyStateFrom(targetView)
        }
        val btnClose = view.findViewById<View>(R.id.btn_close)
        btnClose.setBackgroundResource(R.drawable.popup_close_background)
        btnClose.setOnClickListener { dismissPopupIfShowing() }

        // The last argument makes the popup focusable, so it takes key events while open.
        val popupWindow =
            PopupWindow(view, bounds!!.width, bounds.height, true)
        popupWindow.animationStyle = R.style.popup_animation
        val popupBackground =
            ContextCompat.getColor(applicationContext, R.color.popup_background)
        popupWindow.setBackgroundDrawable(ColorDrawable(popupBackground))
        popupWindow.showAtLocation(rootView, bounds.gravity, bounds.x, bounds.y)
        this.popupWindow = popupWindow

        // Pairs the popup view with the field id in the controller; the dismiss listener undoes
        // the pairing, so each popup registers exactly once and unregisters on any dismissal path.
        tripMasterController.registerViewId(view, groupId)
        popupWindow.setOnDismissListener { tripMasterController.unregisterViewId(view) }
    }

    /**
     * Message "what" values are bit sets, so one message can request several actions, as the
     * combined NOW|STATE_FLAGS message from onServiceConnected does.
     */
    private inner class MessageHandler : Handler() {
        override fun handleMessage(msg: Message) {
            if ((msg.what and STATUS_POST_CONTROLLER_UPDATE_NOW) == STATUS_POST_CONTROLLER_UPDATE_NOW) {
                tripMasterController.updateAll()
            }
            // Reposts itself every 500 ms, forming a refresh loop that runs until removeMessages
            // is called from the state-flag branch or from onPause.
            if ((msg.what and STATUS_POST_CONTROLLER_UPDATE_REPEATED) == STATUS_POST_CONTROLLER_UPDATE_REPEATED) {
                tripMasterController.updateAll()
                sendEmptyMessageDelayed(STATUS_POST_CONTROLLER_UPDATE_REPEATED, 500)
            }
            if ((msg.what and STATUS_UPDATE_STATE_FLAGS) == STATUS_UPDATE_STATE_FLAGS) {
                try {
                    val trackingService = trackingService
                    if (trackingService != null) {
                        // Reads the service's state flags and drives menu, status display, refresh
                        // loop and controller from the same snapshot.
                        val stateFlags = trackingService.stateFlags
                        refreshOptionsMenu(stateFlags)
                        updateStatusDisplay(stateFlags)
                        // While BitUtils.hasFlag reports the mask 5760 the repeating refresh is
                        // started; when the flags are exactly 0 it is stopped; any other value
                        // leaves the loop as it is.
                        if (BitUtils.hasFlag(stateFlags, 5760)) {
                            sendEmptyMessage(STATUS_POST_CONTROLLER_UPDATE_REPEATED)
                        } else if (stateFlags == 0) {
                            removeMessages(STATUS_POST_CONTROLLER_UPDATE_REPEATED)
                        }
                        tripMasterController.onTrackingChanged(stateFlags)
                    }
                } catch (e: RemoteException) {
                    Logger.logException(e)
                }
            }
        }
    }

    /**
     * Reloads the field set and then posts an immediate refresh so the values are redrawn on the
     * UI thread.
     */
    private fun resetTrip() {
        tripMasterController.reloadFields()
        uiHandler.sendEmptyMessage(STATUS_POST_CONTROLLER_UPDATE_NOW)
    }

    /**
     * Sends the field id as a command to the service through the controller, then posts an
     * immediate refresh.
     */
    private fun selectTrip(groupId: Int) {
        tripMasterController.sendServiceCommand(groupId)
        uiHandler.sendEmptyMessage(STATUS_POST_CONTROLLER_UPDATE_NOW)
    }

    /**
     * Offers only the ids the controller supports; labels and values are built as parallel arrays,
     * so the label at index i returns values[i].
     */
    private fun showTripSelectDialog() {
        val ids = tripMasterController.availableIds
        val filteredIds = mutableListOf<Int>()
        val filteredLabels = mutableListOf<String>()
        for (id in ids) {
            if (tripMasterController.isIdSupported(id)) {
                filteredIds.add(id)
                filteredLabels.add(TrackInfoPanel.getLabel(this, id))
            }
        }

        val labels = filteredLabels.toTypedArray()
        val values = filteredIds.toIntArray()


        // A missing service is treated as flags 0.
        val flags = trackingService?.stateFlags ?: 0
        // With the mask 384 reported (isPaused) a timed dialog is used and gets the timed and
        // autoCloseResId arguments; otherwise a plain multi-choice dialog is shown.
        val isPaused = BitUtils.hasFlag(flags, 384)
        val f: DialogFragment = if (isPaused) {
            TimedMultiChoiceDialog()
        } else {
            MultiChoiceDialogFragment()
        }
        val args = Bundle()
        args.putString("title", getString(R.string.select_trip))
        args.putString("bt.pos.txt", getString(R.string.select_trip))
        args.putStringArray("slct.arr", labels)
        args.putIntArray("slct.retvals.arr", values)
        // The action id routes the chosen values back to onMultiChoiceResult.
        args.putInt("action", DLG_ACTION_SELECT_TRIP)
        if (isPaused) {
            args.putBoolean("timed", true)
            args.putInt("autoCloseResId", R.string.dialog_auto_close)
        }
        f.arguments = args
        DialogHelper.showDialog(this, f)
    }

    /**
     * Unregisters the listener before unbinding so no callback arrives for an unbound activity. On
     * RemoteException serviceBound stays true.
     */
    private fun unbindTrackingService() {
        Logger.i(TripMasterActivity::class.java.name + "#unbindService()")
        if (serviceBound) {
            try {
                trackingService?.unregisterCallback(navigationListener)
                unbindService(serviceConnection)
                this@TripMasterActivity.serviceBound = false
            } catch (e: RemoteException) {
                Logger.logException(e)
            }

        }
    }

    /**
     * The flags are not used here; invalidation makes onCreateOptionsMenu run again and read fresh
     * flags from the service.
     */
    private fun refreshOptionsMenu(flags: Int) {
        // All options could be become/get stale - invalidate them now.
        invalidateOptionsMenu()
    }

    /**
     * Update to the state flags we received from the TrackingService.
     *
     * Two goals here:
     * <ul>
     * <li>update the state flipper view based on the given flags
     * <li>update the state flipper views if something changed (text or state)</li>
     * </ul>
     */
    private fun updateStatusDisplay(flags: Int) {
        // Flipper children as used here: 2 for sensor/position status, 1 for the ready text, 0
        // when the flags are exactly 0.
        val currDispChild = statusViewFlipper.displayedChild
        val hasH = BitUtils.hasFlag(flags, 128)
        val hasP = BitUtils.hasFlag(flags, 256)
        val hasNetworkPos = BitUtils.hasFlag(flags, 1024)
        val hasBearing = BitUtils.hasFlag(flags, 512)
        val hasGPS = BitUtils.hasFlag(flags, 4096)

        // Height and pressure count together as one source. Example: flags with 128 and 512 give
        // activeCount 2, so the multi-source branch shows the height title and "compass" as
        // subline.
        var activeCount = if (hasH || hasP) 1 else 0
        if (hasNetworkPos) ++activeCount
        if (hasBearing) ++activeCount
        if (hasGPS) ++activeCount

        if (activeCount == 1) {
            if (hasH || hasP) {

                val strId = if (hasH) R.string.status_height else R.string.status_pressure
                statusViewFlipper.findViewById<TextView>(R.id.status_title).setText(strId)
                val tvSubLine =
                    statusViewFlipper.findViewById<TextView>(R.id.status_subtitle)
                tvSubLine.visibility = View.GONE

                // The child is only set when it differs, so repeated updates with the same state
                // do not switch the flipper again.
                if (currDispChild != 2) statusViewFlipper.displayedChild = 2

            } else if (hasBearing || hasNetworkPos) {
                statusViewFlipper.findViewById<TextView>(R.id.status_title).setText(
                    if (hasBearing) R.string.status_compass else R.string.status_network
                )
                val tvSubLine =
                    statusViewFlipper.findViewById<TextView>(R.id.status_subtitle)
                tvSubLine.visibility = View.GONE

                if (currDispChild != 2) statusViewFlipper.displayedChild = 2
            } else if (hasGPS) {
                statusViewFlipper.findViewById<TextView>(R.id.status_title).setText(
                    R.string.status_gps
                )

                val tvSubLine =
                    statusViewFlipper.findViewById<TextView>(R.id.status_subtitle)
                tvSubLine.visibility = View.VISIBLE
                // In this branch hasGPS is true, so the GPS provider label is always chosen.
                tvSubLine.text = CM.getProviderLabel(if (hasGPS) LocationManager.GPS_PROVIDER else LocationManager.NETWORK_PROVIDER)

                if (currDispChild != 2) statusViewFlipper.displayedChild = 2
            }
        } else if (activeCount > 1) {
            val tv = statusViewFlipper.findViewById<TextView>(R.id.status_title)
            // With several sources the title only names height; pressure without height leaves the
            // title hidden.
            if (hasH) {
                tv.setText(R.string.status_height)
                tv.visibility = View.VISIBLE
            } else {
                tv.visibility = View.GONE
            }

            val subLine =
                statusViewFlipper.findViewById<TextView>(R.id.status_subtitle)
            if (hasNetworkPos && hasBearing) {
                subLine.text = "${getString(R.string.status_compass)} / ${getString(R.string.status_network)}"
                subLine.visibility = View.VISIBLE
            } else if (hasNetworkPos) {
                subLine.setText(R.string.status_network)
                subLine.visibility = View.VISIBLE
            } else if (hasBearing) {
                subLine.setText(R.string.status_compass)
                subLine.visibility = View.VISIBLE
            } else {
                subLine.visibility = View.GONE
            }

            if (currDispChild != 2) statusViewFlipper.displayedChild = 2
        } else if (BitUtils.hasFlag(flags, 54)) {
            statusViewFlipper.findViewById<TextView>(R.id.status_text).setText(
                R.string.status_ready
            )

            if (currDispChild != 1) statusViewFlipper.displayedChild = 1
        } else {
            // Non-zero flags that match none of the masks above leave the flipper unchanged.
            if (flags == 0 && currDispChild != 0) {
                statusViewFlipper.displayedChild = 0
            }
        }
    }


    // ------------- service callbacks
    private inner class NavigationListener : TrackingServiceCallback.Stub() {

        /**
         * Runs on the binder thread, so the update is handed to uiHandler instead of touching
         * views here.
         */
        override fun onLocationUpdate(loc: Location?, navigationUpdateInfo: LocationUpdate?) {
            uiHandler.sendEmptyMessage(STATUS_POST_CONTROLLER_UPDATE_NOW)
        }

        override fun onStateChanged(newRoutePoint: GeoPoint) {
        }

        override fun onTrackPoint(loc: Location, step: LocationUpdate?, changedSegment: Boolean) {}

        override fun onTrackInfo(navigationUpdateInfo: NavState) {}

        /**
         * Progress reports are used only as a trigger to re-read the state flags.
         */
        override fun onProgress(progressType: Int, progress: Int) {
            uiHandler.sendEmptyMessage(STATUS_UPDATE_STATE_FLAGS)
        }
    }


    // ---------- service connection callbacks
    private inner class TrackingConnection : ServiceConnection {
        override fun onServiceConnected(className: ComponentName, binder: IBinder) {
            // The binder is cast to the in-process TrackingBinder, so the service must be local to
            // this app.
            this@TripMasterActivity.trackingService = binder as TrackingService.TrackingBinder
            try {
                val service = trackingService
                if (service != null) {
                    service.registerCallback(navigationListener)
                    tripMasterController.setService(service)
                    // One combined message so a single handler pass refreshes the fields and then
                    // applies the current state flags.
                    uiHandler.sendEmptyMessage(STATUS_POST_CONTROLLER_UPDATE_NOW or STATUS_UPDATE_STATE_FLAGS)
                }
            } catch (e: RemoteException) {
                Logger.logException(e)
            }

            // Set even when registration threw, since the binding itself succeeded.
            this@TripMasterActivity.serviceBound = true
        }

        /**
         * Clears the service reference but leaves serviceBound set, so onResume does not rebind
         * while the connection is still held.
         */
        override fun onServiceDisconnected(className: ComponentName) {
            try {
                trackingService?.unregisterCallback(navigationListener)
            } catch (e: RemoteException) {
                Logger.logException(e)
            }

            this@TripMasterActivity.trackingService = null
        }
    }

    /**
     * Sends one command per chosen id, then a single refresh after all of them.
     */
    override fun onMultiChoiceResult(dialogActionId: Int, ids: IntArray) {
        when (dialogActionId) {
            DLG_ACTION_SELECT_TRIP -> {
                for (id in ids) {
                    tripMasterController.sendServiceCommand(id)
                }
                uiHandler.sendEmptyMessage(STATUS_POST_CONTROLLER_UPDATE_NOW)
            }
        }
    }

    override fun onItemsSelected(
        dialogActionId: Int,
        items: Array<ExpandableListDialogFragment.ListItem>,
        data: Intent?
    ) {
    }

    /**
     * A replacement needs the old field type from the "used_field" extra; without it the selection
     * is ignored. The item is expected to be an IntItem carrying the new type.
     */
    override fun onItemSelected(dialogActionId: Int, item: ExpandableListDialogFragment.ListItem, data: Intent?) {
        when (dialogActionId) {
            DLG_ACTION_REPLACE_FIELD -> {
                if (data != null && data.hasExtra("used_field")) {
                    val oldType = data.getIntExtra("used_field", -1)
                    tripMasterController.replaceFieldType(
                        oldType, (item as ExpandableListDialogFragment.IntItem).value
                    )
                }
            }
        }
    }

    /**
     * The gesture detector sees every touch first; if it consumes the event, the views below do
     * not get it.
     */
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        return gestureDetector.onTouchEvent(ev) || super.dispatchTouchEvent(ev)
    }

    override fun finish() {
        super.finish()
        overridePendingTransition(
            R.anim.finish_enter,
            R.anim.finish_exit
        )
    }

    /**
     * The clicked view sits inside a field cell, so its parent is the container the controller
     * knows. The select-trip entry is added only for ids the controller supports.
     */
    override fun onClick(targetView: View) {
        val fieldContainerView = targetView.parent as View
        val groupId = tripMasterController.getFieldIdForView(fieldContainerView)

        val popupMenu = PopupMenu(this, targetView)
        popupMenu.setOnMenuItemClickListener { item ->
            when (item.itemId) {
                MENU_ITEM_REPLACE_FIELD -> {
                    GroupPickerDialogs.showGroupDialog(
                        this,
                        tripMasterController, groupId, DLG_ACTION_REPLACE_FIELD,
                        true
                    )
                    return@setOnMenuItemClickListener true
                }
                MENU_ITEM_SHOW_DETAILS -> {
                    showPopup(fieldContainerView)
                    return@setOnMenuItemClickListener true
                }
                MENU_ITEM_SELECT_TRIP_FIELD -> {
                    selectTrip(groupId)
                    return@setOnMenuItemClickListener true
                }
                else -> {
                }
            }
            false
        }
        val m = popupMenu.menu
        m.add(0, MENU_ITEM_REPLACE_FIELD, 0, "${getString(R.string.replace_field)} \u2026")
        m.add(0, MENU_ITEM_SHOW_DETAILS, 0, R.string.show_details)
        if (tripMasterController.isIdSupported(groupId)) {
            m.add(0, MENU_ITEM_SELECT_TRIP_FIELD, 0, R.string.select_trip)
        }
        popupMenu.show()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.trip_master)

        gestureDetector = GestureDetector(this, TapGestureListener())

        rootView = findViewById(R.id.grid_root)

        val layoutSpans = GroupPickerDialogs.computeLayoutSpans(this)
        columns = layoutSpans.first
        rows = layoutSpans.second
        rootView.cols = columns
        rootView.rows = rows

        val views = arrayListOf<View>()
        val vMargin =
            resources.getDimensionPixelSize(R.dimen.grid_margin)
        (0 until rows).forEach { rowIdx ->
            (0 until columns).forEach { colIdx ->
                val v = layoutInflater.inflate(
                    R.layout.trip_master_field,
                    rootView, false
                )

                // Ids encode row and column, e.g. row 2, column 3 gives 23.
                v.id = rowIdx * 10 + colIdx

                // Every cell gets a top margin; only cells after the first column get a left
                // margin, so the gaps fall between columns and none at the left edge.
                val lp = AGridLayout.GridLayoutParams(colIdx, rowIdx)
                lp.topMargin = vMargin
                lp.bottomMargin = 0
                lp.leftMargin = if (colIdx == 0) 0 else vMargin
                lp.rightMargin = 0

                rootView.addView(v, lp)
                views.add(v)
            }
        }

        // The views list is in row-major order, matching the loops above.
        val baseConfig = PanelConfig.DefaultFieldsMain(
            this,
            views,
            TripMasterActivity::class.java.name
        )

        tripMasterController = TrackInfoPanel(
            this, layoutInflater, baseConfig, this)


        rootView.keepScreenOn = defaultPrefs.getBoolean("cb_keep_display_active", false)

        supportActionBar?.apply {
            setHomeButtonEnabled(true)
            setDisplayHomeAsUpEnabled(true)
            setDisplayShowCustomEnabled(true)
            setDisplayShowTitleEnabled(false)
            setDisplayUseLogoEnabled(false)

            setCustomView(R.layout.trip_master_actionbar)
            // statusViewFlipper is initialised only here, inside the action bar block;
            // updateStatusDisplay and the text-size step below depend on it.
            statusViewFlipper = customView.findViewById(R.id.status_flipper)
        }

        // we need to adjust the text size on small displays
        if (!resources.getBoolean(R.bool.large_display)) {
            // Applies only when the large_display resource is false and the density scale is at
            // most 420.
            if (ScreenHelper.getDensityScale(this) <= 420f) {
                statusViewFlipper.findViewById<TextView>(R.id.status_text)
                    .setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
            }
        }

        // The extra is read once at creation.
        if (intent.getBooleanExtra(EXTRA_SHOW_ADS, false)) {
            ServiceLocator.getInstance(this).showAds(this)
        }

    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Starts true so that, if reading the flags throws, the select-trip item falls back to
        // SHOW_AS_ACTION_IF_ROOM.
        var skipSetFlags = true

        try {
            val flags = trackingService?.stateFlags ?: 0

            // The state icon is added only when the mask 384 is not reported; then the select-trip
            // item may yield its action-bar slot, otherwise it is forced to show.
            skipSetFlags = if (!canSwitchMode || canSwitchMode && !BitUtils.hasFlag(flags, 384)) {
                menu.add(0, MENU_ITEM_STATE, 0, R.string.tracking_state)
                    .setIcon(ResourceMapper.getLevelRes(flags)).setShowAsAction(
                    MenuItem.SHOW_AS_ACTION_ALWAYS
                )
                true
            } else {
                false
            }
            // Passes the same flags snapshot to the shared menu-building code.
            createOptionsMenu(menu, flags)
        } catch (e: RemoteException) {
            Logger.logException(e)
        }


        menu.add(0, MENU_SELECT_TRIP, 0, R.string.select_trip_fields)
            .setIcon(R.drawable.ic_select_trip)
            .setShowAsAction(if (skipSetFlags) MenuItem.SHOW_AS_ACTION_IF_ROOM else MenuItem.SHOW_AS_ACTION_ALWAYS)

        menu.add(0, MENU_RESET_TRIP, 0, R.string.reset_trip).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)

        val extras = menu.addSubMenu(R.string.extras)
        extras.add(0, MENU_OPTIONS, 0, R.string.options)
        extras.add(0, MENU_UNITS_AND_FORMATS, 0, R.string.units_and_formats)
        extras.item.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
        return true
    }

    override fun onDestroy() {
        super.onDestroy()
        // Saves the current field arrangement when the activity is destroyed.
        tripMasterController.saveFieldOrder()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        when (keyCode) {
            KeyEvent.KEYCODE_VOLUME_DOWN -> return super.onKeyDown(
                keyCode,
                event
            )
            KeyEvent.KEYCODE_T -> {
                finishAfterTransition()
                return true
            }
            // Back first closes an open popup and is consumed; only with no popup open does it
            // reach the default handling.
            KeyEvent.KEYCODE_BACK -> return if (dismissPopupIfShowing()) {
                super.onKeyDown(keyCode, event)
            } else {
                true
            }
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            MENU_OPTIONS -> {
                startActivity(Intent(this, V11OptionsActivity::class.java))
                return true
            }
            MENU_UNITS_AND_FORMATS -> {
                startActivity(Intent(this, V11UnitsAndFormatsPreferenceActivity::class.java))
                return true
            }
            MENU_RESET_TRIP -> {
                resetTrip()
                return true
            }
            MENU_ITEM_STATE -> {
                // Passes the current service reference, which may be null while unbound.
                TrackingHelper.showGpsStatusDialog(this, trackingService)
                return true
            }
            MENU_SELECT_TRIP -> {
                showTripSelectDialog()
                return true
            }
            android.R.id.home -> {
                finishAfterTransition()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onPause() {
        super.onPause()
        // Stops the 500 ms refresh loop before unbinding, so no reposted message runs against a
        // service that is going away.
        uiHandler.removeMessages(STATUS_POST_CONTROLLER_UPDATE_REPEATED)
        unbindTrackingService()
        dismissPopupIfShowing()
    }

    override fun onResume() {
        super.onResume()

        if (!serviceBound) {
            val service = Intent(this@TripMasterActivity, TrackingService::class.java)
            // Flags 0 means no auto-create: the connection only comes up once the service is
            // running, and onServiceConnected then registers the listener.
            serviceBound = bindService(service, serviceConnection, 0)
        }
    }

    companion object {
        /**
         * Distinct single bits so they can be OR-ed into one message and tested separately in
         * MessageHandler.
         */
        private const val STATUS_POST_CONTROLLER_UPDATE_NOW = 1
        private const val STATUS_POST_CONTROLLER_UPDATE_REPEATED = 1 shl 1
        private const val STATUS_UPDATE_STATE_FLAGS = 1 shl 2

        /**
         * Dialog action ids and menu item ids are matched in different callbacks, so
         * DLG_ACTION_SELECT_TRIP and MENU_SELECT_TRIP sharing 405 do not clash.
         */
        private const val DLG_ACTION_SELECT_TRIP = 405
        private const val DLG_ACTION_REPLACE_FIELD = 2

        /**
         * Item ids for the per-field popup menu built in onClick.
         */
        private const val MENU_ITEM_REPLACE_FIELD = 1
        private const val MENU_ITEM_SELECT_TRIP_FIELD = 2
        private const val MENU_ITEM_SHOW_DETAILS = 3

        /**
         * Item ids for the options menu handled in onOptionsItemSelected.
         */
        private const val MENU_OPTIONS = 7
        private const val MENU_UNITS_AND_FORMATS = 8
        private const val MENU_ITEM_STATE = 401
        private const val MENU_RESET_TRIP = 404
        private const val MENU_SELECT_TRIP = 405

        private const val EXTRA_SHOW_ADS = "show_ads"
    }
}
