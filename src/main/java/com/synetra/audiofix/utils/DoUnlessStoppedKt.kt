@file:JvmName("DoUnlessStoppedKt")

package com.synetra.audiofix.utils

/**
 * Calls the toExec block after the specified delay if not stopped
 *
 * @param delayMsec delay in milliseconds, defaults to [MIN_DELAY]
 * @param toExec operation to execute after the interval of time passed
 * @return function to call to stop the execution if called before [delayMsec] milliseconds
 */
fun doUnlessStopped(delayMsec: Int = MIN_DELAY, toExec: () -> Unit): () -> Unit {
    // Creates a Handler, so call this from a thread with a Looper.
    val stopped = DoUnlessStopped(delayMsec,toExec)
    stopped.schedule()
    // Calling this after toExec has run has no effect.
    return { stopped.cancel() }
}

/**
 * Default delay in msec
 */
private const val MIN_DELAY = 500
