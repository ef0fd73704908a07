/*
 * Gives ViewModels an error message stream: onHandleError posts a message, and observers of
 * errorLiveData receive it on the main thread.
 */
package com.synetra.audiofix.presentation.base

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

abstract class BaseViewModel : ViewModel() {

    private val _errorLiveData = MutableLiveData<String>()
    val errorLiveData: LiveData<String>
        get() = _errorLiveData

    fun onHandleError(message: String?) {
        _errorLiveData.postValue(message)
    }

}
