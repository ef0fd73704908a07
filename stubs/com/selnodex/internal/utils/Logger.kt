/*
 * Stand-in for the Selnodex payments SDK (server-backed, not served here): holds the log level set
 * by Selnodex.setLogLevel. canLog(value) is true when that level's bit is switched on; the network
 * loggers beside it (src/main/java/com/selnodex/internal/utils) ask it before logging.
 */
package com.selnodex.internal.utils

import com.selnodex.utils.SelnodexLogLevel

internal object Logger {

    @Volatile
    var logLevel: Int = SelnodexLogLevel.NONE.value

    fun canLog(messageLogLevel: Int): Boolean =
        messageLogLevel != 0 && (logLevel and messageLogLevel) == messageLogLevel
}
