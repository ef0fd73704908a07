/*
 * Loads the video list from the GetVideoList use case on a background thread and exposes the
 * result to the UI as read-only LiveData.
 */
package com.synetra.audiofix.presentation.videolist

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope

import com.synetra.audiofix.domain.model.VideoFile
import com.synetra.audiofix.domain.usecase.GetVideoList
import com.synetra.audiofix.presentation.base.BaseViewModel

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class VideoListViewModel(private val getVideoList: GetVideoList) : BaseViewModel() {
    private val _videoListLiveData = MutableLiveData<List<VideoFile>>()
    val videoListLiveData: LiveData<List<VideoFile>> = _videoListLiveData

    fun requestVideoList() {
        // The load runs on the IO dispatcher inside viewModelScope, so it is cancelled when the
        // view model is cleared. postValue is used because setValue may only be called on the main
        // thread. If two posts arrive before the main thread handles the first, only the later
        // list is delivered.
        viewModelScope.launch(Dispatchers.IO) {
            _videoListLiveData.postValue(getVideoList())
        }
    }
}
