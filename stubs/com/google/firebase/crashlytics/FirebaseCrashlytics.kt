/*
 * Stand-in for Firebase Crashlytics. The served SDK cannot start without a Firebase project file
 * (google-services.json) and the build id its Gradle plugin writes, so this stand-in keeps the
 * calls the app makes (getInstance, setUserId, recordException, log) and writes them to the
 * device log (android.util.Log, tag "Crashlytics") instead of sending reports.
 */
package com.google.firebase.crashlytics

import android.util.Log

class FirebaseCrashlytics private constructor() {

    fun setUserId(identifier: String) {
        Log.d(TAG, "setUserId: $identifier")
    }

    fun recordException(throwable: Throwable) {
        Log.e(TAG, "recordException (non-fatal)", throwable)
    }

    fun log(message: String) {
        Log.i(TAG, message)
    }

    companion object {
        private const val TAG = "Crashlytics"

        private val instance = FirebaseCrashlytics()

        /**
         * Never throws, unlike Firebase Crashlytics, whose getInstance throws when the default
         * FirebaseApp is not initialized.
         */
        @JvmStatic
        fun getInstance(): FirebaseCrashlytics = instance
    }
}
