/*
 * Writes request and response messages to the debug log, each gated by its own level check; the
 * message lambda runs only when that level passes.
 */
package com.selnodex.internal.utils

import android.util.Log
import com.selnodex.utils.SelnodexLogLevel

internal class DefaultNetworkLogger : NetworkLogger {

    override fun logRequest(msg: () -> String) {
        if (Logger.canLog(SelnodexLogLevel.REQUESTS.value)) {
            Log.d("Selnodex_v1.11.0", msg())
        }
    }

    override fun logResponse(msg: () -> String) {
        if (Logger.canLog(SelnodexLogLevel.RESPONSES.value)) {
            Log.d("Selnodex_v1.11.0", msg())
        }
    }
}
