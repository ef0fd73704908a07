package com.synetra.audiofix.presentation.player

import android.view.View
import android.widget.SeekBar
import android.widget.TextView
import com.synetra.audiofix.R
import com.synetra.audiofix.presentation.base.EngineState
import com.synetra.audiofix.presentation.base.find
import com.synetra.audiofix.presentation.base.openAnalysed
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner

/** Job J6, the player screen. All tests that load the native engine of the player are here (one JVM). */
@RunWith(RobolectricTestRunner::class)
class PlayerScreenTest {

    @After
    fun stop() = stopKoin()

    @Test
    fun openingAVideoAnalysesItAndShowsTheFilters() {
        val (_, player) = openAnalysed()
        assertTrue(EngineState.isInitialized())
        assertEquals(View.GONE, player.find<View>(R.id.progress_indicator).visibility)
        assertEquals("100%", player.find<TextView>(R.id.progress_value).text.toString())
        // A loud track (peak about 0 dB) needs no gain: the slider stands just below unity (50)
        assertEquals(48, player.find<SeekBar>(R.id.volume_SeekBar).progress)
        assertEquals(0.96f, EngineState.volumeGain(), 0.001f)
    }
}
