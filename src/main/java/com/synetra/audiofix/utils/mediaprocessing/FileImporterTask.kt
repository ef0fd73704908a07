/*
 * Turns a Uri into a filesystem path on a background thread and reports the result to a callback.
 * Storage-access content is first copied into a temp file in the cache directory, and that file's
 * path is resolved. Local Uris are resolved directly. An IOException is stored during
 * doInBackground and checked in onPostExecute, where it replaces onFinish with onError. Progress
 * messages for the copy go to the callback's onMessage.
 */
package com.synetra.audiofix.utils.mediaprocessing

import android.content.Context
import android.net.Uri
import android.os.AsyncTask
import android.os.Handler
import com.crashlytics.android.Crashlytics
import com.synetra.audiofix.utils.RealPathUtil
import com.synetra.audiofix.utils.doUnlessStopped
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream

class FileImporterTask(
        private val context: Context,
        private val fromStorageAccess: Boolean,
        private val callback: FileImporterCallback
) : AsyncTask<Uri, Int, String?>() {

    /**
     * Written on the worker thread and read in onPostExecute; AsyncTask orders these two steps, so
     * no extra locking is used.
     */
    private var exception: Exception? = null
    /**
     * Set only for storage-access imports; it holds the function returned by doUnlessStopped and
     * is invoked once the input stream is open.
     */
    private var toastStopper: (() -> Unit)? = null
    /**
     * Created with no explicit Looper, so it binds to the thread that constructs the task, and
     * posts from doInBackground run there.
     */
    private val handler = Handler()

    override fun onPreExecute() {
        super.onPreExecute()

        if (fromStorageAccess) {
            toastStopper = doUnlessStopped(2000) {
                callback.onMessage("Downloading file...")
            }
        }

    }

    override fun doInBackground(vararg params: Uri?): String? {

        // Only the first Uri is used; executing with no Uri or a null one throws here.
        val uri = params[0]!!

        if (fromStorageAccess) {

            // Content picked through the storage access framework is copied into a temp file in the cache

            val outputFile = File.createTempFile("prefix", "extension", context.cacheDir)

            try {
                Crashlytics.log("It is from storage access")
                context.contentResolver.openInputStream(uri).use { stream ->

                    toastStopper?.let {
                        // The stopper runs and the finish message is posted as soon as the stream
                        // opens, before any bytes are copied. The post moves the callback off the
                        // worker thread.
                        it.invoke()
                        handler.post {
                            callback.onMessage("Download finished")
                        }
                    }

                    // A null stream from the resolver counts as a missing file.
                    copyInputStreamToFile(stream ?: throw FileNotFoundException("No stream for $uri"), outputFile)
                }

                RealPathUtil.getRealPathFromURI(context, Uri.fromFile(outputFile))
            } catch (e: IOException) {
                // A missing file or a read error is stored for onError.
                exception = e
                e.printStackTrace()
                Crashlytics.logException(e)
                // Returning null leaves the result null, so onPostExecute reports the stored
                // exception instead.
                return null
            }

            Crashlytics.log("It is from storage access")
            return RealPathUtil.getRealPathFromURI(context, Uri.fromFile(outputFile))

        } else {
            Crashlytics.log("It is local")
            // Local Uris are resolved as given, with no copy.
            return RealPathUtil.getRealPathFromURI(context, uri)
        }
    }

    override fun onPostExecute(result: String?) {
        super.onPostExecute(result)

        // A stored exception takes precedence: onError fires and onFinish is skipped, so each
        // completed run gets only one of the two.
        exception?.let {
            callback.onError(it)
            return
        }
        callback.onFinish(result)
    }

    private fun copyInputStreamToFile(inputStream: InputStream, file: File) {
        FileOutputStream(file).use { outputStream ->
            val buffer = ByteArray(1024)
            var length: Int = inputStream.read(buffer)
            // read returns -1 at the end of the stream, which ends the loop. For example, 2500
            // bytes are written as chunks of 1024, 1024 and 452.
            while (length > 0) {
                outputStream.write(buffer, 0, length)
                length = inputStream.read(buffer)
            }
        }
    }

    /**
     * onMessage may arrive before the single onFinish or onError that ends a run.
     */
    interface FileImporterCallback {
        fun onFinish(realPath: String?)
        fun onError(error: Exception)
        fun onMessage(message: String)
    }
}
