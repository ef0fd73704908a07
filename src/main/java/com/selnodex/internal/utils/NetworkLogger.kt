/*
 * Declares request and response logging for implementers, with a shared default that sends error
 * messages to the error log.
 */
package com.selnodex.internal.utils

import android.util.Log
import com.selnodex.utils.SelnodexLogLevel

internal interface NetworkLogger {

    fun logRequest(msg: () -> String)
    fun logResponse(msg: () -> String)

    fun logError(msg: () -> String) {
        if (Logger.canLog(SelnodexLogLevel.ERROR.value)) {
            Log.e("Selnodex_v1.11.0", msg())
        }
    }
}
