/*
 * Stand-in for the Selnodex payments SDK (server-backed, not served here): the error handed to
 * callbacks. A Throwable, so callers can pass it straight to Timber.
 */
package com.selnodex.utils

class SelnodexError(message: String, cause: Throwable? = null) : Exception(message, cause)
