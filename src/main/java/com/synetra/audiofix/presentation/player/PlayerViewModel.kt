/*
 * Holds the chosen video Uri in a SingleLiveData, posted from any thread so that each value
 * reaches an observer once.
 */
package com.synetra.audiofix.presentation.player

import android.net.Uri
import androidx.lifecycle.LiveData
import com.synetra.audiofix.presentation.base.BaseViewModel

class PlayerViewModel : BaseViewModel() {

    private val _videoUriLiveData = SingleLiveData<Uri>()
    val videoUriLiveData: LiveData<Uri> = _videoUriLiveData

    fun setVideoUri(videoUri: Uri?) {
        _videoUriLiveData.postValue(videoUri)
    }
}
