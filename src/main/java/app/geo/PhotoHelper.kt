/*
 * Handles photo acquisition for the app. It checks permissions, launches gallery-pick,
 * pick-or-capture or camera intents, and turns the result into a file in the app's external
 * Pictures directory plus a FileProvider content uri. Building a capture intent sets currentFile
 * and currentUri. resolveIntentResult falls back to them when the returned intent carries no data.
 * Every start method calls reset first, so each start must be followed by its own resolve before
 * another start. The object also caches circle-cropped thumbnails under cacheDir/thumbs, copies
 * photos into MediaStore, formats EXIF details and reads image bounds.
 */
package app.geo

import android.app.Activity
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Shader
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.Parcelable
import android.provider.MediaStore
import android.widget.ImageView
import androidx.activity.result.ActivityResultLauncher
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.exifinterface.media.ExifInterface
import androidx.fragment.app.Fragment
import com.miberen.mapapp.CoordFormatProvider
import com.miberen.mapapp.ExportShareHelper
import com.miberen.mapapp.R
import com.squareup.picasso.Picasso
import com.squareup.picasso.Transformation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.text.SimpleDateFormat
import java.util.Date

object PhotoHelper {

    /**
     * File most recently made by createPhotoFile or createPhotoFileNamed; it is the file half of a
     * camera result.
     */
    private var currentFile: File? = null
    /**
     * Set to the copy target while a picked image is being imported, and cleared by reset.
     */
    private var pendingFile: File? = null
    /**
     * Uri most recently produced by toContentUri; it is the uri half of a camera result when the
     * result intent has no data.
     */
    private var currentUri: Uri? = null

    /**
     * Called on the main thread with a (content uri, file) pair, or with null; the message is
     * non-null only when an exception was thrown while importing a picked image.
     */
    interface ResultCallback {
        fun onResult(result: Pair<Uri, File>?, message: String?)
    }

    /**
     * Decodes the image, rotates it according to the EXIF orientation, writes it as JPEG
     * and resets the orientation tag of the written file.
     */
    private fun saveRotated(ei: ExifInterface?, stream: InputStream, file: File) {
        // Orientation 6 yields 90 degrees. createBitmap with a rotation matrix sizes its output to
        // the rotated bounds, so a 4000x3000 source becomes 3000x4000. With orientation 1 the
        // matrix is null and no transform is applied.
        val degrees = getRotationDegrees(ei)
        val bitmap = BitmapFactory.decodeStream(stream)
        val width = bitmap.width
        val height = bitmap.height
        val rotated = Bitmap.createBitmap(bitmap, 0, 0, width, height, rotationMatrix(width, height, degrees), true)
        FileOutputStream(file).use { out ->
            rotated.compress(Bitmap.CompressFormat.JPEG, 79, out)
        }
        bitmap.recycle()
        // The pixels are now upright, so the tag is set to 1 (normal); otherwise a viewer that
        // honours EXIF would rotate the image a second time.
        val exif = ExifInterface(file.absolutePath)
        exif.setAttribute("Orientation", "1")
        exif.saveAttributes()
    }

    /**
     * Loads a square, circle-cropped thumbnail of the given file.
     */
    private fun loadWithPicasso(context: Context, file: File, targetDimen: Int): Bitmap? {
        return try {
            // Picasso's get() is synchronous and throws on the main thread, so this runs only from
            // getThumbnail. The image is resized to a targetDimen square before CircleTransform
            // runs, and any failure yields null.
            Picasso.get().load(file).resize(targetDimen, targetDimen).transform(CircleTransform()).get()
        } catch (e: Exception) {
            Logger.e(e)
            null
        }
    }

    /**
     * Clears state from an earlier request so a stale uri or file cannot be returned for a new
     * one.
     */
    private fun reset() {
        currentFile = null
        currentUri = null
        pendingFile = null
    }

    private fun checkCameraPermission(activity: Activity, requestCode: Int): Boolean {
        // Returns true only when already granted; otherwise it fires a request answered through
        // the activity with requestCode and returns false, so the caller launches nothing this
        // time.
        return if (ContextCompat.checkSelfPermission(activity, "android.permission.CAMERA") != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity, arrayOf("android.permission.CAMERA"), requestCode)
            false
        } else {
            true
        }
    }

    private fun checkAllPermissions(activity: Activity, requestCode: Int): Boolean {
        // The checks short-circuit in order: prerequisites, then storage, then camera. A single
        // call therefore raises at most one permission request, and the user has to retry the
        // action once per missing permission.
        return if (PermissionHelper.checkPrerequisites(activity) && checkStoragePermission(activity, requestCode)) {
            checkCameraPermission(activity, requestCode)
        } else {
            false
        }
    }

    /**
     * Storage permission is only requested below API level 33.
     */
    private fun checkStoragePermission(activity: Activity, requestCode: Int): Boolean {
        var granted = true
        // From API 33 the check is skipped and granted stays true.
        if (Build.VERSION.SDK_INT < 33 &&
            ContextCompat.checkSelfPermission(activity, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED
        ) {
            ActivityCompat.requestPermissions(activity, arrayOf("android.permission.WRITE_EXTERNAL_STORAGE"), requestCode)
            granted = false
        }
        return granted
    }

    /**
     * The name comes from a timestamp with one-second resolution, so two calls within the same
     * second give the same file; the file is also recorded in currentFile.
     */
    private fun createPhotoFile(context: Context): File {
        val timeStamp = getTimeStamp()
        val dir = getPhotoDir(context)
        val file = File(dir, "$timeStamp.jpg")
        currentFile = file
        return file
    }

    /**
     * The GET_CONTENT intent is the chooser's main target, and the MediaStore PICK intent is
     * offered beside it as an extra initial intent.
     */
    private fun getPickImageIntent(context: Context): Intent {
        val getContentIntent = Intent(Intent.ACTION_GET_CONTENT)
        getContentIntent.type = "image/*"
        val pickIntent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
        pickIntent.type = "image/*"
        return Intent.createChooser(getContentIntent, context.getString(R.string.select_image)).apply {
            putExtra(Intent.EXTRA_INITIAL_INTENTS, arrayOf<Parcelable>(pickIntent))
        }
    }

    /**
     * Building the capture intent creates the photo file and uri right away, even if the user then
     * picks from the gallery; that result arrives with data, and the prepared file stays unused.
     */
    private fun getPickOrCaptureIntent(context: Context): Intent {
        val getContentIntent = Intent(Intent.ACTION_GET_CONTENT)
        getContentIntent.type = "image/*"
        val pickIntent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
        pickIntent.type = "image/*"
        val captureIntent = getCaptureIntent(context)
        return Intent.createChooser(getContentIntent, context.getString(R.string.select_image)).apply {
            putExtra(Intent.EXTRA_INITIAL_INTENTS, arrayOf<Parcelable>(captureIntent, pickIntent))
        }
    }

    /**
     * EXTRA_OUTPUT makes the camera app write the full image to this uri, so resolveIntentResult
     * reads the capture back through currentUri and currentFile rather than from the result
     * intent.
     */
    private fun getCaptureIntent(context: Context): Intent {
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        intent.putExtra(MediaStore.EXTRA_OUTPUT, createPhotoUri(context))
        return intent
    }

    /**
     * Pattern yyyyMMdd_HHmmss, formatted in the default locale.
     */
    private fun getTimeStamp(): String = SimpleDateFormat("yyyyMMdd_HHmmss").format(Date())

    /**
     * Keeps only the last path component and rejects empty, "." and "..", so the result always
     * names an entry directly inside the photo directory: "a/b/img.jpg" becomes "img.jpg", and
     * null or "" becomes null.
     */
    private fun toPlainFileName(name: String?): String? {
        val base = name?.let { File(it).name }
        return if (base.isNullOrEmpty() || base == "." || base == "..") null else base
    }

    /**
     * Null for zero degrees tells createBitmap to copy without a transform. For 4000x3000 the
     * pivot is (2000, 1500), the image centre.
     */
    private fun rotationMatrix(width: Int, height: Int, degrees: Float): Matrix? {
        if (degrees == 0f) {
            return null
        }
        val matrix = Matrix()
        matrix.postRotate(degrees, width / 2f, height / 2f)
        return matrix
    }

    /**
     * Side effects: sets both currentFile and currentUri.
     */
    private fun createPhotoUri(context: Context): Uri = toContentUri(context, createPhotoFile(context))

    /**
     * The authority is the string resource plus ".SharedFilesProvider" and must match a declared
     * FileProvider. getUriForFile throws IllegalArgumentException for a file outside that
     * provider's configured paths. Every call overwrites currentUri.
     */
    fun toContentUri(ctx: Context, photoFile: File): Uri {
        val authority = ctx.getString(R.string.authority_prefix)
        currentUri = FileProvider.getUriForFile(ctx, "$authority.SharedFilesProvider", photoFile)
        Logger.i("file uri: $currentUri")
        return currentUri!!
    }

    /**
     * Returns null when the uri has no path segments.
     */
    fun getThumbFileForUri(ctx: Context, filePrefix: String, imageUri: Uri): File? {
        val lastPathSegment = imageUri.lastPathSegment ?: return null
        return getThumbFile(ctx, filePrefix, lastPathSegment)
    }

    /**
     * Creates the thumbs directory on first use. The name is the prefix followed by the file name,
     * so prefix "t_" and "a.jpg" give thumbs/t_a.jpg.
     */
    fun getThumbFile(ctx: Context, filePrefix: String, fName: String): File {
        val dir = getThumbsDir(ctx)
        if (!dir.exists()) {
            dir.mkdir()
        }
        return File(dir, filePrefix + fName)
    }

    fun getThumbsDir(ctx: Context): File = File(ctx.cacheDir, "thumbs")

    /**
     * Scales an image to the given size and saves it as JPEG.
     * Returns the scaled bitmap if [returnBitmap] is set, otherwise recycles it and returns null.
     */
    fun scaleAndSave(inFile: File, outFile: File, maxW: Int, maxH: Int, returnBitmap: Boolean): Bitmap? {
        // createScaledBitmap stretches to exactly maxW by maxH whatever the source aspect ratio.
        // Input that cannot be decoded, and any write failure, end in the catch and return null.
        val bmp = BitmapFactory.decodeFile(inFile.absolutePath)
        return try {
            val scaled = Bitmap.createScaledBitmap(bmp, maxW, maxH, true)
            FileOutputStream(outFile).use { fos ->
                scaled.compress(Bitmap.CompressFormat.JPEG, 79, fos)
                fos.flush()
            }
            if (returnBitmap) {
                scaled
            } else {
                scaled.recycle()
                null
            }
        } catch (e: Exception) {
            Logger.e(e)
            null
        }
    }

    /**
     * When a permission is still missing, the request is issued and nothing is launched; the
     * caller must start again afterwards.
     */
    fun startImagePicker(activity: Activity, requestCode: Int, resultLauncher: ActivityResultLauncher<Intent>) {
        reset()
        if (checkAllPermissions(activity, requestCode)) {
            resultLauncher.launch(getPickImageIntent(activity))
        }
    }

    fun sendImage(ctx: Context, uri: Uri) {
        ExportShareHelper.shareStream(ctx, uri, ctx.getString(R.string.share), null, null, "image/jpeg")
    }

    fun startImagePickerOrCamera(activity: Activity, requestCode: Int, resultLauncher: ActivityResultLauncher<Intent>) {
        reset()
        if (checkAllPermissions(activity, requestCode)) {
            resultLauncher.launch(getPickOrCaptureIntent(activity))
        }
    }

    /**
     * Returns silently when the fragment has no activity. The result is delivered to the
     * fragment's onActivityResult with requestCode.
     */
    fun startCamera(fragment: Fragment, requestCode: Int) {
        val activity = fragment.activity ?: return
        reset()
        if (checkAllPermissions(activity, requestCode)) {
            val context = fragment.requireContext()
            fragment.startActivityForResult(getCaptureIntent(context), requestCode)
        }
    }

    /**
     * Opens the image with a chooser of viewer apps.
     */
    fun shareImage(ctx: Context, contentUri: Uri) {
        // Uses ACTION_VIEW, so the uri is opened in a chosen viewer. The read grant lets that app
        // open the FileProvider uri.
        val shareIntent = Intent(Intent.ACTION_VIEW)
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        shareIntent.type = "image/*"
        shareIntent.data = contentUri
        shareIntent.putExtra(Intent.EXTRA_STREAM, contentUri)
        ctx.startActivity(Intent.createChooser(shareIntent, ctx.getString(R.string.open_with)))
    }

    /**
     * Copies the photo at [uri] into the shared Pictures collection, under its own file name.
     *
     * @return the uri of the new MediaStore entry, or null when none could be made.
     */
    fun saveToMediaStore(ctx: Context, uri: Uri): Uri? {
        // The display name is the uri's last path segment, or IMG_ plus a timestamp and .jpg when
        // there is none.
        val resolver = ctx.contentResolver
        val values = ContentValues()
        values.put(MediaStore.Images.Media.DISPLAY_NAME, uri.lastPathSegment ?: "IMG_${getTimeStamp()}.jpg")
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
        val target = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values) ?: return null
        // If either stream cannot be opened, the chain evaluates to null; the just-inserted empty
        // entry is then deleted and null returned. Exceptions thrown by the copy propagate to the
        // caller.
        resolver.openInputStream(uri)?.use { input ->
            resolver.openOutputStream(target)?.use { out -> input.copyTo(out) }
        } ?: run {
            resolver.delete(target, null, null)
            return null
        }
        return target
    }

    /**
     * There is no uniqueness check, so an existing file with the same name is overwritten when
     * written; the file is also recorded in currentFile.
     */
    fun createPhotoFileNamed(ctx: Context, imageFileName: String): File {
        val dir = getPhotoDir(ctx)
        val file = File(dir, imageFileName)
        currentFile = file
        return file
    }

    /**
     * Build EXIF info string from an ExifInterface.
     */
    fun buildExifInfo(ctx: Context, exifData: ExifInterface): String {
        // Output has the form "<datetime label>:\t<date>\nRotation:\t90.0", followed by the
        // coordinate block when GPS tags are present.
        val sb = StringBuilder()
        val date = exifData.getAttribute(ExifInterface.TAG_DATETIME)
        sb.append(ctx.getString(R.string.datetime)).append(":\t").append(date).append("\n")

        val degrees = getRotationDegrees(exifData)
        sb.append("Rotation:\t").append(degrees)

        // latLong is [latitude, longitude], or null when the EXIF data holds no GPS position.
        val latLong = exifData.latLong
        if (latLong != null) {
            sb.append("\n")
            sb.append(ctx.getString(R.string.coordinate))
            sb.append(":\n")
            sb.append(CoordFormatProvider.createFromDefaultPrefs(ctx).formatCoords(latLong[0], latLong[1]))
        }
        return sb.toString()
    }

    /**
     * Maps an index to the matching ImageView.ScaleType; unknown indices fall back to CENTER.
     */
    fun toScaleType(idx: Int): ImageView.ScaleType = when (idx) {
        // Indices 0 to 6 follow the order of getScaleTypeNames, so a position in that list can be
        // passed straight here.
        0 -> ImageView.ScaleType.CENTER
        1 -> ImageView.ScaleType.CENTER_CROP
        2 -> ImageView.ScaleType.CENTER_INSIDE
        3 -> ImageView.ScaleType.FIT_CENTER
        4 -> ImageView.ScaleType.FIT_END
        5 -> ImageView.ScaleType.FIT_START
        6 -> ImageView.ScaleType.FIT_XY
        else -> ImageView.ScaleType.CENTER
    }

    /**
     * Returns names of all available scale types.
     */
    fun getScaleTypeNames(): Array<String> = arrayOf(
        "Center", "Center_Crop", "Center_Inside",
        "Fit_Center", "Fit_End", "Fit_Start", "Fit_XY"
    )

    /**
     * Retrieve thumbnail for an image file. Uses cache if available, otherwise generates via Picasso.
     */
    fun getThumbnail(ctx: Context, photoFile: File, thumbsPrefix: String, targetDimen: Int): Bitmap? {
        // The existence of the cached file alone decides; it is decoded as is, without comparing
        // it to the current photo.
        val fName = photoFile.name
        val thumbFile = getThumbFile(ctx, thumbsPrefix, fName)
        if (thumbFile.exists()) {
            return BitmapFactory.decodeFile(thumbFile.absolutePath)
        }

        // This step must run off the main thread, because loadWithPicasso calls Picasso's blocking
        // get().
        val thumb = loadWithPicasso(ctx, photoFile, targetDimen) ?: return null

        // PNG keeps the transparent corners around the circle; the quality argument has no effect
        // for this lossless format.
        FileOutputStream(thumbFile).use { out ->
            thumb.compress(Bitmap.CompressFormat.PNG, 100, out)
        }

        return thumb
    }

    /**
     * Coroutine-based thumbnail loading.
     */
    fun loadThumbnailAsync(
        ctx: Context,
        photoFile: File,
        thumbsPrefix: String,
        targetDimen: Int,
        cb: (Bitmap?) -> Unit
    ) {
        // The thumbnail is built on the IO dispatcher, and the callback then runs on the main
        // thread.
        CoroutineScope(Dispatchers.Main).launch {
            val bmp = withContext(Dispatchers.IO) { getThumbnail(ctx, photoFile, thumbsPrefix, targetDimen) }
            cb(bmp)
        }
    }

    /**
     * This relies on the uri's last segment being the file name, as it is for uris made by
     * toContentUri over the photo directory.
     */
    fun findPhotoFile(ctx: Context, uri: Uri): File? {
        val file = File(getPhotoDir(ctx), uri.lastPathSegment)
        return if (!file.exists()) null else file
    }

    /**
     * Read image dimensions, file size and mime type.
     */
    fun readImageInfo(imgFile: File): ImageInfo? {
        // inJustDecodeBounds reads only the header and fills outWidth, outHeight and outMimeType
        // without allocating pixels. An unreadable file leaves the mime type null, and the !!
        // throw ends in the catch, returning null.
        return try {
            val options = BitmapFactory.Options()
            options.inJustDecodeBounds = true
            BitmapFactory.decodeFile(imgFile.absolutePath, options)
            ImageInfo(options.outWidth, options.outHeight, imgFile.length(), options.outMimeType!!)
        } catch (e: Exception) {
            Logger.e(e)
            null
        }
    }

    /**
     * Resolve the result of an image launcher intent asynchronously.
     * Handles gallery picks (copy + optional rotation) and camera captures (reads from stored file).
     */
    fun resolveIntentResult(ctx: Context, intent: Intent?, callback: ResultCallback, rotateJpg: Boolean) {
        // A null intent or one without data is treated as a camera result and answered from
        // currentUri and currentFile. Otherwise the picked image is copied into the photo
        // directory, optionally rotated, announced to the media scanner and returned with a fresh
        // content uri. The IO work finishes before callback runs on the main thread.
        CoroutineScope(Dispatchers.Main).launch {
            var userMsg: String? = null
            val result = withContext(Dispatchers.IO) {
                var result: Pair<Uri, File>? = null
                if (intent == null || intent.data == null) {
                    val uri = currentUri
                    val file = currentFile
                    if (uri != null && file != null) {
                        result = Pair(uri, file)
                    }
                } else try {
                    val srcUri = intent.data ?: return@withContext null

                    // A picked "IMG_1.jpg" keeps that name. Without a usable display name the bare
                    // timestamp is used, with no .jpg suffix.
                    val originalName = toPlainFileName(FileUtils.displayName(ctx, srcUri)) ?: getTimeStamp()
                    val targetFile = createPhotoFileNamed(ctx, originalName)
                    pendingFile = targetFile

                    val cr = ctx.applicationContext.contentResolver

                    cr.openInputStream(srcUri)?.use { input ->
                        if (rotateJpg) {
                            // Building ExifInterface reads from the first stream, so a second
                            // stream is opened to decode the pixels.
                            val ei = ExifInterface(input)
                            cr.openInputStream(srcUri)?.use { secondStream ->
                                saveRotated(ei, secondStream, targetFile)
                            }
                        } else {
                            FileUtils.copyStreamToFile(input, targetFile)
                        }

                        // Asks the media scanner to index the newly written file.
                        val scanIntent = Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE)
                        scanIntent.data = Uri.fromFile(targetFile)
                        ctx.sendBroadcast(scanIntent)
                    }

                    // Also overwrites currentUri with the uri of the imported file.
                    val savedUri = toContentUri(ctx, targetFile)
                    result = Pair(savedUri, targetFile)
                } catch (e: Exception) {
                    Logger.e(e)
                    userMsg = e.message ?: ctx.getString(R.string.msg_generic_error)
                    result = null
                }
                result
            }
            callback.onResult(result, userMsg)
        }
    }

    /**
     * EXIF orientation 3 means rotate 180, 6 means 90 clockwise and 8 means 90 counter-clockwise.
     * A missing tag defaults to 1, and the mirrored values 2, 4, 5 and 7 all give 0.
     */
    fun getRotationDegrees(ei: ExifInterface?): Float {
        if (ei == null) {
            return 0f
        }
        return when (ei.getAttributeInt("Orientation", 1)) {
            3 -> 180f
            6 -> 90f
            8 -> -90f
            else -> 0f
        }
    }

    /**
     * getExternalFilesDir returns null when shared storage is not available.
     */
    fun getPhotoDir(ctx: Context): File? = ctx.getExternalFilesDir(Environment.DIRECTORY_PICTURES)

    /**
     * Holds header-only data from readImageInfo: pixel dimensions, file length in bytes and mime
     * type.
     */
    class ImageInfo(val width: Int, val height: Int, val length: Long, private val mimeType: String)

    /**
     * Crops the centre square and paints it as a circle. For 400x300 the size is 300, x is 50 and
     * y is 0. The key "circle" separates these results in Picasso's cache from untransformed
     * loads.
     */
    class CircleTransform : Transformation {
        override fun transform(source: Bitmap): Bitmap {
            val size = Math.min(source.width, source.height)

            val x = (source.width - size) / 2
            val y = (source.height - size) / 2

            val squaredBitmap = Bitmap.createBitmap(source, x, y, size, size)
            // createBitmap may return the source itself when the crop covers it all, so the source
            // is recycled only when a new bitmap was made.
            if (squaredBitmap != source) {
                source.recycle()
            }

            val bitmap = Bitmap.createBitmap(size, size, source.config)

            val canvas = Canvas(bitmap)
            val paint = Paint()
            // CLAMP is required by the shader constructor but never shows, since the circle lies
            // within the square bitmap.
            val shader = BitmapShader(squaredBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
            paint.shader = shader
            paint.isAntiAlias = true

            val r = size / 2f
            canvas.drawCircle(r, r, r, paint)

            squaredBitmap.recycle()
            return bitmap
        }

        override fun key(): String {
            return "circle"
        }
    }
}
