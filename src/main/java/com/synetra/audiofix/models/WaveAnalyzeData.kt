/*
 * Holds two waveform byte arrays and a peak volume value.
 */
package com.synetra.audiofix.models

data class WaveAnalyzeData(var overviewWave: ByteArray = byteArrayOf()) {
    /**
     * Equality and hashCode compare only the contents of overviewWave. Instances that differ only
     * in averageWave or peakVolumeDb are equal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is WaveAnalyzeData) return false

        if (!overviewWave.contentEquals(other.overviewWave)) return false

        return true
    }

    override fun hashCode(): Int {
        return overviewWave.contentHashCode()
    }

    var averageWave = byteArrayOf()
    var peakVolumeDb = 0.0f
}
