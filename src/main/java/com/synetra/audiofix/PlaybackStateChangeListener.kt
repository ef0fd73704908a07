package com.synetra.audiofix

import com.synetra.audiofix.presentation.base.BasePlayerFragment
import com.synetra.audiofix.views.ExoPlayerContentView

class PlaybackStateChangeListener(private val activity: BasePlayerFragment) : ExoPlayerContentView.OnPlaybackStateChangeListener {
    override fun setPlayState(playing: Boolean) {
        activity.onPlayPause(playing)
        // Position tracking runs only while playback is active.
        activity.tracking = playing
    }

    override fun setNewPositionState(currentPosition: Double) {
        activity.onPositionChanged(currentPosition)
    }

    override fun setStopState() {
        activity.onStopPlaying()
        // Resets the reference positions so the next tracking diffs start from zero.
        activity.lastVideoTrackPosition = 0.0
        activity.lastAudioTrackPosition = 0.0
    }
}
