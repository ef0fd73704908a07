/*
 * Writes request and response messages to the debug log, both gated by the analytics level rather
 * than separate request and response levels.
 */
package com.selnodex.internal.utils

import android.util.Log
import com.selnodex.utils.SelnodexLogLevel

internal class KinesisNetworkLogger : NetworkLogger {

    override fun logRequest(msg: () -> String) {
        if (Logger.canLog(SelnodexLogLevel.ANALYTICS.value)) {
            Log.d("Selnodex_v1.11.0", msg())
        }
    }

    override fun logResponse(msg: () -> String) {
        if (Logger.canLog(SelnodexLogLevel.ANALYTICS.value)) {
            Log.d("Selnodex_v1.11.0", msg())
        }
    }

}
