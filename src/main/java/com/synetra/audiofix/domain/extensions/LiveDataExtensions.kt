package com.synetra.audiofix.domain.extensions

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import com.synetra.audiofix.domain.model.Event

/**
 * Null values are dropped, so the callback never runs for a LiveData holding null.
 */
fun <T> LiveData<T>.observeNotNull(owner: LifecycleOwner, observer: (t: T) -> Unit) {
    observe(owner, Observer {
        it?.let { observer(it) }
    })
}

/**
 * Each Event reaches the callback once; redelivery after rotation yields null from getContentIfNotHandled
 * and is skipped.
 */
fun <T> LiveData<Event<T>>.observeEvent(owner: LifecycleOwner, onHandleEvent: (T) -> Unit) {
    observe(owner, Observer { event ->
        event?.getContentIfNotHandled()?.let {
            onHandleEvent(it)
        }
    })
}
