package com.synetra.audiofix.views.audiowave

/**
 * Interface to listen down-sampling task progress
 */
interface OnSamplingListener {
    /**
     * Called when down-sampling task ends
     */
    fun onComplete()
}
