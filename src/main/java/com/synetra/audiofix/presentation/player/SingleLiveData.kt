/*
 * A MutableLiveData that hands each non-null value to an observer once. After handling it, the
 * wrapper posts null, and observers skip null values.
 */
package com.synetra.audiofix.presentation.player

import androidx.annotation.MainThread
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer

class SingleLiveData<T> : MutableLiveData<T>() {

    @MainThread
    override fun observe(owner: LifecycleOwner, observer: Observer<in T>) {
        super.observe(owner, Observer<T> {
            if (it != null) {
                observer.onChanged(it)
                this.postValue(null)
            }
        })
    }
}
