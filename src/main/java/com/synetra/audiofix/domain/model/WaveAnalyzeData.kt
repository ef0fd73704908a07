/*
 * Only overviewWave is a constructor property, so equals and copy ignore the other two fields.
 */
package com.synetra.audiofix.domain.model

data class WaveAnalyzeData(var overviewWave: ByteArray = byteArrayOf()) {
    var averageWave: ByteArray = byteArrayOf()
    var peakVolumeDb: Float = 0F
}
