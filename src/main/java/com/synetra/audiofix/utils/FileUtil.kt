/*
 * Opens the system video picker, derives file names and exports a processed media file into shared
 * storage. moveFileToStorage is the entry point: on API 30 and above it hands off to
 * writeFileToScopedStorage, which inserts a MediaStore row and streams the file into it. Below
 * that it copies into a folder under external storage, using getOutputFile to find a free name,
 * runs a media scan and returns a FileProvider URI. Both paths use getRelativePath and
 * getExportFilename, so they share the folder and the _AudioFix suffix. Each path deletes the
 * source only after its copy completes.
 */
package com.synetra.audiofix.utils

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.provider.OpenableColumns
import androidx.annotation.RequiresApi
import androidx.core.content.FileProvider
import androidx.fragment.app.FragmentActivity
import com.synetra.audiofix.domain.utils.READ_REQUEST_CODE
import com.synetra.audiofix.utils.processingUtils.MediaMergerUtil
import java.io.File
import okio.buffer
import okio.sink
import okio.source
import timber.log.Timber

object FileUtil {

    /**
     * Lets the user pick several video documents, including non-local ones, and asks for a
     * persistable URI grant.
     */
    fun openGallery(activity: FragmentActivity) {
        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT)
            .setType("video/*")
            .putExtra(Intent.EXTRA_LOCAL_ONLY,false)
            .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
            .addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION)
            .addCategory(Intent.CATEGORY_OPENABLE)
        // The picked documents come back to the activity's result callback with READ_REQUEST_CODE.
        activity.startActivityForResult(intent, READ_REQUEST_CODE)
    }

    /**
     * Drops the last extension from fileName and adds the given one, so clip.mp4 with aac gives
     * clip.aac. If that file exists, it tries clip_1.aac, clip_2.aac and so on and returns the
     * first free name. A fileName without a dot is kept whole.
     */
    fun getOutputFile(parent: File, fileName: String, extension: String): File {
        return File(parent, "${fileName.substringBeforeLast(".")}.$extension").run {
            if (exists()) {
                var index = 1
                // The loop ends only by returning a name that does not exist yet.
                while (true) {
                    val tempOutput =
                        File(parent, "${fileName.substringBeforeLast(".")}_$index.$extension")
                    if (!tempOutput.exists()) return tempOutput
                    index++
                }
            }
            this
        }
    }

    /**
     * For content URIs it uses the display name from the provider's first row. If the URI is not a
     * content URI, or that lookup gives null, it falls back to the path after its last slash, so
     * /storage/a/b.mp4 gives b.mp4.
     */
    fun getFileName(context: Context, uri: Uri): String? {
        var result: String? = null
        if (uri.scheme.equals("content")) {
            context.contentResolver.query(uri, null, null, null, null)?.use { cursor ->
                if (cursor.moveToFirst()) {
                    result = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME))
                }
            }
        }
        if (result == null) {
            result = uri.path
            val cut = result!!.lastIndexOf('/')
            if (cut != -1) {
                result = result!!.substring(cut + 1)
            }
        }
        return result
    }

    fun moveFileToStorage(context: Context, mediaFile: File, exportType: MediaMergerUtil.ExportType) : StorageFile? {
        return try {
            // API 30 and above goes through MediaStore. Older versions write by file path.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                writeFileToScopedStorage(context, mediaFile, exportType)
            } else {
                val destinationDirectory = Environment.getExternalStorageDirectory()
                val relativePath = getRelativePath(exportType)
                val exportDirectory = File(destinationDirectory, relativePath).apply { mkdirs() }
                // Audio-only exports get .aac and every other export type gets .mp4, matching the
                // MIME type given to the scanner below.
                val extension = if(exportType == MediaMergerUtil.ExportType.AudioOnly) "aac" else "mp4"

                // For example, song.wav becomes song_AudioFix.aac, or song_AudioFix_1.aac if that
                // file already exists.
                val outputFile =
                    getOutputFile(exportDirectory, getExportFilename(mediaFile), extension)

                // Both streams are closed by use before the source is deleted, so the delete only
                // happens once the whole copy has been written.
                mediaFile.source().use { source ->
                    outputFile.sink().buffer().use { sink ->
                        sink.writeAll(source)
                    }
                }
                mediaFile.delete()
                // Registers the new file with the media scanner so media queries can find it.
                MediaScannerConnection.scanFile(context, arrayOf(outputFile.toString()),
                    arrayOf(if(exportType == MediaMergerUtil.ExportType.AudioOnly) "audio/aac" else "video/mp4"), null)

                // The authority is the package name plus .fileprovider, and it has to match a
                // provider declared for the app.
                val fileUri = FileProvider.getUriForFile(context, context.packageName + ".fileprovider",
                        outputFile)
                StorageFile(fileUri, outputFile.absolutePath)
            }
        } catch (e: Exception) {
            // Any exception from either path is logged and reported as null. If the exception
            // comes before the delete, the source file stays in place.
            Timber.e(e)
            null
        }
    }

    /**
     * Inserts a MediaStore row with display name, MIME type and relative path, then copies the
     * file into it through content streams. It returns null, keeping the source, if the insert or
     * either stream open gives null.
     */
    @RequiresApi(Build.VERSION_CODES.R)
    private fun writeFileToScopedStorage(context: Context, mediaFile: File, exportType: MediaMergerUtil.ExportType) : StorageFile? {
        val extension = if(exportType == MediaMergerUtil.ExportType.AudioOnly) "aac" else "mp4"
        val mimeType = if(exportType == MediaMergerUtil.ExportType.AudioOnly) "audio/aac" else "video/mp4"
        val relativePath = getRelativePath(exportType)
        val collection = if(exportType == MediaMergerUtil.ExportType.AudioOnly) {
            MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
        } else {
            MediaStore.Video.Media.EXTERNAL_CONTENT_URI
        }
        // No _1 suffix search is done here, unlike the path-based export.
        val fileName = "${getExportFilename(mediaFile)}.$extension"
        val fileDetails = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, fileName)
            put(MediaStore.MediaColumns.MIME_TYPE, mimeType)
            put(MediaStore.MediaColumns.RELATIVE_PATH, relativePath)
        }
        val resolver = context.contentResolver
        val fileUri = resolver.insert(collection,
                fileDetails) ?: return null
        val source = Uri.fromFile(mediaFile)
        // The local file is opened through the resolver via a file URI. A null from either open
        // returns null before any delete.
        resolver.openInputStream(source)?.use { inputStream ->
            val outputStream = resolver.openOutputStream(fileUri) ?: return null
            outputStream.use { inputStream.copyTo(it) }
        } ?: return null
        mediaFile.delete()

        // The path is relative, for example Music/AudioFix/song_AudioFix.aac, not an absolute file
        // path.
        return StorageFile(fileUri, "${relativePath}/${fileName}")
    }

    /**
     * Audio goes under the Music directory and everything else under DCIM, each in an AudioFix
     * subfolder.
     */
    private fun getRelativePath(exportType: MediaMergerUtil.ExportType) : String {
        return "${if(exportType == MediaMergerUtil.ExportType.AudioOnly) Environment.DIRECTORY_MUSIC else Environment.DIRECTORY_DCIM}/AudioFix"
    }

    /**
     * For example, clip.mp4 gives clip_AudioFix, with no extension.
     */
    private fun getExportFilename(file: File) : String {
        return "${file.nameWithoutExtension}_AudioFix"
    }

}
