/*
 * Lets one task report its progress as a fraction or a percentage.
 */
package com.synetra.audiofix.utils

interface Sink {
    fun publish(progress: Float)
    fun publish(progress: Int)
}
