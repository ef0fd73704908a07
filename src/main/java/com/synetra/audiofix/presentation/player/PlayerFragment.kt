/*
 * Drives a screen that imports a video, extracts its audio, analyses it, and then lets the user
 * tune and export the result. A video URI from the view model starts extraction into the cache
 * dir. When extraction finishes, the audio player is started and an IO analysis sets the starting
 * gain and initialises the video player. An export request passes the chosen filter, volume gain
 * and six EQ bands to saveFinalAudio, then merges through a new MediaMergerUtil and offers the
 * output in an options dialog. Once a save succeeds, isAudioFixFinished is set and later URIs and
 * merge requests are ignored.
 */
package com.synetra.audiofix.presentation.player

import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Button
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.whenResumed
import androidx.navigation.fragment.findNavController
import com.synetra.audiofix.R
import com.synetra.audiofix.domain.extensions.getSharedPreferenceValue
import com.synetra.audiofix.domain.extensions.setSharedPreferenceValue
import com.synetra.audiofix.domain.model.Filter
import com.synetra.audiofix.presentation.adapter.FilterAdapter
import com.synetra.audiofix.presentation.base.BasePlayerFragment
import com.synetra.audiofix.presentation.dialog.ExportDialogFragment.ExportType
import com.synetra.audiofix.presentation.dialog.VideoOptionsDialogFragment
import com.synetra.audiofix.utils.FileOption
import com.synetra.audiofix.utils.FileUtil
import com.synetra.audiofix.utils.MediaFile
import com.synetra.audiofix.utils.RESULT_AUDIO_WAVE_FILENAME
import com.synetra.audiofix.utils.ProgressCollector
import com.synetra.audiofix.utils.Sink
import com.synetra.audiofix.utils.click
import com.synetra.audiofix.utils.hide
import com.synetra.audiofix.utils.invisible
import com.synetra.audiofix.utils.openApp
import com.synetra.audiofix.utils.show
import com.synetra.audiofix.utils.processingUtils.AudioExtractorUtil
import com.synetra.audiofix.utils.processingUtils.MediaMergerUtil
import kotlinx.android.synthetic.main.fragment_player.*
import java.io.File
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import timber.log.Timber

/**
 * Works on inherited state (isAudioFixFinished, isExporting, optimalGain, maxGain, filterList, the
 * last track positions and the view models), so these methods only read and write it in the order
 * the import and export flows run.
 */
class PlayerFragment : BasePlayerFragment(R.layout.fragment_player) {

    /**
     * Rebuilt on every import. The merger and the video player both read it later, so a new import
     * replaces what an export would use.
     */
    var mediaFile: MediaFile? = null
    private var audioExtractor: AudioExtractorUtil? = null
    private var mediaMerger: MediaMergerUtil? = null
    /**
     * Stays null until extraction reports back. startMediaMerger returns early while it is null,
     * so an export cannot start before the audio exists.
     */
    private var extractedAudioFile: File? = null

    private var progressCollector: ProgressCollector? = null
    private var extractProgressSink: Sink? = null
    private var analyzeProgressSink: Sink? = null

    /**
     * Wiring runs before any data arrives. The progress indicator is shown up front because
     * extraction starts as soon as the URI observer fires.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        observeVideoUri()
        setPlayersPositionTracking()
        setFilterViewPager()
        setMediaMergerCallback()
        setProgress(true, R.string.analyzing_audio)

        view.findViewById<Button>(R.id.button_reset_eq).click {
            layout_eq.setEQDefaultValues()
        }
        layout_eq.setupEqViews()

        // The overlay is shown only while the stored flag is true. The flag is cleared right away,
        // so every later opening starts with the overlay hidden.
        if (requireContext().getSharedPreferenceValue("playerOverlayFirstRun")) {
            overlayView.show()
            requireContext().setSharedPreferenceValue("playerOverlayFirstRun", false)
        } else {
            overlayView.invisible()
        }
        btn_got_it.click {
            overlayView.invisible()
        }
    }


    private fun setFilterViewPager() {
        filterViewPager.apply {
            // Adding padding so as to get the size of peek item
            clipToPadding = false
            // Wide side padding with clipToPadding off leaves room for the neighbouring pages to
            // peek in at both edges.
            setPadding(150, 35, 150, 35)
            pageMargin = 45
            setOnTouchListener(compareButtonListener)
            val names = resources.getStringArray(R.array.name_filter)
            val description = resources.getStringArray(R.array.description_filter)
            // Names and descriptions are paired by index, so the description array must be at
            // least as long as the names array.
            for (i in names.indices) {
                filterList.add(Filter(names[i], description[i]))
            }

            adapter = FilterAdapter(requireContext(), filterList, true)
            setIndicatorPageChangeListener(indicatorPageChangeListener)
        }
    }

    private fun setMediaMergerCallback() {
        startMergingCallback {
            // Ignores export requests once a save has finished the fix.
            if (!isAudioFixFinished) startMediaMerger(it)
        }
    }

    private fun setProgress(visible: Boolean, resText: Int) {
        // Returns quietly when the view is not available, so callbacks that arrive late do
        // nothing.
        if (progress_indicator == null) return
        if (visible) {
            progress_indicator.show()
            progress_label.text = resources.getString(resText)
            // Clears any earlier percentage so a new phase does not show a stale number.
            progress_value.text = null
        } else {
            progress_indicator.hide()
        }
    }

    private fun observeVideoUri() {
        viewModel.videoUriLiveData.observe(viewLifecycleOwner, { uri ->
            uri?.let {
                if (!isAudioFixFinished) startFileImporting(uri)
            }
        })
    }

    /**
     * Expression-bodied try: any failure while building the MediaFile or starting extraction goes
     * to the view model as an error.
     */
    private fun startFileImporting(videoUri: Uri) = try {
        // A new import starts outside export mode.
        isExporting = false
        mediaFile = MediaFile(
            videoUri,
            File(requireContext().cacheDir, RESULT_AUDIO_WAVE_FILENAME)
        )
        extractProgressSink = progressCollector?.createSink(5)
        analyzeProgressSink = progressCollector?.createSink(2)
        setAudioExtractor()
        audioExtractor?.extractAudio(mediaFile!!)
    } catch (e: Exception) {
        viewModel.onHandleError(e.localizedMessage)
    }

    private fun startMediaMerger(exportType: ExportType) {
        // Export needs the extracted audio, so it returns until onAudioExtractingFinish has run.
        extractedAudioFile ?: return
        isExporting = true
        setProgress(true, R.string.exporting)
        val eqSettings = layout_eq.eqSettings
        // Runs before merging, with the extracted audio as input and the MediaFile's result wave
        // file as output. The merger then gets the same MediaFile. The seek bar value is turned
        // into a fraction first: progress 50 becomes 0.5 and is scaled against maxGain.
        saveFinalAudio(
            extractedAudioFile!!.absolutePath,
            mediaFile?.resultAudioWaveFile!!.absolutePath,

            filterViewPager.indicatorPosition, percentageToGain(
                (volume_SeekBar.progress * 0.01).toFloat(),
                maxGain.toFloat()
            ),

            eqSettings.band1On!!,
            eqSettings.band2On!!,
            eqSettings.band3On!!,
            eqSettings.band4On!!,
            eqSettings.band5On!!,
            eqSettings.band6On!!,

            eqSettings.band1Level,
            eqSettings.band2Level,
            eqSettings.band3Level,
            eqSettings.band4Level,
            eqSettings.band5Level,
            eqSettings.band6Level,

            eqSettings.band1Freq,
            eqSettings.band2Freq,
            eqSettings.band3Freq,
            eqSettings.band4Freq,
            eqSettings.band5Freq,
            eqSettings.band6Freq,

            eqSettings.band1Q,
            eqSettings.band2Q,
            eqSettings.band3Q,
            eqSettings.band4Q,
            eqSettings.band5Q,
            eqSettings.band6Q
        )
        try {
            setMediaMerger()
            // The dialog's export choice maps one to one onto the merger's types: AUDIO to
            // AudioOnly, SHARE to Share, ORIGINAL to SameAs.
            mediaMerger?.startMerging(mediaFile!!,
                when (exportType) {
                    ExportType.AUDIO -> MediaMergerUtil.ExportType.AudioOnly
                    ExportType.SHARE -> MediaMergerUtil.ExportType.Share
                    ExportType.ORIGINAL -> MediaMergerUtil.ExportType.SameAs
                })
        } catch (e: Exception) {
            viewModel.onHandleError(e.localizedMessage)
        }
    }

    private fun setAudioExtractor() {
        // A fresh extractor is built for each import, with its finish, error and progress
        // callbacks bound to this fragment.
        audioExtractor = AudioExtractorUtil(
            requireContext().cacheDir,
            ::onAudioExtractingFinish,
            viewModel::onHandleError,
            ::onAudioExtractorProgressChanged
        )
    }

    private fun setMediaMerger() {
        mediaMerger = MediaMergerUtil(
            requireContext().applicationContext,
            ::onMediaMergingFinish,
            viewModel::onHandleError,
            ::onMediaMergerProgressChanged
        )
    }

    private fun onAudioExtractingFinish(audioFile: File) {
        try {
            extractedAudioFile = audioFile
            // The audio player gets offset 0 and the full byte length, so it plays the whole
            // extracted file. Missing sample rate or buffer size strings throw here, and the catch
            // reports them as an error.
            val size = extractedAudioFile!!.length().toInt()
            val sampleRate = sampleRateString!!.toInt()
            val bufferSize = bufferSizeString!!.toInt()

            initAudioPlayer(sampleRate, bufferSize, audioFile.absolutePath, 0, size)
            // Analysis starts only after the player is set up, since its results also set up the
            // video player.
            analyzerTask(audioFile.absolutePath)
        } catch (e: Exception) {
            viewModel.onHandleError(e.localizedMessage)
        }
    }

    private fun onMediaMergingFinish(mergedFile: File, exportType: MediaMergerUtil.ExportType) {
        setProgress(false, R.string.exporting)

        // The MIME type goes to the result screen, and the dialog type picks which options the
        // dialog offers. Both treat SameAs and Share as video.
        val mediaType = when (exportType) {
            MediaMergerUtil.ExportType.SameAs, MediaMergerUtil.ExportType.Share -> "video/mp4"
            MediaMergerUtil.ExportType.AudioOnly -> "audio/aac"
        }
        val type = when (exportType) {
            MediaMergerUtil.ExportType.SameAs, MediaMergerUtil.ExportType.Share -> VideoOptionsDialogFragment.VIDEO
            MediaMergerUtil.ExportType.AudioOnly -> VideoOptionsDialogFragment.AUDIO
        }

        val dialog = VideoOptionsDialogFragment.newInstance(type)
        dialog.optionCallback = { option ->
            when (option) {
                FileOption.SAVE -> {
                    setProgress(true, R.string.exporting)
                    CoroutineScope(Dispatchers.IO).launch {
                        val result = FileUtil.moveFileToStorage(requireContext(), mergedFile, exportType)
                        if (result != null) {
                            resultViewModel.setResult(result.uri)
                            resultViewModel.setMediaType(mediaType)
                            resultViewModel.setFilePath(result.path)
                            // Sharing is enabled for audio-only and share exports but not for
                            // SameAs.
                            resultViewModel.isShareEnable = exportType != MediaMergerUtil.ExportType.SameAs
                        }
                        withContext(Dispatchers.Main) {
                            setProgress(false, R.string.exporting)
                            // The fix is marked finished only when the save succeeds, which then
                            // blocks further imports and merges.
                            isAudioFixFinished = result != null
                            if (result != null) findNavController().navigate(R.id.result_fragment)
                            else {
                                viewModel.onHandleError("Failed to save file")
                            }
                        }
                    }
                }
                else -> openApp(requireContext(), mergedFile, option)
            }
        }

        if (isAdded) {
            // Waits until the fragment is resumed, so the dialog transaction is not committed
            // while the fragment is stopped.
            lifecycleScope.launchWhenResumed {
                dialog.show(parentFragmentManager, VideoOptionsDialogFragment.TAG)
            }
        }
    }

    private fun onAudioExtractorProgressChanged(progress: Float) = try {
        progress_label.text = getString(R.string.analyzing_audio)
        // "%.0f" rounds the fraction as a percentage, e.g. 0.456 gives 45.6, shown as "46%". If
        // the views are already gone, the failure is printed instead of thrown.
        progress_value.text = "${String.format("%.0f", progress * 100)}%"
    } catch (e: Exception) {
        e.printStackTrace()
    }

    private fun onMediaMergerProgressChanged(progress: Float) = try {
        progress_label.text = getString(R.string.exporting)
        progress_value.text = "${String.format("%.0f", progress * 100)}%"
    } catch (e: Exception) {
        e.printStackTrace()
    }

    /**
     * Launched in a scope not tied to the fragment, so the heavy analysis is not cancelled when
     * the view goes away. The whenResumed block below handles delivery.
     */
    private fun analyzerTask(path: String) = CoroutineScope(Dispatchers.IO).launch {
        try {
            val waveAnalyzeData = analyzeData(path, (object : WaveAnalyzeCallback {
                override fun onProgress(progress: Float) {
                    Timber.d("AnalyzeDataProgress", progress)
                }
            }))
            // The analysis runs on IO and may finish after the fragment has stopped resuming. In
            // that case the results wait until it resumes, and are dropped once it is destroyed.
            lifecycle.whenResumed {
                // Calculate all required data
                optimalGain = 10.0.pow((waveAnalyzeData!!.peakVolumeDb * -1 - 0.3) / 20.0)
                // Gain that brings the peak to -0.3 dB. A peak of -6.3 dB gives 10^((6.3-0.3)/20)
                // = 10^0.3 ≈ 2.0, so maxGain is about 4.0. A peak of -1.3 dB gives about 1.12,
                // doubled to 2.24, which is raised to the floor of 3.0.
                maxGain = optimalGain * 2
                if (maxGain < 3.0) maxGain = 3.0
                val peakVolumePercentage = gainToPercentage(optimalGain.toFloat(), maxGain.toFloat())

                videoPlayerView.initMediaPlayer(
                    mediaFile!!,
                    waveAnalyzeData,
                    onPlaybackStateChangeListener
                )
                videoPlayerView.setOnProgressListener(onProgressListener)
                setProgress(false, R.string.analyzing_audio)
                //last - peak x2 for using 100% max progress
                if (!peakVolumePercentage.isNaN()) {
                    lastVolumeSeekBarProgress = (100 * peakVolumePercentage).roundToInt()
                    volume_SeekBar.progress = lastVolumeSeekBarProgress
                } else {
                    lastVolumeSeekBarProgress = 0
                    volume_SeekBar.progress = 0
                }
            }
        } catch (e: CancellationException) {
            // Destroyed before resuming: not an error of the analysis.
            throw e
        } catch (e: Exception) {
            viewModel.onHandleError(e.localizedMessage)
        }
    }

    /**
     * Runs on IO under the view's lifecycle and loops only while tracking is true. Each pass
     * stores both positions, then hands the audio-minus-video gap to reduceVideoError, e.g. audio
     * 1200 and video 1150 pass 50. A missing video player counts as position 0.
     */
    private fun setPlayersPositionTracking() = viewLifecycleOwner.lifecycleScope.launch(Dispatchers.IO) {
        while (tracking) {
            (videoPlayerView?.getCurrentPosition()?.toDouble() ?: 0.0).also { videoPosition ->
                audioPlayerProgress.also { audioPosition ->
                    lastVideoTrackPosition = videoPosition
                    lastAudioTrackPosition = audioPosition
                    reduceVideoError(audioPosition - videoPosition, videoPosition)
                }
            }
        }
    }
}
