/*
 * Holds a six-band equalizer setting, with an on flag, a level, a frequency and a Q for each band.
 */
package com.synetra.audiofix.models

class EqSettings {
    /**
     * Every band starts on, at level 0.0, with Q 0.8. The on flags are nullable, so readers must
     * handle null.
     */
    var band1On: Boolean? = true
    var band2On: Boolean? = true
    var band3On: Boolean? = true
    var band4On: Boolean? = true
    var band5On: Boolean? = true
    var band6On: Boolean? = true

    var band1Level: Float = 0.0f
    var band2Level: Float = 0.0f
    var band3Level: Float = 0.0f
    var band4Level: Float = 0.0f
    var band5Level: Float = 0.0f
    var band6Level: Float = 0.0f

    /**
     * Default frequencies rise from 50 at band 1 to 10000 at band 6.
     */
    var band1Freq: Float = 50f
    var band2Freq: Float = 90f
    var band3Freq: Float = 350f
    var band4Freq: Float = 2500f
    var band5Freq: Float = 7000f
    var band6Freq: Float = 10000f

    var band1Q: Float = 0.8f
    var band2Q: Float = 0.8f
    var band3Q: Float = 0.8f
    var band4Q: Float = 0.8f
    var band5Q: Float = 0.8f
    var band6Q: Float = 0.8f
}
