/*
 * Wraps a native audio engine, loaded when the fragment is constructed, with the player screen's
 * controls: the volume slider, the filter pager, the compare button and the equalizer all end in
 * external calls. The volume slider's 0–100 progress becomes a gain through percentageToGain,
 * bounded by maxGain. The compare button and a long press on the pager share
 * lastVolumeSeekBarProgress and longPressed, so the slider and effect can be restored when the
 * touch ends. onCreate must run before any listener fires, because it sets localStorage and the
 * output sample rate and buffer size. onPause, onStop and onDestroy stop playback, clear the video
 * view and release the native player.
 */
package com.synetra.audiofix.presentation.base

import android.media.AudioManager
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.Toast
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import com.asksira.loopingviewpager.LoopingViewPager
import com.synetra.audiofix.PlaybackStateChangeListener
import com.synetra.audiofix.ProgressListener
import com.synetra.audiofix.R
import com.synetra.audiofix.domain.model.EqSettings
import com.synetra.audiofix.domain.model.Filter
import com.synetra.audiofix.domain.model.WaveAnalyzeData
import com.synetra.audiofix.presentation.dialog.ExportDialogFragment
import com.synetra.audiofix.presentation.player.PlayerViewModel
import com.synetra.audiofix.presentation.player.WaveAnalyzeCallback
import com.synetra.audiofix.presentation.result.ResultViewModel
import com.synetra.audiofix.utils.CommonSharedPreference
import com.synetra.audiofix.utils.SubscriptionManager
import com.synetra.audiofix.utils.click
import com.synetra.audiofix.utils.hide
import com.synetra.audiofix.utils.invisible
import com.synetra.audiofix.utils.show
import com.synetra.audiofix.views.EqualizerLayout
import com.synetra.audiofix.views.ExoPlayerContentView
import org.koin.androidx.viewmodel.ext.android.sharedViewModel
import kotlin.math.roundToInt

private const val PREF_PLAYER_FIRST_RUN = "playerFirstRun"
private const val EXTRA_FROM_STORAGE_ACCESS = "fromStorageAccess"
private const val TAG = "PlayerActivity"

/**
 * The player screen's engine, equalizer, filter and export menu parts; PlayerFragment adds the
 * import, analysis and export flows.
 */
abstract class BasePlayerFragment(layoutId: Int) : Fragment(layoutId) {

    // Shared with the activity, which hands over the video Uri, and with the result screen
    val viewModel: PlayerViewModel by sharedViewModel()
    val resultViewModel: ResultViewModel by sharedViewModel()

    var isAudioFixFinished = false
    var isExporting = false
    private var mergingCallback: ((ExportDialogFragment.ExportType) -> Unit)? = null

    var tracking = false
    var maxGain = 0.0
    var optimalGain = 0.0
    var lastVideoTrackPosition = 0.0
    var lastAudioTrackPosition = 0.0
    protected var bufferSizeString: String? = null
    protected var sampleRateString: String? = null
    protected val filterList = ArrayList<Filter>()
    private var longPressed = false
    var audioPlayerDuration = 0.0
    var audioPlayerProgress = 0.0
    private var errorEliminated = false
    var lastVolumeSeekBarProgress: Int = 0

    private var exportMenuItem: MenuItem? = null

    private lateinit var localStorage: CommonSharedPreference

    /**
     * onProgressChanged ignores fromUser, so progress set in code, such as by the compare button,
     * also sends a new gain to the engine.
     */
    private val onSeekBarChangeListener = object : SeekBar.OnSeekBarChangeListener {

        override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
            Log.i("", (seekBar.progress * 0.01).toFloat().toString())
            Log.i(TAG, this@BasePlayerFragment.percentageToGain((seekBar.progress * 0.01).toFloat(), maxGain.toFloat()).toString())
            // Progress is scaled by 0.01, so 75 becomes 0.75, which with maxGain 2 gives gain 2.
            onChangeVolumeGain(this@BasePlayerFragment.percentageToGain((seekBar.progress * 0.01).toFloat(), maxGain.toFloat()))
        }

        override fun onStartTrackingTouch(seekBar: SeekBar) {}

        override fun onStopTrackingTouch(seekBar: SeekBar) {}
    }

    /**
     * Indexes filterList with the pager position, so filterList must hold the pager's pages in the
     * same order.
     */
    protected val indicatorPageChangeListener = object : LoopingViewPager.IndicatorPageChangeListener {
        override fun onIndicatorPageChange(newIndicatorPosition: Int) {
            if (filterList[newIndicatorPosition].title == "EQ") {
                findViewById<EqualizerLayout>(R.id.layout_eq).show()
                findViewById<Button>(R.id.button_reset_eq).show()
                // The current layout settings are pushed to the engine before the lock check, so
                // an unpurchased equalizer still sends its settings to the engine.
                this@BasePlayerFragment.updateEqSettings(findViewById<EqualizerLayout>(R.id.layout_eq).eqSettings)
                if (!localStorage.isEqPurchased())
                    this@BasePlayerFragment.disableEqualizer()
                else
                    this@BasePlayerFragment.enableEqualizer()
            } else {
                findViewById<Button>(R.id.button_reset_eq).hide()
                findViewById<EqualizerLayout>(R.id.layout_eq).hide()
                findViewById<CardView>(R.id.cardView_eq_purchase).hide()
            }
            // Runs for every page, EQ or not, with the pager's own indicatorPosition rather than
            // the callback argument.
            this@BasePlayerFragment.onFxSelect(findViewById<LoopingViewPager>(R.id.filterViewPager).indicatorPosition)
        }

        override fun onIndicatorProgress(selectingPosition: Int, progress: Float) {}
    }

    /**
     * Holding the button plays the sound without effects at unity gain; releasing it restores the
     * selected effect and the saved slider value.
     */
    protected val compareButtonListener = View.OnTouchListener { view, event ->
        @Suppress("NON_EXHAUSTIVE_WHEN")
        when (view.id) {
            R.id.compareButton -> when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    Log.i(TAG, String.format("volume_SeekBar.getProgress() ACTION_DOWN :: %d", findViewById<SeekBar>(R.id.volume_SeekBar).progress))
                    lastVolumeSeekBarProgress = findViewById<SeekBar>(R.id.volume_SeekBar).progress
                    onFxOff()
                    // With any maxGain above 0, gain 1 maps to 0.5, so the slider is set to 50.
                    findViewById<SeekBar>(R.id.volume_SeekBar).progress = (100 * gainToPercentage(1F, maxGain.toFloat())).roundToInt()
                    findViewById<SeekBar>(R.id.volume_SeekBar).isEnabled = false
                }
                MotionEvent.ACTION_UP -> {
                    Log.i(TAG, String.format("volume_SeekBar.getProgress() ACTION_UP:: %d", findViewById<SeekBar>(R.id.volume_SeekBar).progress))
                    this@BasePlayerFragment.onFxSelect(findViewById<LoopingViewPager>(R.id.filterViewPager).indicatorPosition)
                    // The slider is enabled before its old progress comes back; that progress
                    // change then sends the saved gain to the engine.
                    findViewById<SeekBar>(R.id.volume_SeekBar).isEnabled = true
                    findViewById<SeekBar>(R.id.volume_SeekBar).progress = lastVolumeSeekBarProgress
                }
            }
            R.id.filterViewPager -> when (event.action) {
                // A touch held for 350 ms runs pressRunnable; a release before that cancels it, so
                // longPressed stays false.
                MotionEvent.ACTION_DOWN -> longPressHandler.postDelayed(pressRunnable, 350L)
                MotionEvent.ACTION_UP -> {
                    longPressHandler.removeCallbacks(pressRunnable)
                    findViewById<View>(R.id.filterViewPagerGrayOut).hide()
                    // Effect and equalizer are re-applied only after a long press, because only a
                    // long press turned them off.
                    if (longPressed) {
                        this@BasePlayerFragment.onFxSelect(findViewById<LoopingViewPager>(R.id.filterViewPager).indicatorPosition)
                        this@BasePlayerFragment.updateEqSettings(findViewById<EqualizerLayout>(R.id.layout_eq).eqSettings)
                    }
                    longPressed = false
                    // Only position 0 saved and locked the slider in pressRunnable, so only there
                    // is it restored.
                    if(findViewById<LoopingViewPager>(R.id.filterViewPager).indicatorPosition==0) {
                        findViewById<SeekBar>(R.id.volume_SeekBar).isEnabled = true
                        findViewById<SeekBar>(R.id.volume_SeekBar).progress = lastVolumeSeekBarProgress
                    }
                }
            }
        }
        // The event is never consumed, so the button and pager still handle their own touches.
        false
    }

    /**
     * Posts to the looper of the thread that constructs the fragment.
     */
    private val longPressHandler = Handler()
    /**
     * Long-press action: grays the pager out and turns effects off; at position 0 it also saves
     * and locks the slider at unity gain, like the compare button.
     */
    private val pressRunnable = Runnable {
        longPressed = true
        Log.d(TAG, "long pressed")
        findViewById<View>(R.id.filterViewPagerGrayOut).show()
        if(findViewById<LoopingViewPager>(R.id.filterViewPager).indicatorPosition==0) {
            lastVolumeSeekBarProgress = findViewById<SeekBar>(R.id.volume_SeekBar).progress
            onFxOff()
            findViewById<SeekBar>(R.id.volume_SeekBar).progress = (100 * gainToPercentage(1F, maxGain.toFloat())).roundToInt()
            findViewById<SeekBar>(R.id.volume_SeekBar).isEnabled = false
        }
        else {
            onFxOff()
        }

    }

    val timeToSleep = 1000
    val onProgressListener = ProgressListener(this)
    val onPlaybackStateChangeListener = PlaybackStateChangeListener(this)

    init {
        // Runs at construction, so every external function below is bound before any lifecycle
        // call; a missing library throws UnsatisfiedLinkError here.
        System.loadLibrary("SuperpoweredEngine")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this, onCreateOptionsMenu is never called and the export item does not appear.
        setHasOptionsMenu(true)

        // localStorage is lateinit and read by the pager and export handlers, so it must be set
        // here before any view exists.
        localStorage = CommonSharedPreference(requireContext())
        initSuperpowered()
        SubscriptionManager.start(requireContext())
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        findViewById<CardView>(R.id.cardView_eq_purchase).click {
            SubscriptionManager.showEqualizerSubscriptions(requireActivity())
        }

        // Every equalizer change goes straight to the engine.
        findViewById<EqualizerLayout>(R.id.layout_eq).listener = ::updateEqSettings

        findViewById<Button>(R.id.compareButton).setOnTouchListener(compareButtonListener)

        findViewById<SeekBar>(R.id.volume_SeekBar).setOnSeekBarChangeListener(onSeekBarChangeListener)
        Log.e(TAG, "onCreate")

        // An error ends the work on this video: it is shown, then the screen is left
        viewModel.errorLiveData.observe(viewLifecycleOwner) { message ->
            if (message != null) {
                // Cleared first because LiveData redelivers its last value to a new observer,
                // which would show the same error again.
                viewModel.onHandleError(null)
                showErrorAndClose(message)
            }
        }
    }

    /**
     * Looks a view up in this screen's layout, as the activity's findViewById did.
     */
    fun <T : View> findViewById(id: Int): T = requireView().findViewById(id)

    /**
     * The stored callback becomes the export dialog's typeCallback; if this is never called, the
     * dialog gets null.
     */
    fun startMergingCallback(callback: (ExportDialogFragment.ExportType) -> Unit) {
        mergingCallback = callback
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.main, menu)
        exportMenuItem = menu.findItem(R.id.action_export)
        super.onCreateOptionsMenu(menu, inflater)
    }

    fun gotItPressed(view : View) {
        findViewById<RelativeLayout>(R.id.overlayView).invisible()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Handle item selection
        return when (item.itemId) {
            R.id.action_export -> {
                // A locked equalizer can't be exported: its purchase comes first
                if (filterList.getOrNull(findViewById<LoopingViewPager>(R.id.filterViewPager).indicatorPosition)?.title == "EQ" && !localStorage.isEqPurchased()) {
                    SubscriptionManager.showEqualizerSubscriptionWarning(requireActivity())
                    true
                } else if (localStorage.isFirstTimerExporter() || localStorage.isFullAccess()) {
                    val exportDialog = ExportDialogFragment()
                    exportDialog.typeCallback = mergingCallback
                    exportDialog.show(parentFragmentManager, exportDialog.tag)
                    true
                } else {
                    SubscriptionManager.showExportSubscriptions(requireActivity())
                    super.onOptionsItemSelected(item)
                }
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Seeks the video ahead once per fragment instance: with position 10.0 and diff 0.2 it seeks
     * to 10.2, then errorEliminated blocks further seeks. A diff of zero or below does nothing.
     */
    fun reduceVideoError(diff : Double, videoTrackPosition : Double) {
        if (diff > 0f && !errorEliminated) {
            findViewById<ExoPlayerContentView>(R.id.videoPlayerView).seekTo((videoTrackPosition + diff).toFloat())
            errorEliminated=true
        }
    }

    override fun onPause() {
        super.onPause()
        // Stops native playback when the screen leaves the foreground.
        this.onStopPlaying()
        // A pending long press must not run after pause and touch the views.
        longPressHandler.removeCallbacks(pressRunnable)
    }

    override fun onStop() {
        super.onStop()
        // Uses view? so a fragment without a view is skipped instead of throwing.
        view?.findViewById<ExoPlayerContentView>(R.id.videoPlayerView)?.clear()
        Log.i(TAG, "onStop called")
    }

    override fun onDestroy() {
        super.onDestroy()

        // Playback is stopped before the native player is destroyed.
        this.onStopPlaying()
        this.destroyAudioPlayer()

        logFilesDirectory()

        this.tracking = false
        Log.i(TAG, "onDestroy called")
    }

    fun initSuperpowered() {
        Log.i(TAG, "initSuperpowered initialized")

        // Throws if the platform has no AudioManager.
        val am: AudioManager = ContextCompat.getSystemService(requireContext(), AudioManager::class.java)!!

        // Reads the device's native output rate and frames per buffer as strings;
        // AudioManager.getProperty returns null when a value is unavailable, hence the defaults
        // below.
        sampleRateString = am.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE)
        bufferSizeString = am.getProperty(AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER)

        if (sampleRateString == null) sampleRateString = "44100" // Use default values.
        if (bufferSizeString == null) bufferSizeString = "512"
    }

    // Logs the entries of the files directory
    private fun logFilesDirectory() {
        val mypath = requireContext().filesDir
        if (mypath.isDirectory) {
            val childrens = mypath.list()
            Log.i(TAG, "childrens : " + childrens.size)
            for (children in childrens) Log.i(TAG, "children : " + children)
        }
    }

    private fun enableEqualizer() {
        findViewById<EqualizerLayout>(R.id.layout_eq).setEQActiveNonActive(true, 1F)
        findViewById<CardView>(R.id.cardView_eq_purchase).hide()
    }

    private fun disableEqualizer() {
        // Locked state: the layout gets false and 0.5 instead of true and 1, and the purchase card
        // is shown.
        findViewById<EqualizerLayout>(R.id.layout_eq).setEQActiveNonActive(false, 0.5F)
        findViewById<CardView>(R.id.cardView_eq_purchase).show()
    }

    fun showErrorAndClose(message: String) {
        // The toast is shown before navigating back, and the screen is popped from the back stack.
        Toast.makeText(requireContext(), message, Toast.LENGTH_LONG).show()
        findNavController().popBackStack()
    }

    private fun updateEqSettings(eq: EqSettings) {
        // Passes six bands as on flags, then levels, frequencies and Q values, in that order; the
        // on flags are nullable and throw here if any is null.
        this.eqSettings(eq.band1On!!, eq.band2On!!, eq.band3On!!, eq.band4On!!, eq.band5On!!, eq.band6On!!, eq.band1Level, eq.band2Level, eq.band3Level, eq.band4Level, eq.band5Level, eq.band6Level, eq.band1Freq, eq.band2Freq, eq.band3Freq, eq.band4Freq, eq.band5Freq, eq.band6Freq, eq.band1Q, eq.band2Q, eq.band3Q, eq.band4Q, eq.band5Q, eq.band6Q)
    }

    protected fun percentageToGain(percentage : Float, maxGain : Float) : Float{
        // Piecewise: the lower half maps linearly to gain 0–1 (0.25 gives 0.5), the upper half to
        // 1 through 1 + maxGain (0.75 with maxGain 2 gives 2, and 1.0 gives 3).
        return if (percentage < 0.5f) percentage * 2f else (percentage - 0.5f) * 2f * maxGain + 1F
    }

    fun gainToPercentage(gain : Float, maxGain : Float) : Float{
        // Inverse of percentageToGain: gain 0.5 gives 0.25, gain 1 gives 0.5, gain 3 with maxGain
        // 2 gives 1.0.
        return if (gain < 1) (gain) / 2f else (gain - 1) / (maxGain) * 0.5f + 0.5f
    }

    // Native audio engine functions
    private external fun eqSettings(band1On: Boolean, band2On: Boolean, band3On: Boolean, band4On: Boolean, band5On: Boolean, band6On: Boolean, band1Level: Float, band2Level: Float, band3Level: Float, band4Level: Float, band5Level: Float, band6Level: Float, band1Freq: Float, band2Freq: Float, band3Freq: Float, band4Freq: Float, band5Freq: Float, band6Freq: Float, band1Q: Float, band2Q: Float, band3Q: Float, band4Q: Float, band5Q: Float, band6Q: Float)
    private external fun onFxSelect(value: Int)
    private external fun onFxOff()
    private external fun onChangeVolumeGain(VolumeLevel: Float)
    /**
     * Export render: takes the selected effect and volume gain, then the same band layout as
     * eqSettings.
     */
    protected external fun saveFinalAudio(inputFile: String, outputFile: String, selectedEffect: Int, volumeGain: Float, band1On: Boolean, band2On: Boolean, band3On: Boolean, band4On: Boolean, band5On: Boolean, band6On: Boolean, band1Level: Float, band2Level: Float, band3Level: Float, band4Level: Float, band5Level: Float, band6Level: Float, band1Freq: Float, band2Freq: Float, band3Freq: Float, band4Freq: Float, band5Freq: Float, band6Freq: Float, band1Q: Float, band2Q: Float, band3Q: Float, band4Q: Float, band5Q: Float, band6Q: Float)
    private external fun destroyAudioPlayer()
    /**
     * Takes integer sample rate and buffer size, while this class keeps them as strings.
     */
    protected external fun initAudioPlayer(samplerate: Int, buffersize: Int, audioFileName: String, audioFileOffset: Int, audioFileLength: Int)
    external fun onStopPlaying()
    external fun onPlayPause(play: Boolean)
    external fun onPositionChanged(position: Double)
    /**
     * Analyzes a file by path, reports progress through the callback and returns its
     * WaveAnalyzeData.
     */
    external fun analyzeData(inputFile: String, analyzerProgressCallback: WaveAnalyzeCallback): WaveAnalyzeData
}
