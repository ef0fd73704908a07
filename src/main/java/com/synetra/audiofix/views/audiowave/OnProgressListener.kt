package com.synetra.audiofix.views.audiowave

/**
 * Touch tracking on the [AudioWaveView]; every progress is a percentage from 0 to 100.
 */
interface OnProgressListener {
    fun onStartTracking(progress: Float)

    /**
     * AudioWaveView always passes true here.
     */
    fun onProgressChanged(progress: Float, fromUser: Boolean)

    fun onStopTracking(progress: Float)
}
