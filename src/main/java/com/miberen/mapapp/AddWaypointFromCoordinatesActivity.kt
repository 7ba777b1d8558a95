/*
 * Collects a coordinate typed in one of several formats (decimal or degree/minute/second latitude
 * and longitude, UTM, MGRS, projected easting/northing, or a plugin view), converts it to
 * latitude/longitude and saves it as a new waypoint or moves an existing one. onCreate builds the
 * list of formats from CoordFormatUtils, the scale levels of the ServiceLocator and an optional
 * plugin, wires the input views and picks the preferred format. A submit runs validateInputs, then
 * triggerLookup and lookupCoordinate, which parses off the main thread and fills a result card
 * with map preview, distance, address and altitude. The parse button has two states: unselected it
 * parses, selected after a successful lookup it saves, and any edit resets it. currentCoord,
 * hasHeight/height, folderId and waypoint carry state from the lookup to the save dialog and the
 * repository calls.
 */
package com.miberen.mapapp

import android.graphics.Bitmap
import android.view.View
import java.io.IOException
import java.util.regex.Pattern
import model.Waypoint
import geocoding.provider.CoordinatePlugin
import app.geo.CoordConverter
import app.geo.Coordinate
import app.geo.CoordinateOption
import app.geo.CoordinateOption.CoordinateFormat.*
import app.geo.Logger
import app.geo.MgrsFormatter
import app.geo.StringUtil
import waypoints.WaypointRepository
import android.content.Context
import android.content.Intent
import android.location.Location
import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import android.widget.ToggleButton
import android.widget.ViewFlipper
import androidx.appcompat.app.AppCompatActivity
import androidx.preference.PreferenceManager
import com.miberen.mapapp.ui.ImageViewWRecycle
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.textfield.TextInputLayout
import geocoding.provider.MatchCriteria
import app.dialogs.AlertDialogFragment
import app.dialogs.EnterMultiTextDialog
import app.geocode.GeocodeLauncher
import geo.LabelUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONException
import org.json.JSONObject
import plugins.PluginQuery
import app.geo.CoordFormatUtils
import app.geo.CoordTuple
import app.geo.DialogHelper
import app.geo.DistanceUnits
import app.geo.ErrorMessages
import app.geo.LocationProvider
import app.geo.NetworkUtils
import app.geo.ScreenHelper
import app.geo.UndoHintHelper
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.ArrayList
import java.util.HashMap
import java.util.Locale
import kotlin.math.abs
import kotlin.math.floor

/**
 * Reads a coordinate in one of several formats, resolves it to latitude/longitude, and stores it
 * as a waypoint.
 *
 * Lets the user enter coordinates manually and save them as a waypoint.
 *
 * Inflates the view of an available coordinate plugin as an additional input format.
 */
class AddWaypointFromCoordinatesActivity : AppCompatActivity(),
    TextView.OnEditorActionListener,
    TextWatcher,
    AlertDialogFragment.Callback,
    EnterMultiTextDialog.EnterMultiTextListener {

    private val coordinate by lazy { Coordinate(0.0) }

    private val mgrsFormatter by lazy { MgrsFormatter() }

    // UTM zone number followed by the latitude band letter
    private val latBandPattern: Pattern by lazy { Pattern.compile("([0-9]{1,2}) *([C-X]{1})") }

    /**
     * Creates a waypoint for the given point and stores it.
     */
    private fun createWaypoint(title: String, coord: LatLonPoint, imgUrl: String?): Waypoint {
        // The waypoint gets the point's latitude and longitude and the current time in
        // milliseconds; the optional settings below are applied only when they carry a value.
        val wp = Waypoint(title, coord.latitude, coord.longitude, System.currentTimeMillis())

        // A null or blank image path adds no img_path extra.
        if (imgUrl != null && imgUrl.isBlank().not()) {
            wp.setExtra("img_path", imgUrl)
        }
        // The altitude comes from fillAltitudeFrom; hasHeight stays false until that lookup
        // succeeds, so no default altitude of 0 is written.
        if (this.hasHeight) {
            wp.setAltitude(this.height)
        }
        // -1 is the value folderId keeps when the starting intent has no folderId extra; only a
        // real id becomes the parent.
        if (this.folderId != -1L) {
            wp.parentId = this.folderId
        }

        wp.iconId = 12
        // The waypoint is inserted into the repository before it is returned, so the caller
        // receives an already stored record.
        WaypointRepository.getInstance(this).insertWaypointRecord(wp)
        return wp
    }

    /**
     * Builds the callback handed to the plugin in triggerLookup; a successful plugin geocode
     * becomes a LatLonPoint that goes straight to lookupCoordinate as the override, so the input
     * fields are not parsed.
     */
    private fun createPluginCallback(plugin: CoordinatePlugin) = object : CoordinatePlugin.Callback {
        override fun onSuccess(coordString: String, latLon: DoubleArray) {
            // The plugin reports the position as an array with latitude at index 0 and longitude
            // at index 1.
            val point = LatLonPoint(latLon[0], latLon[1])
            point.sourceName = plugin.getLabel(this@AddWaypointFromCoordinatesActivity)
            val suffix = plugin.getCoordinateSuffix(this@AddWaypointFromCoordinatesActivity)
            // The suffix is appended only when the plugin supplies one and the text is not blank,
            // for example text "A1" with suffix "grid" gives the label "A1 grid"; formatLabels
            // later turns this label into the suggested name and description.
            point.label = if (suffix != null && !coordString.isBlank()) "$coordString $suffix" else coordString
            lookupCoordinate(point)
        }

        // A plugin error leaves the screen unchanged; the parse button is only disabled inside
        // lookupCoordinate, which is not reached here.
        override fun onError(errMsg: String) {
        }
    }

    /**
     * Returns a handler for a reverse-geocoding result that stores a non-blank address as the
     * point's label and shows it; a null or blank address leaves label and view as they were.
     */
    private fun createAddressCallback(point: LatLonPoint): (String?) -> Unit = { address ->
        if (address != null && !address.isBlank()) {
            point.label = address
            val view = addressText
            view.text = address
            view.visibility = View.VISIBLE
        }
    }

    /**
     * Returns an AuthCallback that only logs the message it receives; the status code is not used.
     */
    private fun createErrorListener(): AuthCallback = object : AuthCallback {
        override fun onSignInResult(errorCode: AuthCallback.AuthStatus, msg: String?) {
            Logger.d(msg)
        }
    }

    /**
     * Reads the input views for the given format and converts them into a point; the point
     * argument is only used for the Plugin format, where it is returned unchanged.
     */
    private fun parseCoordinateInput(
                                     cooFormatType: CoordinateOption,
                                     point: LatLonPoint?): LatLonPoint? {
        var parsedPoint: LatLonPoint? = null
        when (cooFormatType.type) {
            LatLon -> {
                val lonEdit = lonEdit
                val lonStr = lonEdit.text.toString().trim()
                val latEdit = latEdit
                val latStr = latEdit.text.toString().trim()
                parsedPoint = parseDecimalLatLon(lonStr, latStr)

                // When geographic reference systems exist (noProj is false) and one is selected,
                // the decimal input is read as coordinates in that system and converted through
                // the projection registry.
                if (!this.noProj && this.refType != null) {
                    // the transformed values are written as (lon, lat) into tmpLatLon
                    projRegistry.transform(
                        this.refType!!.position, parsedPoint!!.longitude, parsedPoint!!.latitude, tmpLatLon, true, false
                    )

                    // tmpLatLon holds (lon, lat), so the indexes are swapped when building the
                    // point, and the reference system's label becomes the source name.
                    parsedPoint = LatLonPoint(tmpLatLon[1], tmpLatLon[0])
                    parsedPoint!!.sourceName = this.refType!!.label
                } else {
                    parsedPoint?.sourceName = cooFormatType.label
                }
            }
            LatLonDegMin, LatLonDegMinSec -> {
                // Degree-minute and degree-minute-second share one parsing path; in minute mode
                // the seconds strings are forced empty so text left in the hidden seconds fields
                // is ignored.
                val isMin = cooFormatType.type === LatLonDegMin

                val lonDegEdit = lonDegEdit
                val lonDegStr = lonDegEdit.text.toString().trim()

                val lonMinEdit = lonMinEdit
                val lonMinStr = lonMinEdit.text.toString().trim()

                val lonSecStr: String
                if (isMin) {
                    lonSecStr = ""
                } else {
                    val lonSecEdit = lonSecEdit
                    lonSecStr = lonSecEdit.text.toString().trim()
                }

                val latDegEdit = latDegEdit
                val latDegStr = latDegEdit.text.toString().trim()

                val latMinEdit = latMinEdit
                val latMinStr = latMinEdit.text.toString().trim()

                val latSecStr: String
                if (isMin) {
                    latSecStr = ""
                } else {
                    val latSecEdit = latSecEdit
                    latSecStr = latSecEdit.text.toString().trim()
                }
                parsedPoint = parseDmsLatLon(lonDegStr, lonMinStr, lonSecStr, latDegStr, latMinStr, latSecStr)
                // The reference conversion is applied only to a successfully parsed point; a null
                // result is returned as is.
                parsedPoint?.let { pnt ->
                    if (!this.noProj && this.refType != null) {
                        projRegistry.transform(
                            refType!!.position, pnt.longitude, pnt.latitude, tmpLatLon, true, false
                        )
                        parsedPoint = LatLonPoint(tmpLatLon[1], tmpLatLon[0])
                        parsedPoint!!.sourceName = refType?.label

                    } else {
                        pnt.sourceName = cooFormatType.label
                    }
                }

            }
            // Proj4 input is easting and northing in the option's own system; Double.parseDouble
            // throws NumberFormatException on empty or non-numeric text, and nothing in this
            // method catches it.
            Proj4 -> {
                val eastingEdit = eastingEdit
                val eastingStr = eastingEdit.text.toString().trim()
                val northingEdit = northingEdit
                val northingStr = northingEdit.text.toString().trim()
                parsedPoint = projectToLatLon(
                    cooFormatType,
                    java.lang.Double.parseDouble(eastingStr),
                    java.lang.Double.parseDouble(northingStr)
                )
            }
            // For a plugin format the plugin has already produced the coordinate, so the caller's
            // point is passed through.
            Plugin -> parsedPoint = point
            MGRS -> {
                val mgrsEdit = mgrsEdit
                // The MGRS text is not trimmed here; getLatLonAndParse returns null if the
                // converter rejects it.
                val mgrsStr = mgrsEdit.text.toString()
                parsedPoint = getLatLonAndParse(mgrsStr)
                parsedPoint?.sourceName = cooFormatType.label
            }
            UTM -> {
                val utmEastingEdit = eastingEdit
                val utmEastingStr = utmEastingEdit.text.toString().trim()
                val utmNorthingEdit = northingEdit
                val utmNorthingStr = utmNorthingEdit.text.toString().trim()

                val utmZoneEdit = utmZoneEdit
                // The zone string keeps its whitespace because latLonPattern itself allows spaces
                // around the zone number and the band.
                val utmZoneStr = utmZoneEdit.text.toString()
                parsedPoint = parseUtmOrMgrs(utmZoneStr, utmEastingStr, utmNorthingStr)
                parsedPoint?.sourceName = cooFormatType.label
            }
            else -> {
                // Any other format is handled like Proj4, with the option's position selecting the
                // projection.
                val eastingEdit = eastingEdit
                val eastingStr = eastingEdit.text.toString().trim()

                val northingEdit = northingEdit
                val northingStr = northingEdit.text.toString().trim()

                parsedPoint = projectToLatLon(
                    cooFormatType,
                    java.lang.Double.parseDouble(eastingStr),
                    java.lang.Double.parseDouble(northingStr)
                )
            }
        }
        return parsedPoint
    }

    /**
     * Renders the preview tile for the point through mapHelper; returns null when there is no
     * renderer or rendering throws IOException, in which case previewImage is also cleared.
     */
    private fun loadMinimapBitmap(point: LatLonPoint): Bitmap? {
        var bmp: Bitmap? = null

        try {
            bmp = mapHelper?.renderTile(point.latitude, point.longitude)
        } catch (e: IOException) {
            Logger.logException(e)
            previewImage = null
        }

        return bmp
    }

    /** The flipper holding the inflated views for entering the coordinates. */
    private lateinit var inputFlipper: ViewFlipper

    /** Possible coordinate formats/types. */
    private val coordTypes = ArrayList<CoordinateOption>()

    /** Possible coordinate formats to use as a source-coordinate for Proj4 conversion. */
    private val projTypes = ArrayList<CoordinateOption>()

    /** The currently selected format. */
    private var currentType: CoordinateOption? = null

    /** The currently selected format/type of the source (or reference). */
    private var refType: CoordinateOption? = null

    /**
     * Selects the input format; its items are the CoordinateOption entries of coordTypes, and a
     * selection calls setCurrentType.
     */
    private lateinit var coordFormatSpinner: Spinner
    /**
     * Selects the reference system from projTypes; it is hidden when no geographic system was
     * found or the current format is not editable.
     */
    private lateinit var refSpinner: Spinner

    /**
     * The decimal latitude/longitude fields also serve editable Proj4 formats, which
     * updateInputForType shows on flipper child 0.
     */
    private lateinit var latEdit: EditText
    private lateinit var lonEdit: EditText
    /**
     * Easting and northing are shared by UTM, Proj4 and the fallback formats on flipper child 1.
     */
    private lateinit var northingEdit: EditText
    private lateinit var eastingEdit: EditText
    private lateinit var mgrsEdit: EditText
    private lateinit var utmZoneEdit: EditText

    /**
     * The degree/minute/second fields serve both DM and DMS; the seconds fields are hidden for DM.
     */
    private lateinit var latDegEdit: EditText
    private lateinit var latMinEdit: EditText
    private lateinit var latSecEdit: EditText
    private lateinit var lonDegEdit: EditText
    private lateinit var lonMinEdit: EditText
    private lateinit var lonSecEdit: EditText

    private lateinit var labelLatSecText: TextView
    private lateinit var labelLonSecText: TextView

    /**
     * Checked means south for latitude and west for longitude: parseDmsLatLon negates the value
     * when checked, and setCoordinateFields checks the toggle for negative values.
     */
    private lateinit var latNsToggle: ToggleButton
    private lateinit var lonEwToggle: ToggleButton
    /**
     * Six fixed decimals with US symbols, so the decimal separator is always a dot whatever the
     * device locale, e.g. 7.5 is shown as "7.500000".
     */
    private val coordFormat = DecimalFormat("##0.000000", DecimalFormatSymbols(Locale.US))

    /** The button to click when the values should be parsed. */
    private lateinit var parseButton: FloatingActionButton

    /** The container view holding the results. */
    private lateinit var resultContainer: View

    /** The label to show the generated name. */
    private lateinit var nameText: TextView

    /** Shows the formatted coordinate. */
    private lateinit var coordinateText: TextView

    /** Shows the address. */
    private lateinit var addressText: TextView

    /** Shows the altitude. */
    private lateinit var altitudeText: TextView

    /** Shows the distance to the last known location. */
    private lateinit var distanceText: TextView

    /**
     * The point found by the last successful lookup, or taken from the intent or restored state;
     * its presence enables the save menu item and the save paths.
     */
    private var currentCoord: LatLonPoint? = null
    private lateinit var mapPreview: TileMapPreviewFragment
    /**
     * Renders the bitmap tile shown in previewImage; created in onCreate.
     */
    private var mapHelper: CrosshairRenderer? = null
    private var previewImage: ImageViewWRecycle? = null
    private lateinit var projRegistry: ProjectionManager
    /**
     * hasHeight and height are set only by fillAltitudeFrom and reset at the start of every
     * lookup, so a saved waypoint never takes the altitude of a previous coordinate.
     */
    private var hasHeight = false
    private var height = 0f
    /**
     * Both flags are constant true, so address and elevation requests depend on network
     * availability alone.
     */
    private val addressEnabled: Boolean = true
    private val elevationEnabled: Boolean = true
    /**
     * Links the spinner option created for a plugin to that plugin, so triggerLookup can hand the
     * geocode to it.
     */
    private val pluginTypeMap = HashMap<CoordinateOption, CoordinatePlugin>()
    /**
     * Stays true until onCreate finds a geographic scale level; while true no reference conversion
     * is applied and the reference spinner is hidden.
     */
    private var noProj = true
    /**
     * -1 means no folder; it is replaced by the intent's folderId extra and passed to the
     * repository on save.
     */
    private var folderId: Long = -1

    /**
     * Options looked up once in onCreate to pick the preferred format from the settings.
     */
    private lateinit var latLonType: CoordinateOption
    private lateinit var latLonDmsType: CoordinateOption
    private lateinit var utmType: CoordinateOption
    private lateinit var mgrsType: CoordinateOption

    /**
     * Non-null when the activity was opened with a wp.id extra; saving then moves this waypoint
     * instead of creating a new one.
     */
    private var waypoint: Waypoint? = null
    /**
     * Last known device location, read once in onCreate and used for the distance line.
     */
    private var lastLocation: Location? = null

    private val utmConverter by lazy { CoordConverter() }

    private val mgrsConverter by lazy { MgrsFormatter() }

    /** Splits a UTM zone input into zone number and latitude band. */
    private val latLonPattern by lazy {
        Pattern.compile("\\s*(\\d{1,2})\\s*([C-HJ-Xc-hj-x])\\s*")
    }

    /**
     * Scratch buffers reused by the transform and parsing calls; each call overwrites them, so
     * their values are read right after the call that fills them.
     */
    private val tmpProjCoords = DoubleArray(2)
    private val tmpLatLon = DoubleArray(2)

    /**
     * Hides the soft keyboard using the flipper's window token.
     */
    private fun hideKeyboard() {
        (getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager).hideSoftInputFromWindow(
            inputFlipper.windowToken,
            InputMethodManager.HIDE_NOT_ALWAYS
        )
    }

    private fun hideResultContainer() {
        UndoHintHelper.hide(resultContainer)
    }

    private fun showResultContainer() {
        UndoHintHelper.show(resultContainer)
    }

    /**
     * Set the coordinate field to the given coordinate.
     *
     * @param lat Latitude
     * @param lon Longitude.
     */
    private fun setCoordinateFields(lat: Double, lon: Double) {
        // Without a current format nothing is written. Each branch is the inverse of the parsing
        // for its format, so switching formats can redisplay currentCoord.
        val format = this.currentType?.type ?: return
        when (format) {
            CoordinateOption.CoordinateFormat.LatLon -> {
                val ref = refType
                // Without a projection, or with no reference chosen, the fields get plain latitude
                // and longitude.
                if (this.noProj) {
                    latEdit.setText(coordFormat.format(lat))
                    lonEdit.setText(coordFormat.format(lon))
                } else if (ref == null) {
                    latEdit.setText(coordFormat.format(lat))
                    lonEdit.setText(coordFormat.format(lon))
                } else {
                    // The direction flag is false here, opposite to parsing, so the fields show
                    // the point in the reference system; index 0 goes to the longitude field and
                    // index 1 to latitude.
                    projRegistry.transform(ref.position, lon, lat, tmpProjCoords, false, false)
                    latEdit.setText(coordFormat.format(tmpProjCoords[1]))
                    lonEdit.setText(coordFormat.format(tmpProjCoords[0]))
                }
            }
            CoordinateOption.CoordinateFormat.LatLonDegMin, CoordinateOption.CoordinateFormat.LatLonDegMinSec -> {
                var newLat = lat
                var newLon = lon
                val ref = refType
                if (!noProj && ref != null) {
                    projRegistry.transform(ref.position, lon, lat, tmpProjCoords, false, false)
                    newLon = tmpProjCoords[0]
                    newLat = tmpProjCoords[1]
                }

                // The Coordinate format passed to formatMinutes follows the current option: DEGMIN
                // for the degree-minute view, DEGMINSEC otherwise.
                val cType = if (currentType!!.type == CoordinateOption.CoordinateFormat.LatLonDegMin) Coordinate.CoordinateFormat.DEGMIN else Coordinate.CoordinateFormat.DEGMINSEC
                // coordConverter is one Coordinate in the companion object, shared by every
                // instance of this activity and refilled for latitude and then longitude.
                val conv = coordConverter

                conv.setDecimalDegrees(newLat)
                val latDeg = conv.degrees
                // The sign lives only in the toggle: a negative value checks it and the degree
                // field gets the absolute value.
                latNsToggle.isChecked = if (conv.decimalDegrees >= 0) false else true
                latDegEdit.setText(abs(latDeg).toString())
                latMinEdit.setText(conv.formatMinutes(cType))
                latSecEdit.setText(conv.formatSeconds())

                conv.setDecimalDegrees(newLon)
                val lonDeg = conv.degrees
                lonEwToggle.isChecked = if (conv.decimalDegrees >= 0) false else true
                lonDegEdit.setText(abs(lonDeg).toString())
                lonMinEdit.setText(conv.formatMinutes(cType))
                lonSecEdit.setText(conv.formatSeconds())

            }
            CoordinateOption.CoordinateFormat.MGRS -> {
                // A fresh formatter with a space separator produces the field text.
                val m = MgrsFormatter()
                m.separator = " "
                mgrsEdit.setText(m.formatPoint(lat, lon))
            }
            CoordinateOption.CoordinateFormat.UTM -> {
                val u = CoordConverter()
                val t = CoordTuple()
                // toUtm fills the tuple; easting and northing are floored to whole numbers, e.g.
                // 500000.9 becomes "500000".
                u.toUtm(lat, lon, t)
                utmZoneEdit.setText(t.zoneString())
                eastingEdit.setText(floor(t.easting()).toInt().toString())
                northingEdit.setText(floor(t.northing()).toInt().toString())
            }
            CoordinateOption.CoordinateFormat.Proj4 -> {
                // Projected values are shown with two decimals and a dot separator.
                this.projRegistry.transform(currentType!!.position, lon, lat, tmpProjCoords, false, false)
                val format = DecimalFormat("##0.00", DecimalFormatSymbols(Locale.US))
                eastingEdit.setText(format.format(tmpProjCoords[0]))
                northingEdit.setText(format.format(tmpProjCoords[1]))
            }
            else -> {}
        }
    }

    /**
     * Accepts a point only when latitude is within -85..85 and longitude within -180..180, bounds
     * included; null is invalid, and latitude 86 fails as well.
     */
    private fun isCoordValid(c: LatLonPoint?): Boolean {
        return !(c == null || 85.0 < c.latitude || -85.0 > c.latitude || 180.0 < c.longitude || -180.0 > c.longitude)
    }

    /**
     * Touch handler for the N/S and E/W toggles: flipping a hemisphere changes the coordinate, so
     * the parse button returns to parse mode. Returning false lets the toggle still process the
     * touch.
     */
    private fun onParseButtonTouch(v: View, event: MotionEvent?): Boolean {
        if (parseButton.isSelected)
            parseButton.isSelected = false

        return false
    }

    /**
     * Called when the parse button is clicked. Checks the values and fires the lookup, or saves
     * the coordinate once one was found.
     */
    private fun onParseButtonClick(v: View) {
        // Selected means the last lookup succeeded and nothing changed since; unselected means the
        // input must be validated and looked up first.
        if (!parseButton.isSelected) {
            submitInput()
        } else {
            // In edit mode the existing waypoint is moved and the screen closes; otherwise the
            // name dialog opens unless the rating prompt takes over.
            if (waypoint != null) {
                updateWaypoint()
                finishWithTransition()
            } else {
                if (AppHelper.promptRatingIfNeeded(this)) {
                    return
                }
                showSaveDialog(currentCoord)
            }
        }
    }

    /**
     * Plugin formats let the plugin validate and geocode, and its callback then runs
     * lookupCoordinate with the result; every other format parses the input fields directly.
     */
    private fun triggerLookup() {
        if (currentType?.type == CoordinateOption.CoordinateFormat.Plugin) {
            // If no plugin is registered for the option, nothing happens.
            val plugin = pluginTypeMap[currentType!!]
            plugin?.validateAndGeocode(createPluginCallback(plugin))
        } else {
            lookupCoordinate(null)
        }
    }

    /**
     * Trigger the lookup process.
     */
    private fun lookupCoordinate(overrideCoord: LatLonPoint?) {
        // Network availability is sampled once here, before parsing, and decides whether address
        // and elevation are requested after a successful parse.
        val currentNetworkOn = NetworkUtils.isNetworkAvailable(this)
        val typ = currentType ?: return

        // ScreenHelper.applyOrientation is called with true here and again in the finally block
        // after the result is handled.
        ScreenHelper.applyOrientation(this, true)

        // The button stays disabled while parsing runs, and address, altitude and hasHeight are
        // cleared so nothing from a previous coordinate is shown or saved.
        parseButton.isEnabled = false
        addressText.visibility = View.GONE
        altitudeText.visibility = View.GONE
        hasHeight = false

        // Old errors on the MGRS or UTM zone field are removed; only these two fields get an error
        // message after a failed lookup.
        when (typ.type) {
            CoordinateOption.CoordinateFormat.MGRS -> mgrsEdit.error = null
            CoordinateOption.CoordinateFormat.UTM -> utmZoneEdit.error = null
            else -> {}
        }

        // The coroutine starts on the main thread, runs parsing on Dispatchers.Default and tile
        // rendering on Dispatchers.IO, and updates the views back on the main thread.
        CoroutineScope(Dispatchers.Main).launch {
            // a coordinate delivered by a plugin is taken as is, otherwise the input fields are parsed
            val foundCoord = withContext(Dispatchers.Default) {
                overrideCoord ?: when (typ.type) {
                    CoordinateOption.CoordinateFormat.LatLon -> {
                        val ref = refType
                        // With a reference system the longitude field is x and the latitude field
                        // is y; unparsable text counts as 0.0, so this branch always yields a
                        // point, which isCoordValid then checks.
                        if (!noProj && ref != null) {
                            projectToLatLon(ref, toDoubleSafe(lonEdit.text.toString()), toDoubleSafe(latEdit.text.toString()))
                        } else {
                            parseDecimalLatLon(lonEdit.text.toString(), latEdit.text.toString())?.also { it.sourceName = typ.label }
                        }
                    }
                    // In minute mode the seconds strings are empty, so the hidden seconds fields
                    // do not affect the result.
                    CoordinateOption.CoordinateFormat.LatLonDegMin, CoordinateOption.CoordinateFormat.LatLonDegMinSec ->
                        parseDmsLatLon(
                            lonDegEdit.text.toString(), lonMinEdit.text.toString(), if (typ.type == LatLonDegMin) "" else lonSecEdit.text.toString(),
                            latDegEdit.text.toString(), latMinEdit.text.toString(), if (typ.type == LatLonDegMin) "" else latSecEdit.text.toString()
                        )?.also { it.sourceName = typ.label }
                    CoordinateOption.CoordinateFormat.MGRS -> getLatLonAndParse(mgrsEdit.text.toString())?.also { it.sourceName = typ.label }
                    CoordinateOption.CoordinateFormat.UTM ->
                        parseUtmOrMgrs(utmZoneEdit.text.toString(), eastingEdit.text.toString(), northingEdit.text.toString())?.also { it.sourceName = typ.label }
                    CoordinateOption.CoordinateFormat.Proj4 ->
                        projectToLatLon(typ, toDoubleSafe(eastingEdit.text.toString()), toDoubleSafe(northingEdit.text.toString()))
                    else -> null
                }
            }
            try {
                parseButton.isEnabled = true

                // A null point means the text could not be parsed; a non-null point failing
                // isCoordValid parsed but lies out of bounds, e.g. a UTM input converting to
                // latitude 86 gives value_out_of_range instead of the generic error.
                if (foundCoord == null || !isCoordValid(foundCoord)) {
                    hideResultContainer()
                    val msgResId: Int = if (foundCoord != null) R.string.value_out_of_range else R.string.error

                    when (typ.type) {
                        CoordinateOption.CoordinateFormat.MGRS -> {
                            mgrsEdit.error = getString(msgResId)
                        }
                        CoordinateOption.CoordinateFormat.UTM -> {
                            utmZoneEdit.error = getString(msgResId)
                        }
                        else -> {}
                    }
                    // Leaving the button unselected keeps the next click in parse mode.
                    parseButton.isSelected = false
                } else {
                    // currentCoord is set only for valid points; saving, the menu and the saved
                    // state all read it.
                    this@AddWaypointFromCoordinatesActivity.currentCoord = foundCoord

                    // Selecting the button switches the next click from parsing to saving.
                    parseButton.isSelected = true

                    // A missing renderer or a null bitmap leaves the preview image as it was.
                    val bmp = withContext(Dispatchers.IO) {
                        mapHelper?.renderTile(foundCoord.latitude, foundCoord.longitude)
                    }

                    if (bmp != null) {
                        previewImage?.setImageBitmap(bmp)
                    }

                    mapPreview.setLocation(foundCoord.latitude, foundCoord.longitude)
                    // Drawing of the map preview is turned on only now; onCreate configured it
                    // with drawing off.
                    mapPreview.getMapView().setDoDraw(true)
                    hideKeyboard()
                    showResultContainer()

                    parseButton.isEnabled = true

                    if (foundCoord.sourceName != null) {
                        nameText.text = foundCoord.sourceName
                    }

                    // The coordinate line uses the currently chosen format and reference system;
                    // plugin formats fall back to the latitude/longitude formatter.
                    val coordFormatter = formatterFor(currentType, refType)
                    coordinateText.text = coordFormatter.formatCoordsWithType(this@AddWaypointFromCoordinatesActivity, foundCoord.latitude, foundCoord.longitude)

                    val location = lastLocation
                    // Distance is shown only when a last known location exists; describeDistance
                    // caches its text in the point.
                    if (location != null) {
                        distanceText.text = foundCoord.describeDistance(this@AddWaypointFromCoordinatesActivity, location)
                        distanceText.setVisibility(View.VISIBLE)
                    }

                    // Both requests run asynchronously and fill their views when their callbacks
                    // return; an elevation error is only logged.
                    if (currentNetworkOn) {
                        if (addressEnabled) {
                            GeocodeLauncher.reverseGeocodeWithNominatim(
                                this@AddWaypointFromCoordinatesActivity, foundCoord.latitude, foundCoord.longitude
                            ) { address ->
                                addressText.text = address
                                addressText.visibility = View.VISIBLE
                            }
                        }

                        if (elevationEnabled) {
                            GeoServiceClient.requestAtLocation(this@AddWaypointFromCoordinatesActivity,
                                foundCoord.latitude, foundCoord.longitude,
                                { result -> fillAltitudeFrom(result) },
                                { _, error -> Logger.log(error) }
                            )
                        }
                    }

                    // The keyboard is hidden once more through the button's window token when the
                    // input method is active.
                    val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                    if (imm.isActive) {
                        imm.hideSoftInputFromWindow(parseButton.windowToken, 0)
                    }
                }
            } finally {
                ScreenHelper.applyOrientation(this@AddWaypointFromCoordinatesActivity, true)
            }
            // Refreshing the options menu lets onPrepareOptionsMenu re-evaluate the save item,
            // which depends on currentCoord.
            this@AddWaypointFromCoordinatesActivity.invalidateOptionsMenu()
        }
    }

    /**
     * Expects an object with a result array whose first element holds a numeric height; a missing
     * array, an empty array or a non-numeric height raises JSONException, which is logged and
     * leaves hasHeight false.
     */
    private fun fillAltitudeFrom(obj: JSONObject) {
        try {
            val jResults = obj.getJSONArray("result")
            val result = jResults.getJSONObject(0)
            if (result != null && result.has("height")) {
                height = result.getDouble("height").toFloat()
                hasHeight = true

                val sb = StringBuilder(getString(R.string.altitude))
                    .append(": ")
                // The altitude text is the altitude label, a colon and the value formatted by
                // DistanceUnits.
                val u = DistanceUnits.altitude(height, null)
                altitudeText.setText(sb.append(u.format(applicationContext)).toString())

                altitudeText.setVisibility(View.VISIBLE)
            }
        } catch (e: JSONException) {
            Logger.log(e)
        }
    }

    /**
     * Try to parse the input string as a MGRS-coordinate
     */
    private fun getLatLonAndParse(inputStr: String): LatLonPoint? {
        // The converter writes latitude to index 0 and longitude to index 1 of tmpLatLon; any
        // exception is logged and mapped to null.
        return try {
            mgrsConverter.parseToLatLon(inputStr, tmpLatLon)
            LatLonPoint(tmpLatLon[0], tmpLatLon[1])
        } catch (e: Exception) {
            Logger.log(e)
            null
        }
    }

    /**
     * Parse to a double.
     */
    private fun toDoubleSafe(input: String): Double {
        // A comma is taken as decimal separator, so " 12,5 " parses as 12.5. Empty or non-numeric
        // text yields 0.0 instead of an error, so callers cannot tell a blank field from zero.
        return try {
            val trimmed = input.trim()
            java.lang.Double.parseDouble(if (trimmed.indexOf(',') != -1) trimmed.replace(',', '.') else trimmed)
        } catch (e: NumberFormatException) {
            0.0
        }
    }

    /**
     * Parse to an integer.
     */
    private fun toIntSafe(input: String): Int {
        // Surrounding whitespace is trimmed; blank, fractional or non-numeric text yields 0, e.g.
        // "12.5" gives 0.
        return try {
            Integer.parseInt(input.trim())
        } catch (e: NumberFormatException) {
            0
        }
    }

    /**
     * Parse decimal lat/lon values.
     */
    private fun parseDecimalLatLon(lonStr: String, latStr: String): LatLonPoint? {
        // Each value is first parsed as decimal degrees and, when that throws
        // NumberFormatException, as a degree-minute-second string; if both fail the method returns
        // null. Latitude is checked before longitude is read, so an invalid latitude returns null
        // without parsing longitude.
        val lat: Double = try {
            Coordinate.parseDecimal(latStr).decimalDegrees
        } catch (nfe: NumberFormatException) {
            try {
                Coordinate.parseDms(latStr).decimalDegrees
            } catch (e: NumberFormatException) {
                return null
            }
        }
        // Latitude outside -85..85 returns null, e.g. 89.0.
        if (!isLatValid(lat)) return null

        val lon: Double = try {
            Coordinate.parseDecimal(lonStr).decimalDegrees
        } catch (nfe: NumberFormatException) {
            try {
                Coordinate.parseDms(lonStr).decimalDegrees
            } catch (e: NumberFormatException) {
                return null
            }
        }
        if (!isLonValid(lon)) return null

        return LatLonPoint(lat, lon)
    }

    /**
     * Parse a lat/lon comprised of DMS fields.
     */
    private fun parseDmsLatLon(lonDegStr: String, lonMinStr: String, lonSecStr: String, latDegStr: String, latMinStr: String, latSecStr: String): LatLonPoint? {
        val decDegLat: Double

        val degLatVal: Int = toIntSafe(latDegStr)
        val minLatVal: Double = toDoubleSafe(latMinStr)
        val secLatVal: Double = toDoubleSafe(latSecStr)
        val fieldLat = Coordinate(degLatVal, minLatVal, secLatVal).decimalDegrees

        // A checked N/S toggle makes the latitude negative, and the range check runs after the
        // sign is applied.
        decDegLat = if (latNsToggle.isChecked) -fieldLat else fieldLat
        if (!isLatValid(decDegLat)) return null

        val decDegLon: Double

        val degLonVal: Int = toIntSafe(lonDegStr)
        val minLonVal: Double = toDoubleSafe(lonMinStr)
        val secLonVal: Double = toDoubleSafe(lonSecStr)
        val fieldLon = Coordinate(degLonVal, minLonVal, secLonVal).decimalDegrees

        decDegLon = if (lonEwToggle.isChecked) -fieldLon else fieldLon
        // Longitude is accepted only within -180..180 after applying the E/W toggle.
        return if (!isLonValid(decDegLon)) null else LatLonPoint(decDegLat, decDegLon)

    }

    /**
     * Latitude/longitude value that also carries a source name and a label and can be stored in a
     * Bundle through Parcelable.
     */
    private class LatLonPoint(val latitude: Double, val longitude: Double) : Parcelable {

        /**
         * Points built without an explicit source keep this default; lookupCoordinate copies a
         * non-null sourceName into the name view.
         */
        var sourceName: String? = "Default_GPS"
        var label: String? = null

        /**
         * Holds the distance text after the first describeDistance call; it is not parcelled, so a
         * restored point computes it again.
         */
        private var cachedDistance: String? = null

        /**
         * Computes the distance from loc to this point once and returns the cached text
         * afterwards, even when called with another location.
         */
        fun describeDistance(ctx: Context, loc: Location): String {
            if (cachedDistance == null) {
                // A Location with an empty provider name serves only as the target of distanceTo.
                val tmpLoc = Location("")
                tmpLoc.latitude = this.latitude
                tmpLoc.longitude = this.longitude
                val distStr = DistanceUnits.distance(loc.distanceTo(tmpLoc), null).format(ctx)
                cachedDistance = StringUtil.concat(ctx, R.string.distance, ": ", distStr)
            }
            return cachedDistance!!
        }

        /**
         * Fields are read in exactly the order writeToParcel writes them: latitude, longitude,
         * sourceName, label; changing one side needs the same change on the other.
         */
        private constructor(parcel: Parcel) : this(parcel.readDouble(), parcel.readDouble()) {
            sourceName = parcel.readString()
            label = parcel.readString()
        }

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeDouble(latitude)
            parcel.writeDouble(longitude)
            parcel.writeString(sourceName)
            parcel.writeString(label)
        }

        override fun describeContents(): Int {
            return 0
        }

        companion object {
            @JvmField
            val CREATOR = object : Parcelable.Creator<LatLonPoint> {
                override fun createFromParcel(parcel: Parcel): LatLonPoint {
                    return LatLonPoint(parcel)
                }

                override fun newArray(size: Int): Array<LatLonPoint?> {
                    return arrayOfNulls(size)
                }
            }
        }
    }

    /**
     * Projection source coordinate to LatLonPoint
     */
    private fun projectToLatLon(srcTyp: CoordinateOption, x: Double, y: Double): LatLonPoint {
        // The transform writes x (longitude) to index 0 and y (latitude) to index 1 of
        // tmpProjCoords, hence the swapped indexes; the returned point is never null, whatever x
        // and y are.
        this.projRegistry.transform(srcTyp.position, x, y, tmpProjCoords, true, false)
        val p = LatLonPoint(tmpProjCoords[1], tmpProjCoords[0])
        // The source name is the registry's label for the projection, not the option's label.
        p.sourceName = this.projRegistry.getLabel(this, srcTyp.position)
        return p
    }

    private fun parseUtmOrMgrs(zone: String, easting: String, northing: String): LatLonPoint? {
        var p: LatLonPoint? = null

        // Without a zone number and band the input is not parsed at all and null is returned.
        val utmZone = parseUtmZone(zone)
        if (utmZone != null) {
            try {
                // The parts are joined with spaces, e.g. zone "32U", easting "500000" and northing
                // "5400000" give "32 U 500000 5400000"; the converter writes latitude to index 0
                // and longitude to index 1.
                val inputStr = utmZone[0] + " " + utmZone[1] + " " + easting + " " + northing
                val resultCoords = DoubleArray(2)
                utmConverter.parse(inputStr, resultCoords)

                p = LatLonPoint(resultCoords[0], resultCoords[1])
            } catch (e: Exception) {
                // Any parsing exception is logged and the method returns null.
                Logger.log(e)
            }
        }

        return p
    }

    private fun parseUtmZone(zone: String): Array<String>? {
        // matches() requires the whole string to fit, with optional spaces: "32u", " 32 U " and
        // "7C" match, while "32I", "32A" or "123U" do not.
        val m = latLonPattern.matcher(zone)
        // The pattern has two groups, so a match returns the zone number and the band letter as
        // written, without case change.
        if (m.matches() && m.groupCount() >= 2) {
            return arrayOf(m.group(1), m.group(2))
        }
        return null
    }

    /**
     * Fill the input fields with the given coordinate; shows an error dialog if that fails.
     */
    private fun applyCoordinate(lat: Double, lon: Double) : Boolean {
        // If setCoordinateFields throws IllegalArgumentException from a converter, it is shown in
        // an error dialog and false is returned instead of the exception reaching the caller.
        try {
            setCoordinateFields(lat, lon)
            return true
        } catch (e: IllegalArgumentException) {

            val f = AlertDialogFragment()
            val extras = Bundle()
            val titleText = getString(R.string.error)
            extras.putString("title", titleText)
            val msg = ErrorMessages.format(e)
            extras.putString("msg", msg)
            // Only the positive button is shown on this error dialog.
            extras.putBoolean("bt.neg.visible", false)
            f.arguments = extras

            DialogHelper.show(this, f)
            return false
        }
    }

    /**
     * Errors go to an enclosing TextInputLayout when the field sits directly in one, otherwise to
     * the EditText itself.
     */
    private fun setEditError(et: EditText, errorStr: String?) {
        val parent = et.parent
        if (parent != null && parent is TextInputLayout) {
            parent.error = errorStr
        } else {
            et.error = errorStr
        }
    }

    private fun setLatLonSecondsVisible(visible: Boolean) {
        // The seconds fields are hidden through their parent views together with their labels, so
        // the DM layout shows no empty seconds row.
        val secVis = if (visible) View.VISIBLE else View.GONE
        (latSecEdit.parent as ViewGroup).visibility = secVis
        (lonSecEdit.parent as ViewGroup).visibility = secVis
        labelLatSecText.visibility = secVis
        labelLonSecText.visibility = secVis
    }

    /**
     * Suggested name and description for the given coordinate.
     */
    private fun formatLabels(c: LatLonPoint): Pair<String, String> {
        // A non-blank label, for example from a plugin or reverse geocoding, is split into name
        // and description by LabelUtils; null results become empty strings.
        val label = c.label
        return if (label != null && !label.isBlank()) {
            Pair(LabelUtils.extractName(label) ?: "", LabelUtils.extractDescription(label, 32) ?: "")
        } else {
            // Without a label the repository creates a fallback name, and the description is the
            // coordinate formatted in the current format and reference system.
            val name = WaypointRepository.getInstance(this).createFallbackName("")
            val formatter = formatterFor(currentType, refType)
            Pair(name, formatter.formatCoordsWithType(this, c.latitude, c.longitude))
        }
    }

    /**
     * Show dialog for name/description.
     */
    private fun showSaveDialog(c: LatLonPoint?) {
        // The point must be non-null here, otherwise the !! throws.
        val labels = formatLabels(c!!)

        val f = EnterMultiTextDialog()
        val extras = Bundle()
        val name = getString(R.string.save_waypoint)
        extras.putString("title", name)
        // Action 124 tags this dialog; onTextsEntered receives the two entered texts as name and
        // description.
        extras.putInt("action", 124)
        val okBtnTxt = getString(R.string.ok)
        extras.putString("bt.pos.txt", okBtnTxt)
        val txtHints = arrayOf(getString(R.string.name), getString(R.string.description))
        extras.putStringArray("text.hints", txtHints)
        extras.putStringArray("text.sugs", arrayOf(labels.first, labels.second))
        // The name field gets one line and the description two; the suggestions come from
        // formatLabels.
        extras.putIntArray("lines", intArrayOf(1, 2))
        f.arguments = extras

        DialogHelper.show(this, f)
    }

    /**
     * Switching format redraws the inputs and, when a point was already found, writes it into the
     * new format's fields.
     */
    private fun setCurrentType(typ: CoordinateOption) {
        currentType = typ
        updateInputForType()

        currentCoord?.apply {
            applyCoordinate(latitude, longitude)
        }
    }

    private fun updateInputForType() {
        // Assumes currentType is set. Flipper children are 0 for decimal lat/lon, 1 for
        // easting/northing, 2 for MGRS, 3 for degree/minute(/second), 4 for the generic view, and
        // a plugin's own index stored in its option's selection.
        val type = currentType!!
        when (type.type) {
            CoordinateOption.CoordinateFormat.LatLon -> {
                inputFlipper.setDisplayedChild(0)
                latEdit.requestFocus()
            }
            CoordinateOption.CoordinateFormat.LatLonDegMin -> {
                // DM and DMS share child 3; the check avoids setting the same child again when
                // switching between them, so only the seconds visibility changes.
                if (inputFlipper.displayedChild != 3) inputFlipper.setDisplayedChild(3)
                setLatLonSecondsVisible(false)
            }
            CoordinateOption.CoordinateFormat.LatLonDegMinSec -> {
                if (inputFlipper.displayedChild != 3) inputFlipper.setDisplayedChild(3)
                setLatLonSecondsVisible(true)
            }
            CoordinateOption.CoordinateFormat.MGRS -> {
                inputFlipper.setDisplayedChild(2)
                mgrsEdit.requestFocus()
            }
            CoordinateOption.CoordinateFormat.UTM -> {
                inputFlipper.setDisplayedChild(1)
                utmZoneEdit.requestFocus()
            }
            CoordinateOption.CoordinateFormat.Proj4 -> {
                // A Proj4 option that is not editable, or any Proj4 option while no geographic
                // system exists, uses easting/northing; an editable one with projections reuses
                // the lat/lon fields.
                if (noProj || !type.editable) {
                    inputFlipper.setDisplayedChild(1)
                    eastingEdit.requestFocus()
                } else {
                    inputFlipper.setDisplayedChild(0)
                    latEdit.requestFocus()
                }
            }
            CoordinateOption.CoordinateFormat.Generic -> inputFlipper.setDisplayedChild(4)
            CoordinateOption.CoordinateFormat.Plugin -> inputFlipper.setDisplayedChild(type.selection)
            else -> if (noProj || !type.editable) {
                inputFlipper.setDisplayedChild(1)
                eastingEdit.requestFocus()
            } else {
                inputFlipper.setDisplayedChild(0)
                latEdit.requestFocus()
            }
        }

        // The reference spinner matters only when geographic systems exist; it is shown for
        // editable formats and re-synced to refType, so the chosen reference stays selected after
        // a format change.
        if (!noProj) {
            if (!type.editable || projTypes.size <= 0) {
                refSpinner.visibility = View.GONE
            } else {
                refSpinner.visibility = View.VISIBLE
                val ref = refType
                if (ref != null) {
                    val selIdx = projTypes.indexOf(ref)
                    if (selIdx != -1) {
                        refSpinner.setSelection(selIdx)
                    }
                }
            }
        }
    }

    /**
     * Changing the reference re-runs the input setup and rewrites currentCoord in the new
     * reference system.
     */
    private fun setRefType(typ: CoordinateOption) {
        refType = typ
        updateInputForType()
        currentCoord?.apply {
            applyCoordinate(latitude, longitude)
        }
    }

    /**
     * Does nothing outside edit mode or before a coordinate was found; otherwise the waypoint's
     * location is replaced and saved through the repository.
     */
    private fun updateWaypoint() {
        if (waypoint == null)
            return

        val currentCoord = currentCoord ?: return

        val repository = WaypointRepository.getInstance(this)
        waypoint?.apply {
            setLocation(currentCoord.latitude, currentCoord.longitude)
            repository.updateWaypointWithSave(this)
        }
    }

    private fun checkEditValue(et: EditText, min: Double = -Double.MAX_VALUE, max: Double = Double.MAX_VALUE): Boolean {
        var ok = false
        val value = et.text.toString()
        try {
            ok = checkInRange(et, value.toDouble(), min, max)
        } catch (e: NumberFormatException) {
            et.error = getString(if (value.isEmpty()) R.string.value_required else R.string.invalid_value)
        }

        return ok
    }

    /**
     * Bounds are inclusive: 85.0 passes and 85.1 fails.
     */
    private fun isLatValid(lat: Double): Boolean {
        return !(lat > 85.0) && !(lat < -85.0)
    }

    private fun isLonValid(lon: Double): Boolean {
        return !(lon > 180.0) && !(lon < -180.0)
    }

    /**
     * Writes an out-of-range error through setEditError when value is below min or above max, e.g.
     * 90 against max 85; on success any previous error is cleared.
     */
    private fun checkInRange(et: EditText, value: Double, min: Double, max: Double): Boolean {
        try {
            if (value < min) {
                setEditError(et, getString(R.string.value_out_of_range))
                return false
            }

            if (value > max) {
                setEditError(et, getString(R.string.value_out_of_range))
                return false
            }
        } catch (e: NumberFormatException) {
            setEditError(et, getString(R.string.invalid_value))
            return false
        }

        setEditError(et, null)
        return true
    }

    /**
     * Perform a check over the input values.
     */
    private fun validateInputs(): Boolean {
        // Checks only what the chosen format needs before a lookup and puts an error on the
        // offending field; currentType must be set.
        val type = currentType!!
        when (type.type) {
            CoordinateOption.CoordinateFormat.LatLon -> {
                // Range checks run before parsing; if parseDecimalLatLon still returns null, the
                // error is put on the latitude field.
                if (!checkEditValue(latEdit, -85.0, 85.0) || !checkEditValue(lonEdit, -180.0, 180.0)) {
                    return false
                }
                val coord = parseDecimalLatLon(lonEdit.text.toString(), latEdit.text.toString())
                if (coord == null) {
                    latEdit.error = getString(R.string.invalid_value)
                    return false
                }

                return true
            }
            CoordinateOption.CoordinateFormat.LatLonDegMin, CoordinateOption.CoordinateFormat.LatLonDegMinSec -> {
                val lonDegVal = lonDegEdit.text.toString()
                try {
                    // Degrees must be a whole number here, so "12.5" fails with the formatted
                    // exception message.
                    val lon = Integer.parseInt(lonDegVal)
                    if (!checkInRange(lonDegEdit, lon.toDouble(), -180.0, 180.0)) {
                        return false
                    }
                    // A negative degree entry is normalised: the toggle is checked and the field
                    // shows the absolute value, so "-12" becomes "12" with the E/W toggle set to
                    // west; the setText also resets the parse button through afterTextChanged.
                    if (lon < 0) {
                        lonEwToggle.isChecked = true
                        lonDegEdit.setText((-lon).toString())
                    }
                } catch (e: NumberFormatException) {
                    lonDegEdit.error = ErrorMessages.format(e)
                    return false
                }

                val latDegVal = latDegEdit.text.toString()
                try {
                    val lat = Integer.parseInt(latDegVal)

                    if (!checkInRange(latDegEdit, lat.toDouble(), -85.0, 85.0)) {
                        return false
                    }

                    if (lat < 0) {
                        latNsToggle.isChecked = true
                        latDegEdit.setText((-lat).toString())
                    }
                } catch (e: NumberFormatException) {
                    latDegEdit.error = ErrorMessages.format(e)
                    return false
                }
                // Minutes and seconds are not checked here; blank or invalid ones become 0 when
                // parsed.
                return true
            }
            CoordinateOption.CoordinateFormat.MGRS -> {
                // MGRS validity comes from the converter, which also supplies the error text.
                val valid = mgrsConverter.isValid(mgrsEdit.text.toString())
                mgrsEdit.error = if (!valid) mgrsConverter.describe(this) else null
                return valid
            }
            CoordinateOption.CoordinateFormat.UTM -> {
                // For UTM only the zone is checked; bad easting or northing shows up when
                // parseUtmOrMgrs fails during the lookup.
                val utmParts = parseUtmZone(utmZoneEdit.text.toString())
                if (utmParts == null) {
                    utmZoneEdit.error = getString(R.string.invalid_value)
                    return false
                }
                return true
            }
            CoordinateOption.CoordinateFormat.Proj4 -> return checkEditValue(northingEdit) && checkEditValue(eastingEdit)
            // Plugin input is validated by the plugin itself in triggerLookup.
            CoordinateOption.CoordinateFormat.Plugin -> return true
            else -> return checkEditValue(northingEdit) && checkEditValue(eastingEdit)
        }
    }

    /**
     * Uses the reference's EPSG string when a reference is set and converts to a string, otherwise
     * "epsg:4326". Proj4 formats use their own position instead of the reference, and any other
     * format falls back to latitude/longitude.
     */
    private fun formatterFor(type: CoordinateOption?, ref: CoordinateOption?): CoordFormat {
        val epsgStr = (if (ref != null) AppHelper.epsgCodeToString(ref.position) else null) ?: "epsg:4326"
        return when (type!!.type) {
            CoordinateOption.CoordinateFormat.LatLon -> CoordFormatProvider.LatLonFormatter(this, epsgStr)
            CoordinateOption.CoordinateFormat.LatLonDegMin -> CoordFormatProvider.DegMinFormatter(this, epsgStr)
            CoordinateOption.CoordinateFormat.LatLonDegMinSec -> CoordFormatProvider.DegMinSecFormatter(this, epsgStr)
            CoordinateOption.CoordinateFormat.MGRS -> CoordFormatProvider.MgrsFormatter()
            CoordinateOption.CoordinateFormat.UTM -> CoordFormatProvider.UtmFormatter()
            CoordinateOption.CoordinateFormat.Proj4 -> CoordFormatProvider.DecimalFormatter(this, type.position)
            else -> CoordFormatProvider.LatLonFormatter(this, epsgStr)
        }
    }

    /**
     * Setup order matters: the format and reference lists must be complete before the spinner
     * adapters are built, the views must be found before updateInputForType, and the intent is
     * handled last because applyCoordinate needs currentType and the fields.
     */
    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.add_waypoint_from_coords)
        inputFlipper = findViewById(R.id.input_flipper)

        val typeUtils = CoordFormatUtils(this)
        // The four options used for the default-format preference must exist; the !! throws if
        // CoordFormatUtils returns none for a format.
        latLonType = typeUtils.getType(CoordinateOption.CoordinateFormat.LatLon)!!
        latLonDmsType = typeUtils.getType(CoordinateOption.CoordinateFormat.LatLonDegMinSec)!!
        utmType = typeUtils.getType(CoordinateOption.CoordinateFormat.UTM)!!
        mgrsType = typeUtils.getType(CoordinateOption.CoordinateFormat.MGRS)!!

        coordTypes.addAll(typeUtils.getTypes())

        val sl = ServiceLocator.getInstance(this)
        projRegistry = sl.getRenderer(this)

        val scales = sl.scaleLevels

        // Each scale level is either a geographic system, added to projTypes as a reference, or a
        // projected one, added to coordTypes as its own Proj4 input format. A 4326 entry is added
        // before the first geographic one, so it is always the first reference.
        if (scales != null) {
            for (scale in scales) {
                val crsName = typeUtils.getEpsgLabel(this, scale)

                if (projRegistry.isGeographic(scale)) {
                    if (projTypes.size == 0) { // add the WGS84 entry
                        projTypes.add(CoordinateOption(CoordinateOption.CoordinateFormat.Proj4, typeUtils.getEpsgLabel(this, 4326), true, 4326))
                    }
                    projTypes.add(CoordinateOption(CoordinateOption.CoordinateFormat.Proj4, crsName, true, scale))
                    // Finding any geographic system turns on reference handling for the whole
                    // screen.
                    noProj = false
                } else {
                    val typ = CoordinateOption(CoordinateOption.CoordinateFormat.Proj4, crsName, false, scale)
                    coordTypes.add(typ)
                }
            }
        }

        val tiles = sl.getTileCache(this)
        val matchPolicy = PluginQuery.MatchPolicy.MUST
        val params = MatchCriteria().setCoordinateMatch(matchPolicy).setNameMatch(matchPolicy)
        // Both coordinate and name matching are required of the plugin; licensing adds a display
        // location to the criteria.
        if (AppHelper.isLicensed(application)) params.setDisplayLocations(CoordinatePlugin.DisplayLocation.MarkerOverlay)

        val plugin = tiles.findPlugin(params)
        // A plugin that needs the network is offered only when the network is available at
        // creation time.
        if (plugin != null && (!plugin.needsNetwork() || NetworkUtils.isNetworkAvailable(this))) {
            val coordType = CoordinateOption(CoordinateOption.CoordinateFormat.Plugin, plugin.getLabel(this), false)
            coordTypes.add(coordType)
            val p = plugin as CoordinatePlugin
            pluginTypeMap[coordType] = p

            // The plugin's own view becomes an extra flipper child, and its index is stored in the
            // option's selection for updateInputForType.
            val view = p.createView(layoutInflater, inputFlipper, this, this)
            inputFlipper.addView(view)
            coordType.selection = inputFlipper.indexOfChild(view)
        }

        // Gives currentType a first value before the spinners are set up; the preferred type
        // replaces it further down.
        currentType = coordTypes[0]

        coordFormatSpinner = findViewById(R.id.spinner_coord_format)
        val coordFormatSpinnerAdapter = ArrayAdapter(this, android.R.layout.simple_spinner_item, coordTypes)
        coordFormatSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        coordFormatSpinner.adapter = coordFormatSpinnerAdapter
        coordFormatSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(arg0: AdapterView<*>, view: View?, position: Int, id: Long) {
                val type = coordFormatSpinner.getItemAtPosition(position) as CoordinateOption
                setCurrentType(type)
            }

            override fun onNothingSelected(arg0: AdapterView<*>) {}
        }

        refSpinner = findViewById(R.id.spinner_ref_system)
        // Without geographic systems the reference spinner is hidden and gets no adapter or
        // listener.
        if (noProj) {
            refSpinner.visibility = View.GONE
        } else {
            val refSpinnerAdapter = ArrayAdapter(this, android.R.layout.simple_spinner_item, projTypes)
            refSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
            refSpinner.adapter = refSpinnerAdapter
            refSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(arg0: AdapterView<*>, view: View?, position: Int, id: Long) {
                    val type = projTypes[position]
                    setRefType(type)
                }

                override fun onNothingSelected(arg0: AdapterView<*>) {}
            }
        }

        latEdit = findViewById(R.id.et_lat)
        // Every input field registers this activity as TextWatcher, so any edit returns the parse
        // button to parse mode; the last field of the lat/lon, easting/northing and MGRS layouts
        // also submits on the keyboard's done action.
        latEdit.addTextChangedListener(this)

        lonEdit = findViewById(R.id.et_lon)
        lonEdit.addTextChangedListener(this)
        lonEdit.setOnEditorActionListener(this)

        utmZoneEdit = findViewById(R.id.et_utm_zone)
        utmZoneEdit.addTextChangedListener(this)

        northingEdit = findViewById(R.id.et_northing)
        northingEdit.addTextChangedListener(this)
        northingEdit.setOnEditorActionListener(this)

        eastingEdit = findViewById(R.id.et_easting)
        eastingEdit.addTextChangedListener(this)

        mgrsEdit = findViewById(R.id.et_mgrs)
        mgrsEdit.addTextChangedListener(this)
        mgrsEdit.setOnEditorActionListener(this)

        latDegEdit = findViewById(R.id.et_lat_deg)
        latDegEdit.addTextChangedListener(this)
        latMinEdit = findViewById(R.id.et_lat_min)
        latMinEdit.addTextChangedListener(this)
        latSecEdit = findViewById(R.id.et_lat_sec)
        latSecEdit.addTextChangedListener(this)
        lonDegEdit = findViewById(R.id.et_lon_deg)
        lonDegEdit.addTextChangedListener(this)
        lonMinEdit = findViewById(R.id.et_lon_min)
        lonMinEdit.addTextChangedListener(this)
        lonSecEdit = findViewById(R.id.et_lon_sec)
        lonSecEdit.addTextChangedListener(this)

        labelLatSecText = findViewById(R.id.tv_label_lat_sec)
        labelLonSecText = findViewById(R.id.tv_label_lon_sec)

        // The same touch listener is attached to both hemisphere toggles.
        val onDmsTouchListener = View.OnTouchListener { v, event -> this@AddWaypointFromCoordinatesActivity.onParseButtonTouch(v, event) }

        latNsToggle = findViewById(R.id.tb_lat_ns)
        latNsToggle.setOnTouchListener(onDmsTouchListener)
        lonEwToggle = findViewById(R.id.tb_lon_ew)
        lonEwToggle.setOnTouchListener(onDmsTouchListener)

        resultContainer = findViewById(R.id.result_container)
        nameText = findViewById(R.id.tv_name)
        coordinateText = findViewById(R.id.tv_coord)
        addressText = findViewById(R.id.tv_address)

        distanceText = findViewById(R.id.tv_dist)
        altitudeText = findViewById(R.id.tv_alt)

        mapPreview = supportFragmentManager.findFragmentById(R.id.map_preview) as TileMapPreviewFragment
        val preMapOptions = mapPreview.createMapConfig(this)

        // The preview map is configured with drawing off; lookupCoordinate turns drawing on after
        // a successful lookup. Without a map configuration the preview is not initialised.
        preMapOptions?.apply {
            setDoDraw(false)
        }

        if (null != preMapOptions) {
            mapPreview.initMap(this, preMapOptions)
        }

        previewImage = findViewById(R.id.iv_preview)
        parseButton = findViewById(R.id.bt_parse)
        parseButton.setOnClickListener { v -> this@AddWaypointFromCoordinatesActivity.onParseButtonClick(v) }

        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
        }

        // Read once; distances shown later refer to this location.
        lastLocation = LocationProvider.lastKnownLocation(this)

        mapHelper = CrosshairRenderer(this)

        // The preferred format defaults to decimal latitude/longitude, and both the degree-minute
        // and degree-minute-second preferences choose the DMS option. The format code is used
        // directly as spinner position.
        var preferredType = latLonType
        val prefs = PreferenceManager.getDefaultSharedPreferences(this)
        val coordFormat = prefs.getString("pref_def_coord_format", "pref_def_coords_latlon")
        if ("pref_def_coords_utm" == coordFormat) {
            coordFormatSpinner.setSelection(CoordinateOption.CoordinateFormat.UTM.code)
            preferredType = utmType
        } else if ("pref_def_coords_mgrs" == coordFormat) {
            coordFormatSpinner.setSelection(CoordinateOption.CoordinateFormat.MGRS.code)
            preferredType = mgrsType
        } else if ("pref_def_coords_latlon.dm" == coordFormat || "pref_def_coords_latlon.dms" == coordFormat) {
            coordFormatSpinner.setSelection(CoordinateOption.CoordinateFormat.LatLonDegMinSec.code)
            preferredType = latLonDmsType
        }

        var preferredRef: CoordinateOption? = null
        // The reference preference applies only when geographic systems exist and the key is
        // present; the stored string is converted to an EPSG code and matched against each
        // reference's position, the first match winning.
        if (!noProj && prefs.contains("pref_def_coord_ref")) {
            val prefRef = prefs.getString("pref_def_coord_ref", "epsg:4326")
            val prefRefCode = AppHelper.parseEpsgCode(prefRef!!)

            for (i in projTypes.indices) {
                val typ = projTypes[i]
                if (typ.position == prefRefCode) {
                    refSpinner.setSelection(i)
                    preferredRef = typ
                    break
                }
            }
        }

        // Set directly so the input layout follows the preferences right away.
        currentType = preferredType
        refType = preferredRef
        updateInputForType()

        val i = intent
        if (i != null) {
            // coords.latlon carries latitude at index 0 and longitude at index 1; an array with
            // fewer than two values is ignored. The point becomes currentCoord without a lookup,
            // so saving is possible at once.
            if (i.hasExtra("coords.latlon")) {
                val coord = getIntent().getDoubleArrayExtra("coords.latlon")
                if (coord != null && coord.size > 1) {
                    applyCoordinate(coord[0], coord[1])
                    currentCoord = LatLonPoint(coord[0], coord[1])
                }
            }

            // In edit mode the stored waypoint is loaded, its location is written into the fields,
            // and a lookup runs at once to show the result card.
            if (i.hasExtra("wp.id")) {
                val wpId = i.getLongExtra("wp.id", -1)
                val repository = WaypointRepository.getInstance(this)
                waypoint = repository.getWaypoint(wpId)
                setTitle(R.string.edit_waypoint)

                val loc = waypoint?.getLocation()
                loc?.apply {
                    applyCoordinate(latitude, longitude)
                }
                triggerLookup()
            }

            // folderId is read after the lookup starts; it is only used when saving.
            if (i.hasExtra("folderId")) {
                folderId = i.getLongExtra("folderId", -1)
            }
        }
    }

    /**
     * Adds the save item with id 1; onPrepareOptionsMenu enables it only when currentCoord is set.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menu.add(0, 1, 0, R.string.save)
            .setIcon(R.drawable.ic_save)
            .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        return true
    }

    override fun onEditorAction(v: TextView, actionId: Int, event: KeyEvent?): Boolean {
        // The done key submits like a click on the unselected parse button; other actions are left
        // to the system.
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            submitInput()
            return true
        }
        return false
    }

    /**
     * Validation errors stop here; nothing is parsed or looked up until the fields pass
     * validateInputs.
     */
    private fun submitInput() {
        if (!validateInputs()) {
            return
        }

        triggerLookup()
    }

    private fun finishWithTransition() {
        // finishAfterTransition closes the activity after any return transition has run.
        finishAfterTransition()
    }

    private fun handleBackNavigation() {

        // Leaving with a found point either saves an edited waypoint at once, closes directly when
        // the donation check returns true, or asks whether to save with action 123, which onResult
        // and onResultWithData handle. Without a point the screen just closes.
        if (currentCoord != null) {
            if (waypoint != null) {
                updateWaypoint()
                finishWithTransition()
            } else {
                if (AppHelper.shouldPromptDonation(this)) {
                    finishWithTransition()
                } else {
                    val f = AlertDialogFragment()
                    val extras = Bundle()
                    val yesTxt = getString(R.string.save)
                    extras.putString("bt.pos.txt", yesTxt)
                    val noTxt = getString(R.string.discard)
                    extras.putString("bt.neg.txt", noTxt)
                    val titleStr = getString(R.string.unsaved_changes)
                    extras.putString("title", titleStr)
                    val msg = getString(R.string.unsaved_changes_msg)
                    extras.putString("msg", msg)
                    extras.putInt("action", 123)
                    f.arguments = extras

                    DialogHelper.show(this, f)
                }
            }
        } else {
            finishWithTransition()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val itemId = item.itemId
        when (itemId) {
            // Item 1 saves: edit mode moves the waypoint, a new point opens the name dialog, and
            // without currentCoord nothing happens.
            1 -> {
                currentCoord?.apply {
                    if (waypoint != null) {
                        updateWaypoint()
                        finishWithTransition()
                    } else {
                        showSaveDialog(this)
                    }
                }
                return true
            }
            // Item 2 shows the Proj4 definition of the active reference when the format is
            // editable and a reference is set, else of the format's own position, else a note that
            // none exists.
            2 -> {
                val fDialog = AlertDialogFragment()
                val fDialogExtras = Bundle()
                fDialogExtras.putBoolean("bt.pos.visible", false)
                val closeTxt = getString(R.string.close)
                fDialogExtras.putString("bt.neg.txt", closeTxt)
                val title = "Proj4"
                fDialogExtras.putString("title", title)

                val msg = StringBuilder()
                val current = currentType
                if (current != null) {
                    val lc = ProjectionManager.getInstance()
                    val ref = refType
                    if (current.editable && ref != null) {
                        msg.append(lc.getLabel(getApplicationContext(), ref.position))
                        msg.append(":\n")
                        msg.append(lc.getProj4String(ref.position))
                    } else if (current.position != -1) {
                        msg.append(lc.getLabel(getApplicationContext(), current.position))
                        msg.append(":\n")
                        msg.append(lc.getProj4String(current.position))
                    } else {
                        msg.append("No proj4 definition for ")
                        msg.append(current.label)
                    }
                }
                fDialogExtras.putString("msg", msg.toString())
                fDialog.arguments = fDialogExtras

                DialogHelper.show(this, fDialog)
                return true
            }
            // Item 3 fills the decimal fields with a fixed sample coordinate.
            3 -> {
                lonEdit.setText((-74.044533).toString())
                latEdit.setText((40.689249).toString())
                return true
            }
            // The up button follows the same unsaved-point handling as back navigation.
            android.R.id.home -> {
                handleBackNavigation()
                return true
            }
            else -> return false
        }
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        val saveItem = menu.findItem(1)
        // Save is enabled only when a coordinate has been found.
        saveItem?.apply { isEnabled = (currentCoord != null) }
        return true
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        // The restored point becomes currentCoord, then a lookup runs on the current field
        // contents, or the plugin, to rebuild the result card.
        if (savedInstanceState.containsKey("coord")) {
            currentCoord = savedInstanceState.getParcelable<LatLonPoint>("coord")
            triggerLookup()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        // Only the found point is stored; result card, altitude and address are rebuilt by the
        // lookup after restoring.
        currentCoord?.apply { outState.putParcelable("coord", this) }
    }

    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}

    /**
     * Any change to an input after a successful lookup unselects the parse button, so the next
     * click parses again instead of saving the old coordinate.
     */
    override fun afterTextChanged(s: Editable) {
        val selectable = parseButton.isSelected

        if (selectable) {
            parseButton.isSelected = false
        }
    }

    override fun onResult(action: Int, result: Intent?) {
        // Action 123 is the unsaved-changes dialog from handleBackNavigation; this result opens
        // the name dialog for the found point.
        if (action == 123) {
            currentCoord?.apply {
                showSaveDialog(this)
            }
        }
    }

    override fun onResultWithData(action: Int, result: Intent?) {
        // The other result of the same dialog discards the point and closes the screen.
        if (action == 123) {
            finish()
        }
    }

    override fun onDismissed(requestCode: Int) {}

    override fun onNeutralClick(action: Int) {}

    /**
     * values[0] is the name and values[1] the description, in the order of the hints set in
     * showSaveDialog; when the rating prompt is shown, saving is skipped.
     */
    override fun onTextsEntered(action: Int, values: Array<String>, extras: Bundle) {
        if (AppHelper.promptRatingIfNeeded(this)) {
            return
        }

        saveWaypoint(currentCoord, values[0], values[1])
    }

    /**
     * Save the waypoint with the given params.
     *
     * @param c              The coordinate of the waypoint that will be used.
     */
    private fun saveWaypoint(c: LatLonPoint?, nameStr: String, descriptionStr: String) {
        // Nothing is saved without a point. The repository call runs on Dispatchers.IO; the
        // altitude is passed only when the elevation lookup succeeded, and folderId may be -1.
        if (c == null) return

        CoroutineScope(Dispatchers.Main).launch {
            val wp = withContext(Dispatchers.IO) {
                WaypointRepository.getInstance(this@AddWaypointFromCoordinatesActivity).addWaypoint(
                    nameStr, descriptionStr, c.latitude, c.longitude,
                    if (hasHeight) height else null, folderId
                )
            }
            // After saving, a toast names the stored waypoint and the screen closes.
            Toast.makeText(this@AddWaypointFromCoordinatesActivity, getString(R.string.waypoint_saved, wp.name), Toast.LENGTH_SHORT).show()
            finish()
        }
    }

    companion object {
        /**
         * One Coordinate shared by all instances through the companion object; setCoordinateFields
         * refills it for each value it converts.
         */
        private val coordConverter: Coordinate by lazy { Coordinate(0, 0.0, 0.0) }
    }

}
