package com.synetra.audiofix.domain.extensions

import java.util.Locale
import java.util.concurrent.TimeUnit

/**
 * Milliseconds as minutes and seconds, "mm:ss", the way the player shows its times: 125000 gives
 * "02:05".
 */
fun Long.toDuration(): String = String.format(
    Locale.getDefault(), "%02d:%02d",
    TimeUnit.MILLISECONDS.toMinutes(this),
    TimeUnit.MILLISECONDS.toSeconds(this) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(this))
)
