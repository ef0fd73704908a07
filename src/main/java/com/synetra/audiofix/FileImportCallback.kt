/*
 * Handles the results of FileImporterTask for one imported Uri and passes them to PlayerActivity.
 * Messages become short toasts, a finished import starts the player setup, and an error closes the
 * screen.
 */
package com.synetra.audiofix

import android.net.Uri
import android.os.AsyncTask
import android.widget.Toast
import com.crashlytics.android.Crashlytics
import com.synetra.audiofix.utils.mediaprocessing.FileImporterTask

class FileImportCallback(val data: Uri, private val activity: PlayerActivity) : FileImporterTask.FileImporterCallback {
    override fun onMessage(message: String) {
        Toast.makeText(activity, message, Toast.LENGTH_SHORT).show()
    }

    override fun onFinish(realPath: String?) {

        Crashlytics.log("Real path: $realPath")

        activity.initSuperpowered()
        // When no real file path was found, the Uri's string form is used instead.
        activity.queryVideos(realPath ?: data.toString())               //If we can't get the real path
        // The thread pool executor is used, so this task does not queue behind other AsyncTasks on
        // the default serial executor.
        activity.initPlayersPositionTracking.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
    }

    override fun onError(exception: Exception) {
        activity.showErrorAndClose(exception.message ?: "Error importing file")
    }
}
