package app.geo

import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.StatFs
import android.provider.MediaStore
import android.provider.OpenableColumns
import com.miberen.mapapp.util.Visitor
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.util.Locale
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/**
 * File helpers: names and extensions, copies, directories and free space, and the name and size
 * of files behind content uris.
 */
object FileUtils {

    /** Name and size (bytes, -1 if unknown) of a file. */
    class FileInfo(val name: String, val size: Long)

    /** The extension of [name] without the dot, or null when the last name part has none. */
    @JvmStatic
    fun fileExtension(name: String?): String? {
        val base = nameFromPath(name) ?: return null
        val dot = base.lastIndexOf('.')
        return if (dot < 0) null else base.substring(dot + 1)
    }

    /** "*.GPX", ".gpx" and "gpx" all give "gpx". */
    @JvmStatic
    fun normalizeExtension(ext: String): String = ext.trimStart('*').trimStart('.').lowercase(Locale.ROOT)

    /** The path of [file] with its extension replaced by (or, without one, extended by) [ext]. */
    @JvmStatic
    fun withExtension(file: File, ext: String): String {
        val dot = file.name.lastIndexOf('.')
        val stem = if (dot < 0) file.path else file.path.substring(0, file.path.length - file.name.length + dot)
        return "$stem.$ext"
    }

    /** The last element of [path], or null when there is none. */
    @JvmStatic
    fun nameFromPath(path: String?): String? {
        val name = path?.trimEnd('/')?.substringAfterLast('/')
        return if (name.isNullOrEmpty()) null else name
    }

    /** Adds the file to the zip as one entry named like the file. */
    @JvmStatic
    fun addToZip(zos: ZipOutputStream, file: File) {
        zos.putNextEntry(ZipEntry(file.name))
        file.inputStream().use { it.copyTo(zos) }
        zos.closeEntry()
    }

    /** Characters that no file system takes in a name become '_'. */
    @JvmStatic
    fun sanitizeFileName(name: String): String =
        name.replace(Regex("[\\\\/:*?\"<>|\\x00-\\x1f]"), "_")

    /** The file a "file:" uri points to, else null. */
    @JvmStatic
    fun fileFromUri(uri: Uri): File? =
        if (uri.scheme == null || uri.scheme == "file") uri.path?.let { File(it) } else null

    /** The local path of [uri]: a "file:" path, or the data column a content provider offers. */
    @JvmStatic
    fun getLocalPath(ctx: Context, uri: Uri): String? {
        fileFromUri(uri)?.let { return it.absolutePath }
        return try {
            ctx.contentResolver.query(uri, arrayOf(MediaStore.MediaColumns.DATA), null, null, null)?.use { c ->
                if (c.moveToFirst() && !c.isNull(0)) c.getString(0) else null
            }
        } catch (e: Exception) {
            Logger.logException(e)
            null
        }
    }

    /** The name the provider shows for [uri], else its last path element. */
    @JvmStatic
    fun displayName(ctx: Context, uri: Uri): String? = getFileInfo(ctx, uri)?.name ?: nameFromPath(uri.path)

    /** Name and size of the file behind [uri], or null when neither the provider nor the path tell. */
    @JvmStatic
    fun getFileInfo(ctx: Context, uri: Uri): FileInfo? {
        fileFromUri(uri)?.let { return if (it.exists()) FileInfo(it.name, it.length()) else null }
        return try {
            ctx.contentResolver.query(uri, null, null, null, null)?.use { c ->
                val nameIdx = c.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                val sizeIdx = c.getColumnIndex(OpenableColumns.SIZE)
                if (!c.moveToFirst() || nameIdx < 0 || c.isNull(nameIdx)) null
                else FileInfo(c.getString(nameIdx), if (sizeIdx < 0 || c.isNull(sizeIdx)) -1L else c.getLong(sizeIdx))
            }
        } catch (e: Exception) {
            Logger.logException(e)
            null
        }
    }

    /** Writes [input] to [file] and closes [input]. */
    @JvmStatic
    @Throws(IOException::class)
    fun copyStreamToFile(input: InputStream, file: File) {
        input.use { i -> FileOutputStream(file).use { o -> i.copyTo(o) } }
    }

    @JvmStatic
    @Throws(IOException::class)
    fun copyFile(src: File, dest: File) = copyStreamToFile(src.inputStream(), dest)

    /** Copies [src] into [dir] under its own name and returns the copy. */
    @JvmStatic
    @Throws(IOException::class)
    fun copyInto(src: File, dir: File): File = File(dir, src.name).also { copyFile(src, it) }

    /** Whether [dir] is a directory the app can read and write. */
    @JvmStatic
    fun isUsableDir(dir: File): Boolean = dir.isDirectory && dir.canRead() && dir.canWrite()

    /** Whether [f] is, or can be made as, a directory the app can write: the nearest existing of it and its parents is one. */
    @JvmStatic
    fun isAccessible(f: File): Boolean {
        var d: File? = f.absoluteFile
        while (d != null && !d.exists()) d = d.parentFile
        return d != null && d.isDirectory && d.canWrite()
    }

    /** Bytes free for the app on the volume of [f]; StatFs throws IllegalArgumentException for a bad path. */
    @JvmStatic
    fun getFreeSpace(f: File): Long = StatFs(f.absolutePath).availableBytes

    @JvmStatic
    fun getBlockSize(f: File): Long = StatFs(f.absolutePath).blockSizeLong

    /** The space [length] bytes take in blocks of [blockSize]. */
    @JvmStatic
    fun roundUpToBlocks(length: Long, blockSize: Long): Long =
        if (blockSize <= 0) length else (length + blockSize - 1) / blockSize * blockSize

    /** Makes the directories above [dir]. */
    @JvmStatic
    fun prepareDirectory(dir: File) {
        dir.parentFile?.mkdirs()
    }

    /** The file [path] below [dir] with its parent directories made; [create] also makes the file. */
    @JvmStatic
    @Throws(IOException::class)
    fun prepareFile(dir: File, path: String, create: Boolean): File {
        val f = File(dir, path)
        f.parentFile?.mkdirs()
        if (create) f.createNewFile()
        return f
    }

    /** Deletes [f] and, for a directory, all below it. */
    @JvmStatic
    @Throws(IOException::class)
    fun deleteRecursive(f: File) {
        if (f.isDirectory) clearDir(f)
        if (f.exists() && !f.delete()) throw IOException("cannot delete $f")
    }

    /** Deletes everything below [dir] and keeps [dir]. */
    @JvmStatic
    @Throws(IOException::class)
    fun clearDir(dir: File) {
        dir.listFiles()?.forEach { deleteRecursive(it) }
    }

    /** Hands every file and directory below [dir] (none for null) to [task] until it is cancelled. */
    @JvmStatic
    fun walkFiles(dir: File?, task: CancellableTask) {
        if (dir == null) return
        visitFiles(dir, object : Visitor<File> {
            override fun visit(t: File) = task.deliver(t)
            override fun isCancelled() = task.isCancelled
        })
    }

    @JvmStatic
    fun visitFiles(dir: File, visitor: Visitor<File>) {
        val children = dir.listFiles() ?: return
        for (f in children) {
            if (visitor.isCancelled()) return
            visitor.visit(f)
            if (f.isDirectory) visitFiles(f, visitor)
        }
    }

    /**
     * Copies [file] to the shared storage folder [subdir] (e.g. "App/exports"): below Android 10
     * under the storage root, from 10 on through the media store under Documents.
     */
    @JvmStatic
    @Throws(IOException::class)
    fun saveToStorage(ctx: Context, file: File, subdir: String) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            @Suppress("DEPRECATION")
            val dir = File(Environment.getExternalStorageDirectory(), subdir)
            dir.mkdirs()
            copyFile(file, File(dir, file.name))
            return
        }
        val values = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, file.name)
            put(MediaStore.MediaColumns.RELATIVE_PATH, "${Environment.DIRECTORY_DOCUMENTS}/$subdir")
        }
        val cr = ctx.contentResolver
        val uri = cr.insert(MediaStore.Files.getContentUri("external"), values)
            ?: throw IOException("cannot create ${file.name} in $subdir")
        val out = cr.openOutputStream(uri) ?: throw IOException("cannot write $uri")
        out.use { o -> file.inputStream().use { it.copyTo(o) } }
    }
}
