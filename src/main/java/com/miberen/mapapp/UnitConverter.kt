package com.miberen.mapapp

import app.dialogs.MessageDialogFragment
import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.widget.Toast
import app.geo.DistanceUnits
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.view.View
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import androidx.preference.PreferenceManager
import app.dialogs.AlertDialogFragment
import app.dialogs.LinkedTextDialogFragment
import app.geo.DialogHelper
import app.geo.ErrorMessages
import app.geo.FileUtils
import app.geo.GeoDistance
import app.geo.Logger
import app.geocode.Place
import model.GeoPoint
import model.GeoPoint2
import model.Waypoint
import waypoints.WaypointRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.io.File
import java.io.IOException
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min

object UnitConverter {
    /**
     * This caches only a positive result. While unlicensed, every isLicensed call asks the
     * downloader again.
     */
    private var licensed = false
    /**
     * Set before the clearing coroutine is launched and reset in its finally block, so a failed
     * clear never blocks later requests.
     */
    @Volatile
    private var isCacheClearing = false


    /**
     * Convenience method to show a message.
     *
     * @param activity [FragmentActivity]
     * @param msg      [String]
     */
    private fun showMessage(activity: FragmentActivity, msg: String?) {
        val fragment = MessageDialogFragment()
        val args = Bundle()
        // For a null message the "msg" key is left out instead of being stored as null.
        if (msg != null) args.putString("msg", msg)

        fragment.arguments = args

        DialogHelper.showDialog(activity, fragment)
    }


    /**
     * Show a message dialog.
     *
     * @param activity    Current [androidx.fragment.app.FragmentActivity]
     * @param message     The message to show.
     * @param requestCode Not used by the dialog.
     */
    private fun showMessageDialog(
        activity: FragmentActivity,
        message: String,
        requestCode: Int
    ) {
        val fm = activity.supportFragmentManager
        showMessageInManager(fm, message, requestCode)
    }

    /**
     * Show a message dialog.
     *
     * @param manager  The [FragmentManager] to show the dialog with.
     * @param message  The message to show.
     * @param actionId Not used by the dialog.
     */
    private fun showMessageInManager(manager: FragmentManager, message: String, actionId: Int) {
        val fragment = MessageDialogFragment()
        val args = Bundle()
        args.putString("msg", message)
        fragment.arguments = args
        DialogHelper.showDialog(manager, fragment)
    }

    private fun showStoragePermissionRationale(context: Context, fm: FragmentManager, actionId: Int) {
        AlertDialogFragment().apply {
            val frgArgs = Bundle()
            frgArgs.putString("title", context.getString(R.string.storagePermissionTitle))
            frgArgs.putCharSequence("msg_cs", context.getText(R.string.storagePermissionRationale))
            // There is no negative button, so the rationale can only be acknowledged.
            frgArgs.putBoolean("bt.neg.visible", false)
            frgArgs.putInt("action", actionId)
            arguments = frgArgs
            DialogHelper.showDialog(fm, this)
        }
    }

    /**
     * An existing GeoPoint is returned as the same instance. Only a Waypoint gets its name copied
     * under the "name" key, and other GeoPoint2 types carry no name.
     */
    private fun toNamedGeoPoint(wpBase: GeoPoint2): GeoPoint {
        if (wpBase is GeoPoint) {
            return wpBase
        }
        val runtoLoc = GeoPoint(wpBase)
        if (wpBase is Waypoint) runtoLoc.setExtra("name", wpBase.getName())
        return runtoLoc
    }

    /**
     * Get or create a dir with the given name.
     *
     * @param context [Context]
     * @param dirName The name of the dir.
     * @return [File]
     */
    private fun getOrCreateDir(context: Context, dirName: String): File {
        // This sits under the app-specific external dir, not the configurable cache root.
        return File(context.getExternalFilesDir(null), dirName).apply {
            if (!exists()) mkdir()
        }
    }

    /**
     * Get the version name of the app.
     *
     * @param ctx Context
     * @return String
     */
    fun getAppVersionName(ctx: Context): String {
        try {
            val pm = ctx.packageManager
            val pi = pm.getPackageInfo(ctx.packageName, 0)
            return pi.versionName!!
        } catch (e: PackageManager.NameNotFoundException) {
            Logger.logError(e)
        }
        // Used only when the package lookup throws.
        return ctx.getString(R.string.unknownVersion)
    }

    /**
     * Get the dir for app-generated waypoint-files.
     *
     * @param ctx [Context]
     * @return [File]
     */
    fun getWaypointsDir(ctx: Context): File {
        return getAppSubdir(ctx, "waypoints")
    }

    /**
     * If there is an extra key stored with a list of waypoints return this list.
     *
     * @param intent [Intent]
     * @return The list or 'null'.
     */
    fun getWaypointsFromIntent(intent: Intent): ArrayList<Waypoint>? {
        // The extra may be present but not hold parcelable waypoints, so null is still possible
        // here.
        return if (intent.hasExtra("wps"))
            intent.getParcelableArrayListExtra("wps")
        else null
    }

    /**
     * Rate this app: show a dialog if available, otherwise take the user to the store listing.
     *
     * @param activity [FragmentActivity]
     */
    fun rateApp(activity: FragmentActivity) {
        val storeProvider = ServiceLocator.getInstance(activity)
        if (storeProvider.isAvailable(activity)) {
            DialogHelper.showDialog(activity, LinkedTextDialogFragment())
        } else {
            openStoreListing(activity)
        }
    }

    /**
     * @param ctx the `Context` you are in
     * @return `true` if the hardware is detected as having a GPS provider.
     */
    fun hasGps(ctx: Context): Boolean =
        ctx.packageManager.hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS)


    fun isPackageInstalled(ctx: Context, packageName: String): Boolean {
        try {
            // An absent package throws NameNotFoundException rather than returning null.
            return ctx.packageManager.getPackageInfo(packageName, 0) != null
        } catch (e: PackageManager.NameNotFoundException) {
            return false
        }

    }

    /**
     * Is this app licensed?
     *
     * @param application [Application]
     * @return `true` if licensed
     */
    fun isLicensed(application: Application): Boolean {
        if (licensed) return true

        val ctx = application.applicationContext
        val dl = ServiceLocator.getInstance(ctx).createDownloader(application)
        val isProvided = dl.isEnabled(ctx)
        if (isProvided) {
            licensed = true
        }
        return isProvided
    }

    /**
     * If starting the store intent throws, for example when no app handles the URI, the
     * description is opened as a URL. Nothing happens when it is null.
     */
    fun openStoreListing(activity: FragmentActivity) {
        val storeProvider = ServiceLocator.getInstance(activity)
        try {
            val storeUri = storeProvider.getTileUri()
            val goToMarket = Intent(Intent.ACTION_VIEW, storeUri)
            activity.startActivity(goToMarket)
        } catch (e: Exception) {
            Logger.logError(e)
            val description = storeProvider.description
            if (description != null) {
                openUrl(activity, description)
            }
        }
    }

    /**
     * Open the device's default web-browser
     *
     * @param activity  [FragmentActivity]
     * @param urlString The URL to open as string.
     */
    fun openUrl(activity: FragmentActivity, urlString: String) {

        // Any failure to start the browser is logged and shown as a dialog instead of propagating.
        try {
            val intent = Intent(Intent.ACTION_VIEW)
            val uri = Uri.parse(urlString)
            intent.data = uri
            activity.startActivity(intent)
        } catch (se: Exception) {
            Logger.logError(se)
            val dialog = AlertDialogFragment()
            val args = Bundle()
            args.putString("title", activity.getString(R.string.appTitle))
            args.putString("msg", ErrorMessages.getMessage(se, activity))
            dialog.arguments = args
            DialogHelper.showDialog(activity, dialog)

        }

    }

    /**
     * Show a message dialog.
     *
     * @param fragAct [FragmentActivity]
     */
    fun showRatingPrompt(fragAct: FragmentActivity) {
        // The 3 is a format argument of the message and must stay in step with the waypoint
        // threshold.
        val msg = fragAct.getString(R.string.ratingPromptMessage, 3)
        showMessage(fragAct, msg)
    }

    /**
     * Show a message dialog about the limit of 3.
     *
     * @param fragAct [FragmentActivity]
     */
    fun showTrialPrompt(fragAct: FragmentActivity) {
        val msg = fragAct.getString(R.string.trialPromptMessage, 3)
        showMessage(fragAct, msg)
    }

    /**
     * Show the message dialog without a custom message.
     *
     * @param activity [FragmentActivity]
     */
    fun showDefaultMessage(activity: FragmentActivity) {
        showMessage(activity, null)
    }

    fun showStorageMessage(activity: FragmentActivity, actionId: Int) {
        val msg = activity.getString(R.string.storageMessage)
        showMessageDialog(activity, msg, actionId)
    }

    fun calculateRoute(activity: FragmentActivity, startPoint: GeoPoint2, endPoint: GeoPoint2) {
        val points = arrayListOf(toNamedGeoPoint(startPoint), toNamedGeoPoint(endPoint))
        val intent = Intent(activity, ServiceLocator.getInstance(activity).settingsActivityClass)
        intent.action = Intent.ACTION_VIEW
        // SINGLE_TOP delivers the intent to an existing top instance through onNewIntent instead
        // of stacking a new one.
        intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
        intent.putExtra("com.miberen.view.what", "calc_route")
        intent.putExtra("agPoints", points)
        activity.startActivity(intent)
    }

    fun toWaypoint(ctx: Context, place: app.geocode.Place?): Waypoint? {
        return when {
            place == null -> null
            // Rank 1 is resolved from the stored waypoints by place id, and this can yield null.
            place.rank == 1 -> {
                WaypointRepository.getInstance(ctx).getWaypoint(place.placeId)
            }
            else -> {
                val wp = Waypoint(
                    place.title,
                    place.getLatitude(),
                    place.getLongitude(),
                    System.currentTimeMillis(),
                    12
                )
                val type = place.type
                // A null or blank type falls back to the provider name for the icon.
                val icName = if (type.isNullOrBlank()) place.provider else place.type
                MapIcons.MapIconType.values().firstOrNull { it.key == icName }?.let { wp.iconId = it.iconId() }
                wp
            }
        }

    }

    /**
     * Check the preferences to decide, if to use the new lists or not.
     *
     * @param ctx [Context]
     * @return `true` or `false`
     */
    fun useNewLists(ctx: Context): Boolean {
        val prefs = PreferenceManager.getDefaultSharedPreferences(ctx)
        // New lists are the default, and only an explicit "legacy_lists" true turns them off.
        return !prefs.getBoolean("legacy_lists", false)
    }

    /**
     * @return `true` if the required permission is granted already. Otherwise `false`.
     */
    fun requestWriteStoragePermission(activity: Activity, fm: FragmentManager, actionId: Int): Boolean {
        val hasStoragePerm = ContextCompat.checkSelfPermission(
            activity,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
        ) == PackageManager.PERMISSION_GRANTED
        if (!hasStoragePerm) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showStoragePermissionRationale(activity, fm, actionId)
            } else {
                ActivityCompat.requestPermissions(
                    activity,
                    arrayOf<String>(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                    actionId
                )
            }
            return false
        }
        return true
    }

    /**
     * Check if the app is not licensed and there are at least 3 waypoints.
     *
     * @return `true` if both apply.
     */
    fun shouldPromptDonation(activity: Activity): Boolean {
        // The threshold of 3 matches the count passed into the prompt messages.
        if (!isLicensed(activity.application)) {
            val numWps = WaypointRepository.getInstance(activity).countWaypoints()
            if (numWps >= 3L) {
                return true
            }

        }
        return false
    }

    /**
     * Show a prompt if the app is not licensed and there are at least 3 waypoints.
     *
     * @param fragmentActivity [FragmentActivity]
     * @return `true` if a prompt was shown otherwise `false`.
     */
    fun promptRatingIfNeeded(fragmentActivity: FragmentActivity): Boolean {
        // This is the same check as shouldPromptDonation, but it also shows the trial prompt when
        // the check holds.
        if (!isLicensed(fragmentActivity.application)) {
            val numWps = WaypointRepository.getInstance(fragmentActivity.applicationContext).countWaypoints()
            if (numWps >= 3L) {
                showTrialPrompt(fragmentActivity)
                return true
            }
        }
        return false
    }

    fun clearCacheInBackground(ctx: Context) {
        // A clear that is already running makes this call a no-op. Nothing is queued for later.
        synchronized(this) {
            if (UnitConverter.isCacheClearing) return
            UnitConverter.isCacheClearing = true
        }

        // Resolved on the calling thread, so the IO coroutine only touches the File, not the
        // Context.
        val cacheDir = ctx.cacheDir
        CoroutineScope(Dispatchers.IO).launch {
            try {
                FileUtils.clearDir(cacheDir)
            } catch (e: IOException) {
                Logger.logError(e)
            } finally {
                UnitConverter.isCacheClearing = false
            }
        }
    }

    /**
     * Get the 'cache' directory below the app's cache dir.
     * If the directory doesn't exists, create it.
     *
     * @param ctx The current [Context]
     * @return THe cache-directory.
     */
    fun getInternalCacheDir(ctx: Context): File {
        val cacheDir = ctx.cacheDir
        // This is under the internal cache dir, so clearCacheInBackground deletes it along with
        // everything else there.
        val appDir = File(cacheDir, "cache")
        if (!appDir.exists()) {
            appDir.mkdir()
        }
        return appDir
    }

    /**
     * Get the sub-directory below the 'root' directory (internal or external or whatever the user has set) for
     * this app.
     * If the directory doesn't exists, create it.
     *
     * @param ctx The current [Context]
     * @param name The name of this dir within the app-root-dir.
     * @return The app-directory.
     */
    fun getAppSubdir(ctx: Context, name: String): File {
        // Every call goes through getCacheRootDir, which also checks the root and its ".nomedia"
        // file.
        val appRootDir = getCacheRootDir(ctx)
        val appDir = File(appRootDir, name)
        if (!appDir.exists()) {
            appDir.mkdir()
        }
        return appDir
    }

    /**
     * Entries of getExternalFilesDirs can be null when a volume is not available, so the returned
     * element may be null.
     */
    fun getSecondaryStorageDir(ctx: Context): File? {
        val storageDirs = ctx.getExternalFilesDirs(null)
        // There is only a secondary storage if there are at least 2 elements.
        if (storageDirs != null && storageDirs.size > 1) {
            // The second element should be the secondary storage.
            return storageDirs[1]
        }
        return null
    }

    /**
     * Get the tracks-directory. If the directory doesn't exists, create it.
     *
     * @param ctx The current [Context]
     * @return The app-directory for tracks.
     */
    fun getTracksDir(ctx: Context): File {
        return UnitConverter.getAppSubdir(ctx, "tracks")
    }

    /**
     * Get the routes-directory. If the directory doesn't exists, create it.
     *
     * @param ctx The current [Context]
     * @return The app-directory for routes.
     */
    fun getRoutesDir(ctx: Context): File {
        return UnitConverter.getAppSubdir(ctx, "routes")
    }

    fun getBackupDir(ctx: Context): File {
        return UnitConverter.getAppSubdir(ctx, "backup")
    }

    /**
     * The result is null for no layer, no local name, or a disabled cache. The file is not created
     * here.
     */
    fun getLayerCacheFile(ctx: Context, layer: TiledMapLayer?): File? {
        if (layer == null) {
            return null
        }
        val dirName = layer.getLocalName()
        if (dirName != null && !layer.isCacheDisabled()) {
            return UnitConverter.getTileCacheFile(ctx, dirName)
        }
        return null
    }

    /**
     * Get the tile-cache storage file/directory.
     *
     * @param ctx The current [Context]
     * @param localName The name of the tile-cache.
     * @return The  tile-cache directory.
     */
    fun getTileCacheFile(ctx: Context, localName: String): File {
        // Unlike getAppSubdir, this creates neither "tilecache" nor the layer directory.
        val appRootDir = UnitConverter.getCacheRootDir(ctx)
        val dir = File(appRootDir, "tilecache/")
        return File(dir, localName)
    }

    /**
     * Get the shapes-directory. If the directory doesn't exists, create it.
     *
     * @param ctx
     * @return The app-directory for shapes.
     * @see .getCacheRootDir
     */
    fun getShapesDir(ctx: Context): File {
        return UnitConverter.getAppSubdir(ctx, "shapes")
    }

    /**
     * Get the directory for map-files.
     *
     * @param ctx The current [Context]
     * @return [File]
     */
    fun getMapFilesDir(ctx: Context): File {
        return getOrCreateDir(ctx, "mapfiles")
    }

    /**
     * Get the temp-directory. If the directory doesn't exists, create it.
     *
     * @param ctx The current [Context]
     * @return The app-directory for temporary files.
     */
    fun getTempDir(ctx: Context): File {
        val appRootDir = UnitConverter.getCacheRootDir(ctx)
        val dir = File(appRootDir, "tmp")
        if (!dir.exists()) {
            dir.mkdir()
        }
        return dir
    }

    fun epsgCodeToString(epsgCode: Int): String? {
        return when (epsgCode) {
            4326 -> "epsg:4326"
            27700 -> "epsg:27700"
            4267 -> "epsg:4267"
            4283 -> "epsg:4283"
            else -> null
        }
    }

    /**
     * Get the cache-root for the app as stored in the preferences.
     *
     *
     * If this is the first run, the app-specific external files dir is used and stored.
     *
     * A ".nomedia" file is written into the cache-root.
     *
     * @param context
     * @return The cache-root-directory of the app.
     */
    fun getCacheRootDir(context: Context): File {
        // The first call stores the chosen root under "sdcard.cache.root". Every later call uses
        // that stored path, even if the volume it points to is gone.
        var cacheRootDir: File?
        val ctx = context.applicationContext ?: context
        val sp = PreferenceManager.getDefaultSharedPreferences(ctx)
        val pCacheRootDir = sp.getString("sdcard.cache.root", null)

        if (pCacheRootDir == null) {
            cacheRootDir = ctx.getExternalFilesDir(null)
            // Fall back to the external storage directory if no app-specific dir is available
            if (cacheRootDir == null) {
                // This branch is reached only when the app-specific external dir is unavailable.
                cacheRootDir = Environment.getExternalStorageDirectory()
            }
            val ed = sp.edit()
            ed.putString("sdcard.cache.root", cacheRootDir!!.absolutePath)
            ed.apply()
        } else {
            cacheRootDir = File(pCacheRootDir)
        }

        // mkdir creates only the last level, so a stored root whose parent is missing stays
        // missing.
        if (!cacheRootDir!!.exists()) {
            cacheRootDir.mkdir()
        }

        // Write the .nomedia file if it doesn't exist.
        try {
            val nomediaFile = File(cacheRootDir, ".nomedia")
            if (!nomediaFile.exists()) {
                nomediaFile.createNewFile()
            }
        } catch (e: IOException) {
            Logger.logError(e)
        }

        return cacheRootDir
    }

    /**
     * This is the inverse of epsgCodeToString for the same four codes. Any other string gives -1,
     * while epsgCodeToString gives null for unknown codes.
     */
    fun parseEpsgCode(coordRefPrefsString: String): Int {
        return when (coordRefPrefsString) {
            "epsg:27700" -> 27700
            "epsg:4267" -> 4267
            "epsg:4283" -> 4283
            "epsg:4326" -> 4326
            else -> -1
        }
    }

    /**
     * Get the Mapsforge-directory on the device.
     * If the directory doesn't exists, create it.
     *
     * @param ctx
     * @return The mapsforge-directory.
     */
    fun getMapsforgeDir(ctx: Context): File {
        return UnitConverter.getAppSubdir(ctx, "mapsforge")
    }

    /**
     * Get the URL/URI for the store listing of this app.
     *
     * @param ctx Context.
     * @param httpUrl Get the http-URL instead of the link for the store app.
     * @return The URL/URI pointing to the store for this app.
     */
    fun getAppStoreUrl(ctx: Context, httpUrl: Boolean = false): String {
        // With AMAZON the httpUrl flag is ignored. A store matching no branch yields just the
        // package name.
        val sb = StringBuilder()
        val store = ProviderDefaults.getDefaultProvider()
        when (store) {
            MapProvider.GOOGLE -> sb.append(if (httpUrl) "https://play.google.com/store/apps/details?id=" else "market://details?id=")
            MapProvider.AMAZON -> sb.append("https://www.amazon.com/gp/mas/dl/android?p=")
            MapProvider.HUAWEI -> {
                // This HTTP link is returned without the package name appended.
                if (httpUrl) {
                    sb.append("https://appgallery.huawei.com/#/app/YOUR_APP_ID")
                    return sb.toString()
                } else {
                    sb.append("appmarket://details?id=")
                }
            }
            else -> {}
        }

        sb.append(ctx.applicationContext.packageName)

        return sb.toString()
    }

    /**
     * Get the app's version code.
     *
     * @param ctx Context
     * @return The version code or -1 if not found.
     */
    fun getAppVersionCode(ctx: Context): Int {
        try {
            val pm = ctx.packageManager
            return pm.getPackageInfo(ctx.packageName, 0).versionCode
        } catch (e: PackageManager.NameNotFoundException) {
            Logger.logError(e)
        }

        // -1 marks a failed lookup.
        return -1
    }

    /**
     * Halves are kept by doubling, flooring and halving, then clamped to [1, max]. For example,
     * 2.7 gives floor(5.4) = 5, so 2.5, and 0.3 gives 0, raised to 1.0. If max is below 1, the min
     * step wins and max is returned.
     */
    fun roundToHalfStep(vorg: Float, max: Int): Float {
        var v = floor((vorg * 2).toDouble())
        v /= 2.0
        v = max(1.0, v)
        v = min(max.toDouble(), v)
        return v.toFloat()
    }

    /**
     * The scale bar's longest length: its base length, with [considerOffset] at most a quarter of
     * the map's width. mapView must be a View, or the cast below throws.
     */
    fun getScalebarLength(ctx: Context, mapView: AtlasMapView, considerOffset: Boolean): Float {
        val length = ctx.resources.getDimension(R.dimen.scalebar_base_length)
        return if (considerOffset) min(length, (mapView as View).width / 4f) else length
    }

    /**
     * mapView must be a View, or the cast below throws.
     */
    fun getSymbolSize(ctx: Context, mapView: AtlasMapView, considerSymbolSize: Boolean): Float {
        val res = ctx.resources
        var symbolSize = res.getDimension(R.dimen.missingIconDefaultSize)

        // The default size is kept when the width left after spaceUsed exceeds three times
        // minSpacePerWP. Otherwise dimen36 is used.
        if (considerSymbolSize && !res.getBoolean(R.bool.keepSymbolSize)) {
            val minSpacePerWP = res.getDimension(R.dimen.dimens32_48_64)
            val spaceUsed = res.getDimension(R.dimen.dimens90_135_180)
            val mapWidth = (mapView as View).width - spaceUsed
            symbolSize = res.getDimension(
                if (mapWidth > minSpacePerWP * 3)
                    R.dimen.missingIconDefaultSize
                else
                    R.dimen.dimen36
            )
        }
        return symbolSize
    }

    /**
     * Shows the distance between two waypoints, e.g. "Home – Summit" and "Distance: 4.2 km".
     */
    fun showDistance(activity: Activity, a: Waypoint, b: Waypoint) {
        val result = FloatArray(1)
        Location.distanceBetween(a.latitude, a.longitude, b.latitude, b.longitude, result)
        val dist = DistanceUnits.formatDistance(result[0]).format(activity)
        val msg = "${a.name} \u2013 ${b.name}\n${activity.getString(R.string.distance)}: $dist"
        Toast.makeText(activity, msg, Toast.LENGTH_LONG).show()
    }

    /**
     * The app's version for texts the app shares, with the http link of its store page when
     * [withStoreLink] is set.
     */
    fun getAppInfoText(ctx: Context, withStoreLink: Boolean): String {
        val version = "${getAppVersionName(ctx)} (${getAppVersionCode(ctx)})"
        return if (withStoreLink) "$version\n${getAppStoreUrl(ctx, true)}" else version
    }
}
