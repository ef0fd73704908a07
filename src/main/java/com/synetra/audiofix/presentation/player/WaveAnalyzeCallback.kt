package com.synetra.audiofix.presentation.player

/**
 * Receives Float progress updates while a wave analysis runs.
 */
interface WaveAnalyzeCallback{
    fun onProgress(progress:Float)
}
