/*
 * Passes player playback events to a BasePlayerFragment. Play and pause also set the fragment's
 * tracking flag, position updates are passed on, and a stop resets the stored last video and audio
 * positions to zero.
 */
package com.synetra.audiofix

import com.synetra.audiofix.presentation.base.BasePlayerFragment
import com.synetra.audiofix.views.ExoPlayerContentView

class PlaybackStateChangeListener(private val fragment: BasePlayerFragment) : ExoPlayerContentView.OnPlaybackStateChangeListener {
    override fun setPlayState(playing: Boolean) {
        fragment.onPlayPause(playing)
        fragment.tracking = playing
    }

    override fun setNewPositionState(currentPosition: Double) {
        fragment.onPositionChanged(currentPosition)
    }

    override fun setStopState() {
        fragment.onStopPlaying()
        fragment.lastVideoTrackPosition = 0.0
        fragment.lastAudioTrackPosition = 0.0
    }
}
