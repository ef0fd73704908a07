/*
 * Imports a picked Uri on a background IO coroutine, copying Storage Access content into the app
 * cache so callers get a file Uri. Uris not from Storage Access pass through unchanged. Copy
 * failures are logged and sent to onErrorCallback. onFinishCallback then still runs with null, so
 * callers see both callbacks on error. Both callbacks run on an IO dispatcher thread.
 */
package com.synetra.audiofix.utils.processingUtils

import android.content.Context
import android.net.Uri
import com.synetra.audiofix.utils.FileUtil
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import okio.buffer
import okio.sink
import okio.source
import timber.log.Timber
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException

class FileImporterTask(private val context: Context,
                       private val fromStorageAccess: Boolean,
                       private val onFinishCallback: ((uri: Uri?) -> Unit),
                       private val onErrorCallback: ((errorString: String) -> Unit))
{
    /**
     * Each call builds a fresh scope, so the returned Job is the only handle for cancelling the
     * import.
     */
    fun startFileImporting(uri: Uri) = CoroutineScope(Dispatchers.IO).launch {
        val processedUri = if(fromStorageAccess){
            // Copy the picked content into the cache dir so it can be used as a plain file
            val fileName = FileUtil.getFileName(context, uri)
                ?.let { File(it).name }
                ?.takeUnless { it.isEmpty() || it == "." || it == ".." }
            // Keeping only the last path segment and rejecting blank or dot names keeps the copy
            // inside cacheDir. Otherwise the name is "file_" plus the current milliseconds. A
            // cached file with the same name is overwritten.
            val newFile = File(context.cacheDir, fileName ?: "file_${System.currentTimeMillis()}")
            try {
                // A null stream counts as a missing file; it and any other IOException reach
                // onErrorCallback.
                context.contentResolver.openInputStream(uri).use { stream ->
                    (stream ?: throw FileNotFoundException("No stream for $uri")).source().use { source ->
                        newFile.sink().buffer().use { sink ->
                            sink.writeAll(source)
                        }
                    }
                }
                Uri.fromFile(newFile)
            } catch (ioException: IOException){
                Timber.e(ioException)
                onErrorCallback(ioException.localizedMessage ?: ioException.toString())
                null
            }
        } else {
            uri
        }
        // Reached after a failed copy too, with null.
        onFinishCallback(processedUri)
    }
}
