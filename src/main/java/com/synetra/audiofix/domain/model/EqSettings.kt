/*
 * Holds mutable settings for six bands, each with its own level, on flag, frequency and Q, all
 * numbered alike.
 */
package com.synetra.audiofix.domain.model

class EqSettings {
    var band1Level: Float = 0f
    var band2Level: Float = 0f
    var band3Level: Float = 0f
    var band4Level: Float = 0f
    var band5Level: Float = 0f
    var band6Level: Float = 0f

    /**
     * On flags are nullable and start true, so readers must handle null as well as false.
     */
    var band1On: Boolean? = true
    var band2On: Boolean? = true
    var band3On: Boolean? = true
    var band4On: Boolean? = true
    var band5On: Boolean? = true
    var band6On: Boolean? = true

    /**
     * Default frequencies rise from band 1 to band 6, while every level starts at zero and every Q
     * at 0.8.
     */
    var band1Freq: Float = 50.0F
    var band2Freq: Float = 90.0F
    var band3Freq: Float = 350.0F
    var band4Freq: Float = 2500.0F
    var band5Freq: Float = 7000.0F
    var band6Freq: Float = 10000.0F

    var band1Q: Float = 0.8F
    var band2Q: Float = 0.8F
    var band3Q: Float = 0.8F
    var band4Q: Float = 0.8F
    var band5Q: Float = 0.8F
    var band6Q: Float = 0.8F
}
