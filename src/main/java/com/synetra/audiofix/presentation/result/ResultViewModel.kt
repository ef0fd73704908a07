/*
 * Holds export result state for the result screen: the output Uri, its MIME type and a displayable
 * file path. Each setter uses postValue, so it may be called from any thread, and the values
 * arrive on the main thread later.
 */
package com.synetra.audiofix.presentation.result

import android.net.Uri
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.synetra.audiofix.presentation.base.BaseViewModel

class ResultViewModel : BaseViewModel() {

    private val _resultLiveData = MutableLiveData<Uri>()
    val resultLiveData: LiveData<Uri> = _resultLiveData

    private val _mediaTypeLiveData = MutableLiveData<String>()
    val mediaTypeLiveData: LiveData<String> = _mediaTypeLiveData

    private val _filePathLiveData = MutableLiveData<String>()
    val filePathLiveData: LiveData<String> = _filePathLiveData

    /**
     * This stays null until it is assigned. Only true shows the share button.
     */
    var isShareEnable: Boolean?= null

    fun setResult(resultFile: Uri) {
        _resultLiveData.postValue(resultFile)
    }

    fun setMediaType(mediaType: String) {
        _mediaTypeLiveData.postValue(mediaType)
    }
    fun setFilePath(path: String) {
        _filePathLiveData.postValue(path)
    }

}
