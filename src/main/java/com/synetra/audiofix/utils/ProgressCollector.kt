/*
 * Merges progress from several weighted sinks into one throttled value that is delivered to a
 * listener. Callers get a Sink from createSink, publish through it, and remove it when done. Each
 * change recomputes the weighted average under the sinks lock. A value is posted only if it moved
 * by more than epsilon, lies in 0..1 and the delay has passed.
 */
package com.synetra.audiofix.utils

import android.os.Handler
import kotlin.math.abs

class ProgressCollector(
    private val listener: (Float) -> Unit
) {
    var epsilon: Float = DEFAULT_EPSILON
    var minDelayMsec: Int = DEFAULT_MIN_DELAY_MSEC

    private var lastBroadcastTime = 0L
    /**
     * Starts at -1 so that the first valid value differs from it.
     */
    private var lastProgress = -1f
    /**
     * The no-argument Handler binds to the constructing thread's Looper, so the listener runs on
     * that thread.
     */
    private val handler = Handler()
    private var lastProgressRunnable: Runnable? = null

    internal val sinks = mutableMapOf<Sink, SinkTracker>()

    fun createSink(weight: Int = 1): Sink {
        validateWeight(weight)
        return synchronized(sinks) {
            createSink().also {
                sinks[it] = SinkTracker(weight, 0f, 0L)
                calculateAndBroadcastProgress()
            }
        }
    }

    fun removeSink(sink: Sink) {
        synchronized(sinks) {
            sinks.remove(sink)
            calculateAndBroadcastProgress()
        }
    }

    fun updateWeight(sink: Sink, weight: Int) {
        validateWeight(weight)

        synchronized(sinks) {
            runIfValid(sink) {
                it.weight = weight
                calculateAndBroadcastProgress()
            }
        }
    }

    private fun createSink(): Sink {
        return object : Sink {
            override fun publish(progress: Float) {
                synchronized(sinks) {
                    runIfValid(this) {
                        sinks[this]?.progress = progress
                        calculateAndBroadcastProgress()
                    }
                }
            }

            /**
             * Takes a percentage, so 50 becomes 0.5.
             */
            override fun publish(progress: Int) {
                publish(progress / 100.0f)
            }
        }
    }

    // Overall progress is the weighted average of all registered sinks
    internal fun calculateAndBroadcastProgress() {
        synchronized(sinks) {
            // For example, weights 1 and 3 at progress 1.0 and 0.2 give (1.0 + 0.6) / 4 = 0.4.
            // With no sinks the result is NaN, which canBroadcast rejects.
            val progress = sinks.values.sumByFloat { it.progress * it.weight } / sinks.values.sumBy { it.weight }

            if (canBroadcast(progress)) {
                lastProgress = progress
                lastBroadcastTime = System.currentTimeMillis()
                broadcast(progress)
            }
        }
    }

    private fun canBroadcast(progress: Float): Boolean {
        val progressChanged = floatIsDifferent(progress, lastProgress, epsilon)
        // Throttles broadcasts to at most one per minDelayMsec, except the final 100%, which is
        // never dropped.
        val minTimeOuted = System.currentTimeMillis() > lastBroadcastTime + minDelayMsec || progress == 1f
        val progressValid = progress in 0f..1f

        return progressChanged && minTimeOuted && progressValid
    }

    private fun broadcast(progress: Float) {
        synchronized(handler) {
            // Dropping the pending post means only the newest value reaches the listener.
            lastProgressRunnable?.run { handler.removeCallbacks(this) }
            lastProgressRunnable = Runnable { listener(progress) }
            handler.post(lastProgressRunnable!!)
        }
    }

    private fun validateWeight(weight: Int) {
        require(weight >= 1) { "Weight $weight is less than 1" }
    }

    /**
     * Throws when the sink was never created here or was already removed.
     */
    internal fun runIfValid(sink: Sink, operation: (SinkTracker) -> Unit) {
        val sinkTracker = sinks[sink]
        if (sinkTracker == null) {
            throw IllegalArgumentException("Sink not (or no longer) registered to this collector")
        }
        operation(sinkTracker)
    }
}

private inline fun <T> Iterable<T>.sumByFloat(selector: (T) -> Float): Float {
    var sum = 0.0f
    for (element in this) {
        sum += selector(element)
    }
    return sum
}

private const val DEFAULT_EPSILON = 0.01f
private const val DEFAULT_MIN_DELAY_MSEC = 250

internal fun floatIsDifferent(f1: Float, f2: Float, epsilon: Float): Boolean {
    return when {
        // Equal values are never different. Otherwise, with epsilon 0.01, 0.5 and 0.505 are not
        // different, but 0.5 and 0.52 are.
        f1.compareTo(f2) != 0 -> {
            abs(f1 - f2) > epsilon
        }
        else -> {
            false
        }
    }
}
