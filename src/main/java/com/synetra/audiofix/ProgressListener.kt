/*
 * Seeks the video when the user stops dragging, reading the progress as a percentage of the
 * duration. Starting a drag and changing the progress do nothing.
 */
package com.synetra.audiofix

import com.synetra.audiofix.presentation.base.BasePlayerFragment
import com.synetra.audiofix.views.ExoPlayerContentView
import com.synetra.audiofix.views.audiowave.OnProgressListener

class ProgressListener(private val fragment: BasePlayerFragment) : OnProgressListener {
    override fun onStartTracking(progress: Float) {}

    override fun onProgressChanged(progress: Float, fromUser: Boolean) {

    }

    override fun onStopTracking(progress: Float) {
        // For example, progress 25 on a duration of 200000 seeks to 50000.
        fragment.findViewById<ExoPlayerContentView>(R.id.videoPlayerView).seekTo(progress * fragment.findViewById<ExoPlayerContentView>(R.id.videoPlayerView).getDuration() / 100)
    }
}
