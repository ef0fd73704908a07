/*
 * Stand-in for the Selnodex payments SDK (server-backed, not served here): log level enum.
 * Each level is a bit; `value` is what Logger.canLog checks. ALL holds every bit, NONE none.
 */
package com.selnodex.utils

enum class SelnodexLogLevel(val value: Int) {
    NONE(0),
    ERROR(1),
    ANALYTICS(2),
    REQUESTS(4),
    RESPONSES(8),
    ALL(1 or 2 or 4 or 8)
}
