package com.synetra.audiofix.utils

import android.util.Log
import com.google.firebase.crashlytics.FirebaseCrashlytics
import timber.log.Timber

/**
 * Timber tree for release builds: only warnings and errors are kept, and they go to the crash
 * reporter; an attached throwable is recorded as a non-fatal.
 */
class ReleaseTree : Timber.Tree() {

    override fun isLoggable(tag: String?, priority: Int): Boolean =
        priority == Log.WARN || priority == Log.ERROR || priority == Log.ASSERT

    override fun log(priority: Int, tag: String?, message: String, t: Throwable?) {
        // Checked again so a direct call to log still drops lower priorities.
        if (!isLoggable(tag, priority)) return
        FirebaseCrashlytics.getInstance().log(if (tag != null) "$tag: $message" else message)
        // The message is logged first, so it comes before the recorded exception in the report.
        if (t != null) FirebaseCrashlytics.getInstance().recordException(t)
    }
}
