@file:JvmName("SamplerKt")

package com.synetra.audiofix.views.audiowave

import android.os.Handler
import android.os.Looper

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Executor to run a [Sampler] task in background
 */
internal val SAMPLER_THREAD: ExecutorService = Executors.newSingleThreadExecutor()

/**
 * Handler to wrap a sampler callback in main thread
 */
internal val MAIN_THREAD: Handler = Handler(Looper.getMainLooper())

internal val Byte.abs: Byte
    get() = when(val value = toInt()) {
        // -128 has no positive Byte counterpart, so it maps to 127.
        Byte.MIN_VALUE.toInt() -> Byte.MAX_VALUE// avoid overflow
        in -127 until 0 -> (-value).toByte()
        else -> this
    }

/**
 * Paste given data in this array
 *
 * @return this array
 */
internal infix fun ByteArray.paste(data: ByteArray): ByteArray {
    var idx = 0
    // An empty receiver yields a new empty array, not this one.
    if (isEmpty()) {
        return byteArrayOf()
    }

    // Every position not covered by data keeps its old value, folded to its magnitude.
    forEach {
        this[idx] = if (idx in data.indices) {
            data[idx]
        } else {
            it.abs
        }
        idx++
    }

    return this
}
