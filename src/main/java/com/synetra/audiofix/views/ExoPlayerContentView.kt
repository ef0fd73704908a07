/*
 * Shows an audio file in a layout with a waveform, elapsed and total time labels and a play/pause
 * overlay, and plays it through an ExoPlayer instance that the view creates and releases itself. A
 * caller runs initMediaPlayer, which fills the waveform and the total-time label, makes single
 * taps toggle play and pause, and builds and prepares the player. The player's READY and ENDED
 * events then drive play, pause and onCompletion. play and pause change playWhenReady, report to
 * the OnPlaybackStateChangeListener and hide or show the overlay; hiding it starts a progress loop
 * on the view's handler, and showing it cancels that loop.
 */
package com.synetra.audiofix.views

import android.content.Context
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.view.GestureDetectorCompat

import com.synetra.audiofix.R
import com.synetra.audiofix.domain.model.WaveAnalyzeData
import com.synetra.audiofix.utils.MediaFile
import com.synetra.audiofix.utils.invisible
import com.synetra.audiofix.utils.show
import com.synetra.audiofix.utils.visible
import com.synetra.audiofix.views.audiowave.AudioWaveView
import com.synetra.audiofix.views.audiowave.OnProgressListener
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.DefaultLoadControl
import com.google.android.exoplayer2.DefaultRenderersFactory
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.audio.AudioAttributes
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.util.Util
import com.google.firebase.crashlytics.FirebaseCrashlytics

import java.util.Locale
import java.util.concurrent.TimeUnit

import kotlin.math.roundToLong

import timber.log.Timber

private const val TAG = "ExoPlayerContentView"

class ExoPlayerContentView : RelativeLayout {
    /**
     * Callbacks to the owner: setPlayState from play and pause, setNewPositionState with the seek
     * target in milliseconds, and setStopState on completion and on detach.
     */
    interface OnPlaybackStateChangeListener {
        fun setPlayState(play: Boolean)
        fun setNewPositionState(position: Double)
        fun setStopState()
    }

    /**
     * Null before initMediaPlayer and after releaseMediaPlayer; every method checks it, so in
     * those states calls do nothing or return false or 0.
     */
    private var mediaPlayer: SimpleExoPlayer? = null
    private var trackSelector: DefaultTrackSelector? = null
    /**
     * One listener instance for the view's whole lifetime, so releaseMediaPlayer removes the same
     * object that initMediaPlayer added.
     */
    private val eventControlListener = EventControl()
    /**
     * Becomes the next player's initial playWhenReady. It starts false, and releaseMediaPlayer
     * copies the old player's playWhenReady into it, so a re-initialised player plays if the
     * previous one was set to play.
     */
    private var shouldAutoPlay = false

    /**
     * Total length in milliseconds, set only when the player reaches STATE_READY; it stays 0 until
     * then.
     */
    private var duration: Int = 0
    /**
     * Last position read, in milliseconds; getCurrentPosition refreshes it and clear resets it to
     * 0.
     */
    private var currentPosition: Int = 0

    private var playbackListener: OnPlaybackStateChangeListener? = null

    private lateinit var bandwidthMeterBuilder: DefaultBandwidthMeter.Builder

    /**
     * Runs on the view's handler while the overlay is hidden: it reads the position, writes it as
     * mm:ss and sets the waveform progress as a whole percentage. For example, 125000 ms gives 2
     * minutes and 125 - 120 = 5 seconds, shown as 02:05, and with a duration of 250000 the
     * progress is 50. The next run is posted only at the end of the try block, so an exception, or
     * a null handler while the view is detached, ends the loop.
     */
    internal var updateProgressAction: () -> Unit = {
        // Update positions
        try {
            getCurrentPosition()
            val startDuration = findViewById<TextView>(R.id.startDuration)
            startDuration.text = String.format(
                Locale.getDefault(), "%02d:%02d",
                TimeUnit.MILLISECONDS.toMinutes(currentPosition.toLong()),
                TimeUnit.MILLISECONDS.toSeconds(currentPosition.toLong()) - TimeUnit.MINUTES.toSeconds(
                    TimeUnit.MILLISECONDS.toMinutes(currentPosition.toLong())
                )
            )
            // With duration still 0, float division at position 0 gives NaN, which toInt turns
            // into 0.
            findViewById<AudioWaveView>(R.id.playerVisualizer)
                .setProgress((currentPosition.toFloat() / getDuration() * 100).toInt())
            // Scheduling the next update in 250 ms
            handler?.postDelayed(updateProgressRunnable, 250)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    // Single instance so that pending updates can be removed again
    private val updateProgressRunnable = Runnable { updateProgressAction() }

    constructor(context: Context) : super(context) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ){
        init()
    }

    fun getDuration(): Int = duration

    /**
     * Inflates the layout that every findViewById in this class relies on, so it runs from each
     * constructor before anything else.
     */
    private fun init() {
        Timber.d("Exoplayer init: Called")
        inflate(context, R.layout.content_exoplayer, this);
        shouldAutoPlay = false

        // The builder is kept so that initMediaPlayer can build a fresh bandwidth meter for each
        // new player.
        bandwidthMeterBuilder = DefaultBandwidthMeter.Builder(context)
        DefaultDataSourceFactory(
            context,
            Util.getUserAgent(context, "AudioFixMediaPlayer"),
            bandwidthMeterBuilder.build()
        )
    }

    /**
     * Loads the precomputed overview wave into the waveform, then does the same player setup as
     * the two-argument overload.
     */
    fun initMediaPlayer(mediaFile: MediaFile, analyzeData: WaveAnalyzeData, playbackStateChangeListener: OnPlaybackStateChangeListener){
        findViewById<AudioWaveView>(R.id.playerVisualizer).setScaledData(analyzeData.overviewWave)
        initMediaPlayer(mediaFile, playbackStateChangeListener);
    }

    fun setOnProgressListener(onProgressListener: OnProgressListener) {
        findViewById<AudioWaveView>(R.id.playerVisualizer).setOnProgressListener(onProgressListener);
    }

    /**
     * Stores the listener, replaces any existing player and prepares the file's URI.
     * mediaFile.duration must be non-null, or the !! below throws before the old player is
     * released.
     */
    fun initMediaPlayer(mediaFile: MediaFile, playbackStateChangeListener: OnPlaybackStateChangeListener) {
        Timber.d("initMediaPlayer: Called")

        playbackListener = playbackStateChangeListener;

        val uri = mediaFile.uri
        val durationLong = mediaFile.duration
        val endDuration = findViewById<TextView>(R.id.endDuration)
        // Total-time label taken from the file's own duration; for example, 61000 ms gives 01:01.
        // hideMediaControls later rewrites it from the player's duration.
        endDuration.text = String.format(
            Locale.getDefault(), "%02d:%02d",
            TimeUnit.MILLISECONDS.toMinutes(durationLong!!),
            TimeUnit.MILLISECONDS.toSeconds(durationLong) - TimeUnit.MINUTES.toSeconds(
                TimeUnit.MILLISECONDS.toMinutes(
                    durationLong
                )
            )
        )

        // A tap that the detector confirms as single toggles between pause and play, choosing by
        // playWhenReady.
        val detectorAudio = GestureDetectorCompat(context, object : GestureDetector.SimpleOnGestureListener() {
            override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
                Timber.d("onSingleTapConfirmed")
                if (isPlaying()) {
                    pause()
                } else {
                    play()
                }

                return true
            }
        });

        // The detector's return value is the listener's result; when it is true, the PlayerView's
        // own onTouchEvent does not run for that event.
        findViewById<PlayerView>(R.id.video_player_view).setOnTouchListener { v, event ->
            detectorAudio.onTouchEvent(event);
        };

        // Auto-show is turned off, and the visibility listener hides the controller again whenever
        // the visible() check passes, so the built-in controller stays hidden.
        findViewById<PlayerView>(R.id.video_player_view).controllerAutoShow = false
        findViewById<PlayerView>(R.id.video_player_view).setControllerVisibilityListener {
            Timber.d("onVisibilityChange $it")

            if(visible()) findViewById<PlayerView>(R.id.video_player_view).hideController();
        };

        // Releases the previous player first; this also copies its playWhenReady into
        // shouldAutoPlay before the new player reads it.
        releaseMediaPlayer()

        val bandwidthMeter = bandwidthMeterBuilder.build()
        // Each new player gets a fresh track selector and bandwidth meter; releaseMediaPlayer
        // nulls the old selector.
        val videoTrackSelectionFactory = AdaptiveTrackSelection.Factory()
        trackSelector = DefaultTrackSelector(context, videoTrackSelectionFactory)

        this.mediaPlayer = SimpleExoPlayer.Builder(
            context,
            DefaultRenderersFactory(context)
        ).setTrackSelector(trackSelector!!)
            .setLoadControl(DefaultLoadControl())
            .setBandwidthMeter(bandwidthMeter)
            .build()

        findViewById<PlayerView>(R.id.video_player_view).player = this.mediaPlayer
        // Playback starts only once the player reaches READY with this flag set; the listener
        // added on the next line then calls play or pause.
        this.mediaPlayer?.playWhenReady = shouldAutoPlay
        this.mediaPlayer?.addListener(eventControlListener)

        Timber.d("Play: $uri")

        val dataSourceFactory =
            DefaultDataSourceFactory(context, "audiofix-exoplayer")

        val audioSource = ProgressiveMediaSource.Factory(dataSourceFactory)
            .createMediaSource(uri)

        val audioUsage = Util.getAudioUsageForStreamType(C.STREAM_TYPE_MUSIC)
        val audioContentType = Util.getAudioContentTypeForStreamType(C.STREAM_TYPE_MUSIC)

        val audioAttributes = AudioAttributes.Builder()
            .setUsage(audioUsage)
            .setContentType(audioContentType)
            .build()

        // Passing false means the player does not handle audio focus.
        this.mediaPlayer?.setAudioAttributes(audioAttributes, false)

        // Send the volume to the player
        this.mediaPlayer?.setVolume(0f)


        // resetPosition true and resetState false make the new source start from its beginning;
        // READY or ENDED then arrives through EventControl.
        this.mediaPlayer?.prepare(audioSource, true, false)

    }


    /**
     * Shows the overlay and cancels the progress loop even when there is no player, then stops and
     * releases the player. playWhenReady is read after stop and before release, so shouldAutoPlay
     * keeps it, and the listener is removed before release. A failure is recorded and printed, and
     * mediaPlayer is nulled in either case.
     */
    private fun releaseMediaPlayer() {
        Timber.d("releaseMediaPlayer: Called")

        showMediaControls();

        if (this.mediaPlayer != null) {
            try {
                this.mediaPlayer?.stop()
                this.shouldAutoPlay = this.mediaPlayer?.playWhenReady!!
                this.mediaPlayer?.removeListener(this.eventControlListener)
                this.mediaPlayer?.release()
                this.trackSelector = null
            }catch (e: Exception){
                FirebaseCrashlytics.getInstance().recordException(e);
                e.printStackTrace();
            }
        }
        this.mediaPlayer = null
    }

    /**
     * Reports playWhenReady, which is the requested state, so it is true even while the player
     * buffers; with no player, or on an IllegalStateException, it returns false.
     */
    private fun isPlaying(): Boolean {
        Timber.d("isPlaying: Called")
        if (this.mediaPlayer != null) {
            try {
                return this.mediaPlayer?.playWhenReady!!
            } catch (e: IllegalStateException) {
                FirebaseCrashlytics.getInstance().recordException(e);
                Timber.d("IllegalStateException on isPlaying()")
            }

        }
        return false
    }

    /**
     * Requests playback, tells the listener and hides the overlay, which starts the progress loop.
     * EventControl also calls it on READY with playWhenReady set, so the listener can get
     * setPlayState(true) more than once.
     */
    public fun play() {
        Timber.d("start: Called")
        if (this.mediaPlayer != null) {
            this.mediaPlayer?.playWhenReady = true;

            playbackListener?.setPlayState(true)

            hideMediaControls();
        }

    }

    /**
     * Acts only when play was requested, so a READY event with playWhenReady false leaves the
     * listener and overlay unchanged. Otherwise it clears the request, reports false and shows the
     * overlay, which stops the progress loop.
     */
    fun pause() {
        Timber.d("pause: Called")
        if (this.mediaPlayer != null && this.mediaPlayer?.playWhenReady!!) {
            this.mediaPlayer?.playWhenReady = false;

            playbackListener?.setPlayState(false)
            showMediaControls();
        }
    }

    /**
     * Returns 0 when there is no player or on an IllegalStateException, and in that case leaves
     * the cached currentPosition unchanged.
     */
    fun getCurrentPosition(): Int {
        if (this.mediaPlayer != null) {
            try {
                currentPosition = this.mediaPlayer?.currentPosition?.toInt()!!;
                return this.currentPosition;
            } catch (e: IllegalStateException) {
                Timber.e(e, "IllegalStateException on getCurrentPosition")
            }

        }
        return 0
    }

    /**
     * pos is in milliseconds. The listener receives it unrounded and the player receives it
     * rounded, so 1500.6 becomes 1501.
     */
    public fun seekTo(pos: Float) {
        Timber.d("seekTo: Called $pos")

        if (this.mediaPlayer != null) {
            playbackListener?.setNewPositionState(pos.toDouble())
            this.mediaPlayer?.seekTo(pos.roundToLong());
        }

    }

    /**
     * EventControl rewinds the player and clears playWhenReady right after this runs.
     */
    private fun onCompletion() {
        Timber.d("onCompletion")

        playbackListener?.setStopState()
        showMediaControls();
    }

    /**
     * shouldAutoPlay still holds the released player's playWhenReady afterwards.
     */
    fun clear() {
        Timber.d("clear: Called")

        this.releaseMediaPlayer()
        this.currentPosition = 0
    }

    /**
     * Releases the player and reports a stop before detaching, then removes every pending callback
     * and message on the view's handler, including the progress loop.
     */
    override fun onDetachedFromWindow() {
        Timber.d("onDetachedFromWindow: Called")

        clear();

        playbackListener?.setStopState()

        super.onDetachedFromWindow()
        handler?.removeCallbacksAndMessages(null)
    }

    /**
     * Used by pause, onCompletion and releaseMediaPlayer. Removing the shared runnable ends the
     * loop, because each run is what posts the next one.
     */
    private fun showMediaControls() {
        val transparentBgView = findViewById<View>(R.id.transparent_bg)
        transparentBgView.show();

        val playPauseIconView = findViewById<ImageView>(R.id.play_pause_icon)
        playPauseIconView.show();

        // Stopping the pending UI updates.
        handler?.removeCallbacks(updateProgressRunnable)
    }

    /**
     * Also refreshes the total-time label from the player's duration, which shows 00:00 before
     * READY. The loop's first run comes after 100 ms and later runs every 250 ms.
     */
    private fun hideMediaControls() {
        val transparentBgView = findViewById<View>(R.id.transparent_bg)
        transparentBgView.invisible();

        val playPauseIconView = findViewById<ImageView>(R.id.play_pause_icon)
        playPauseIconView.invisible();

        val endDuration = findViewById<TextView>(R.id.endDuration)
        endDuration.text = String.format(
                    Locale.getDefault(), "%02d:%02d",
                    TimeUnit.MILLISECONDS.toMinutes(getDuration().toLong()),
                    TimeUnit.MILLISECONDS.toSeconds(getDuration().toLong()) - TimeUnit.MINUTES.toSeconds(
                        TimeUnit.MILLISECONDS.toMinutes(
                            getDuration().toLong()
                        )
                    )
                );

        // Scheduling the runnable. This primarily is kicking off the UI updates.
        handler?.postDelayed(updateProgressRunnable, 100L)
    }

    /**
     * Maps player state changes onto this view, and ignores events that arrive when there is no
     * current player. On READY it stores the duration and applies the requested state through play
     * or pause. On ENDED it reports completion, rewinds to 0 and clears playWhenReady, so the next
     * tap starts from the beginning.
     */
    private inner class EventControl : Player.EventListener {
        override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
            super.onPlayerStateChanged(playWhenReady, playbackState)
            val mp = mediaPlayer ?: return

            when (playbackState) {
                Player.STATE_READY -> {
                    duration = mp.duration.toInt()

                    if (playWhenReady) {
                        play();
                    } else {
                        pause();
                    }
                }
                Player.STATE_ENDED -> {
                    onCompletion()
                    mp.seekTo(0);
                    mp.playWhenReady = false
                    // Player did finish playing media
                }
            }
        }

        /**
         * Errors are only logged; the listener gets no callback and the overlay does not change.
         */
        override fun onPlayerError(error: ExoPlaybackException) {
            super.onPlayerError(error)
            Timber.d("what = ${error!!.type}, error = $error")
        }
    }



}
