/*
 * Wraps a value so getContentIfNotHandled returns it once, then null afterwards.
 */
package com.synetra.audiofix.domain.model

class Event<T>(private val data: T) {
    private var hasBeenHandled = false

    fun getContentIfNotHandled(): T? {
        return if (hasBeenHandled) {
            null
        } else {
            hasBeenHandled = true
            data
        }
    }
}
