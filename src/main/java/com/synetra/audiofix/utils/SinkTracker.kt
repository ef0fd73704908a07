/*
 * Keeps a sink's weight and last published progress for averaging.
 */
package com.synetra.audiofix.utils

internal class SinkTracker(
    var weight: Int,
    var progress: Float,
    var start: Long
)
