/*
 * Robolectric tests of the player screen, plus unit checks of Sampler, ProgressCollector and
 * MediaFile. The screen tests check the UI against the native engine's state through EngineState.
 * Most open an analysed video with openAnalysed, move the filter pager, slider, compare button or
 * EQ controls, and read back the selected effect, gain and band settings the engine holds.
 */
package com.synetra.audiofix.presentation.player

import android.os.Looper
import android.view.MotionEvent.ACTION_DOWN
import android.view.MotionEvent.ACTION_UP
import android.view.View
import android.widget.SeekBar
import android.widget.TextView
import androidx.core.view.children
import com.asksira.loopingviewpager.LoopingViewPager
import com.synetra.audiofix.R
import com.synetra.audiofix.presentation.base.EngineState
import com.synetra.audiofix.presentation.base.app
import com.synetra.audiofix.presentation.base.current
import com.synetra.audiofix.presentation.base.dialogText
import com.synetra.audiofix.presentation.base.feedVideo
import com.synetra.audiofix.presentation.base.find
import com.synetra.audiofix.presentation.base.idle
import com.synetra.audiofix.presentation.base.nav
import com.synetra.audiofix.presentation.base.openAnalysed
import com.synetra.audiofix.presentation.base.openVideo
import com.synetra.audiofix.presentation.base.touch
import com.synetra.audiofix.presentation.base.videoController
import com.synetra.audiofix.presentation.base.waitFor
import com.synetra.audiofix.utils.CommonSharedPreference
import com.synetra.audiofix.utils.MediaFile
import com.synetra.audiofix.utils.ProgressCollector
import com.synetra.audiofix.views.audiowave.AudioWaveView
import com.synetra.audiofix.views.audiowave.Sampler
import java.io.File
import java.time.Duration
import kotlin.math.roundToInt
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The player screen. All tests that load the native engine of the player are here (one JVM). */
@RunWith(RobolectricTestRunner::class)
class PlayerScreenTest {

    @After
    fun stop() = stopKoin()

    @Test
    fun openingAVideoAnalysesItAndShowsTheFiltersAndTheOverlayOnce() {
        val (_, player) = openAnalysed()
        assertTrue(EngineState.isInitialized())
        assertEquals(View.GONE, player.find<View>(R.id.progress_indicator).visibility)
        assertEquals("100%", player.find<TextView>(R.id.progress_value).text.toString())
        // A loud track (peak about 0 dB) needs no gain: the slider stands just below unity (50)
        assertEquals(48, player.find<SeekBar>(R.id.volume_SeekBar).progress)
        // Slider position 48 maps to a gain of 0.96, while unity gain sits at 50.
        assertEquals(0.96f, EngineState.volumeGain(), 0.001f)
        assertTrue(player.find<AudioWaveView>(R.id.playerVisualizer).scaledData.any { it > 0 })
        // One page per filter
        val names = app.resources.getStringArray(R.array.name_filter)
        val texts = app.resources.getStringArray(R.array.description_filter)
        // Compares as sets, so page order and any pages the looping pager repeats do not matter.
        assertEquals(names.indices.map { "${names[it]}: ${texts[it]}" }.toSet(), player.find<LoopingViewPager>(R.id.filterViewPager).children
            .map { "${it.findViewById<TextView>(R.id.filterTitleTextView).text}: ${it.findViewById<TextView>(R.id.filterDescriptionTextView).text}" }.toSet())
        assertEquals(View.VISIBLE, player.find<View>(R.id.overlayView).visibility)
        player.find<View>(R.id.btn_got_it).performClick()
        assertEquals(View.INVISIBLE, player.find<View>(R.id.overlayView).visibility)
        // The dismissal persists: a second opened video shows the overlay invisible from the
        // start.
        assertEquals(View.INVISIBLE, openVideo().current().find<View>(R.id.overlayView).visibility)
    }

    @Test
    fun analysisThatEndsWhileTheAppIsAwayIsShownOnReturn() {
        // Left as soon as the player opens, before any of its work is done
        val controller = videoController().create().start().postCreate(null).resume().pause()
        val player = controller.get().current() as PlayerFragment
        waitFor { player.find<TextView>(R.id.progress_value).text.toString() == "100%" } // extracted: the analysis runs
        // Spends one more second polling the looper while paused, giving the analysis time to
        // finish while the app is away.
        val end = System.currentTimeMillis() + 1000
        waitFor { System.currentTimeMillis() > end }
        // maxGain and the waveform are only required to appear after resuming.
        controller.resume().visible()
        waitFor { player.maxGain > 0 }
        assertEquals(View.GONE, player.find<View>(R.id.progress_indicator).visibility)
        assertTrue(player.find<AudioWaveView>(R.id.playerVisualizer).scaledData.isNotEmpty())
    }

    @Test
    fun filterPageCompareButtonAndLongPressSwitchTheEffect() {
        val (_, player) = openAnalysed()
        val pager = player.find<LoopingViewPager>(R.id.filterViewPager)
        val slider = player.find<SeekBar>(R.id.volume_SeekBar)
        // Page index 3 selects engine effect 2. There is no smooth scroll, and idle runs the
        // page-change callback.
        pager.setCurrentItem(3, false)
        idle()
        assertEquals(2, EngineState.selectedEffect())
        // Compare plays the original at unity gain while held
        player.find<View>(R.id.compareButton).touch(ACTION_DOWN)
        assertFalse(EngineState.isFxOn())
        assertEquals(50, slider.progress)
        assertEquals(1f, EngineState.volumeGain(), 0.001f)
        player.find<View>(R.id.compareButton).touch(ACTION_UP)
        assertEquals(2, EngineState.selectedEffect())
        assertEquals(48, slider.progress)
        // A long press on the filter card does the same
        pager.touch(ACTION_DOWN)
        // Advances the looper clock 400 ms with the finger still down, so the held press counts as
        // a long press.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
        assertFalse(EngineState.isFxOn())
        // While the long press holds, the grey-out view covers the pager.
        assertEquals(View.VISIBLE, player.find<View>(R.id.filterViewPagerGrayOut).visibility)
        pager.touch(ACTION_UP)
        assertEquals(2, EngineState.selectedEffect())
        assertEquals(View.GONE, player.find<View>(R.id.filterViewPagerGrayOut).visibility)
    }

    @Test
    fun eqPageIsLockedUntilBoughtThenDrivesTheEngineAndResets() {
        val (activity, player) = openAnalysed()
        val pager = player.find<LoopingViewPager>(R.id.filterViewPager)
        val band1 = player.find<SeekBar>(R.id.seekBar_band1)
        // Page 6 is the EQ page. Without the equalizer purchase, its band controls are disabled
        // and the purchase card is shown.
        pager.setCurrentItem(6, false)
        idle()
        assertEquals(View.VISIBLE, player.find<View>(R.id.layout_eq).visibility)
        assertEquals(View.VISIBLE, player.find<View>(R.id.cardView_eq_purchase).visibility)
        assertFalse(band1.isEnabled)
        // Exporting with the locked EQ page selected shows a warning dialog rather than the export
        // sheet.
        shadowOf(activity).clickMenuItem(R.id.action_export)
        assertEquals(activity.getString(R.string.purchase_equalizer_before_exports_warning), dialogText(android.R.id.message))
        player.find<View>(R.id.cardView_eq_purchase).performClick()
        assertEquals(activity.getString(R.string.subscription_equalizer_dialog_message), dialogText(R.id.message))

        CommonSharedPreference(app).setEqualizerSubscription(true) // as BillingUtil records an EQ purchase
        // Moving away and back makes the page read the purchase flag again.
        pager.setCurrentItem(1, false)
        pager.setCurrentItem(6, false)
        idle()
        assertEquals(View.GONE, player.find<View>(R.id.cardView_eq_purchase).visibility)
        assertTrue(band1.isEnabled)
        band1.progress = 73
        // Both checks fit level = (progress - 50) / 10: 73 gives 2.3 and 0 gives -5.
        assertEquals(2.3f, EngineState.bandLevel(1), 1e-4f)
        band1.progress = 0
        assertEquals(-5f, EngineState.bandLevel(1), 1e-4f)
        player.find<View>(R.id.textView1_band2).performClick()
        val frequency = player.find<SeekBar>(R.id.seekBar_frequency_drawer_eq)
        val q = player.find<SeekBar>(R.id.seekBar_q_drawer_eq)
        // Tapping band 2's label opens the drawer loaded with that band's settings.
        assertEquals(90 to 7, frequency.progress to q.progress) // the band's 90 Hz and Q 0.8
        frequency.progress = 120
        q.progress = 14
        assertEquals(120f, EngineState.bandFreq(2), 1e-4f)
        // Frequency progress is taken directly as Hz. Q progress 14 gives 1.5 and 7 gave 0.8, both
        // fitting (progress + 1) / 10.
        assertEquals(1.5f, EngineState.bandQ(2), 1e-4f)
        player.find<View>(R.id.button_reset_eq).performClick()
        // Reset returns band 1's level to 0 and band 2 to 90 and 0.8.
        assertEquals(listOf(0f, 90f, 0.8f), listOf(EngineState.bandLevel(1), EngineState.bandFreq(2), EngineState.bandQ(2)))
    }

    @Test
    fun aVideoWithoutSoundEndsInTheErrorAndLeavesThePlayer() {
        val activity = openVideo("silent.mp4", withAudio = false)
        // Without an audio track the player gives up and navigates back to the list, showing a
        // toast.
        waitFor { activity.nav().currentDestination?.id == R.id.video_list_fragment }
        assertEquals("The video has no audio track", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun volumeSliderAndGainConvertBothWays() {
        val (_, player) = openAnalysed()
        for (gain in listOf(0.5f, 1f, 2.5f, 4f)) {
            // Each gain goes through gainToPercentage to a slider position, then back through the
            // slider listener. After rounding to a whole step, the engine's gain must land within
            // 0.001 of the original.
            player.find<SeekBar>(R.id.volume_SeekBar).progress = (100 * player.gainToPercentage(gain, player.maxGain.toFloat())).roundToInt()
            assertEquals(gain, EngineState.volumeGain(), 0.001f)
        }
    }

    @Test
    fun samplerAveragesMagnitudesDownToTheTargetSize() {
        // 10 buckets of 10 bytes, bucket k holding +-10k
        val data = ByteArray(100) { i -> (i / 10 * 10 * (if (i % 2 == 0) 1 else -1)).toByte() }
        assertArrayEquals(ByteArray(10) { (it * 10).toByte() }, Sampler.downSample(data, 10))
        // Every 10th byte read: the last bucket too
        assertArrayEquals(ByteArray(10) { 50 }, Sampler.downSample(ByteArray(1005) { 50 }, 10))
        // A target longer than the input keeps the input bytes and pads the rest with 0.
        assertArrayEquals(byteArrayOf(3, 4, 0), Sampler.downSample(byteArrayOf(3, 4), 3))
    }

    @Test
    fun progressIsTheWeightedAverageOfItsSinks() {
        val seen = mutableListOf<Float>()
        // Setting -1 lifts the minimum delay between reports, so each publish is seen after one
        // idle.
        val collector = ProgressCollector { seen += it }.apply { minDelayMsec = -1 }
        val encode = collector.createSink(9)
        val merge = collector.createSink(5)
        // With weights 9 and 5, encode at 1 gives 9 / 14.
        encode.publish(1f)
        idle()
        assertEquals(9f / 14, seen.last(), 1e-4f)
        // An Int publish is a percent, so 50 counts as half: (9 + 5 * 0.5) / 14 = 11.5 / 14.
        merge.publish(50)
        idle()
        assertEquals(11.5f / 14, seen.last(), 1e-4f)
        // Removing a sink drops its weight as well: 5 * 0.5 / 5 = 0.5.
        collector.removeSink(encode)
        idle()
        assertEquals(0.5f, seen.last(), 1e-4f)
    }

    @Test
    fun mediaFileSwapsWidthAndHeightOfARotatedVideo() {
        // At 90 and 270 degrees the reported 1920x1080 is swapped to 1080x1920; at 180 it is kept.
        for ((rotation, size) in mapOf(90 to (1080 to 1920), 270 to (1080 to 1920), 180 to (1920 to 1080))) {
            val file = MediaFile(feedVideo("r$rotation.mp4", rotation = rotation, width = 1920, height = 1080), File("unused.wav"))
            assertEquals(size, file.videoWidth to file.videoHeight)
        }
    }
}
