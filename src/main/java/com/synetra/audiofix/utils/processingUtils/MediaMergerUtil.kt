/*
 * Exports a processed recording by encoding its WAV result to AAC and then either keeping that
 * audio alone, muxing it back with the source video, or handing it to the sharing compressor.
 * startMerging runs the whole job on an IO coroutine and reports the finished file or an error on
 * the main thread. Progress from each stage flows through sinks of one ProgressCollector into
 * onProgressCallback. The shared resultMediaFile is assigned by whichever export branch completes
 * and is read only once, after all branches.
 */
package com.synetra.audiofix.utils.processingUtils

import android.content.Context
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMuxer
import com.synetra.audiofix.utils.FileUtil
import com.synetra.audiofix.utils.MediaFile
import com.synetra.audiofix.utils.ProgressCollector
import com.synetra.audiofix.utils.RESULT_AUDIO_FILENAME
import com.synetra.audiofix.utils.Sink
import com.synetra.audiofix.utils.mediaprocessing.AACEncoder
import com.synetra.audiofix.utils.mediaprocessing.VideoCompressor
import com.synetra.audiofix.utils.setDataSource
import com.synetra.audiofix.utils.toHexString
import java.io.File
import java.nio.ByteBuffer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import timber.log.Timber

class MediaMergerUtil(
    private val context: Context,
    private val onFinishCallback: (File, ExportType) -> Unit,
    private val onErrorCallback: (String) -> Unit,
    private val onProgressCallback: (Float) -> Unit) {

    /**
     * Every sink created below reports through this collector, which forwards combined progress to
     * setProgressUpdate.
     */
    private val progressCollector = ProgressCollector(this::setProgressUpdate)

    private lateinit var resultMediaFile: File

    enum class ExportType{
        SameAs,
        AudioOnly,
        Share
    }

    fun startMerging(
        mediaFile: MediaFile,
        exportType: ExportType
    ): Job {
        return CoroutineScope(Dispatchers.IO).launch {
            try {

                val converter = AACEncoder()

                val cacheDir = context.cacheDir
                if (!cacheDir.exists()) cacheDir.mkdirs()

                // Audio-only exports get an .aac file named after the media, while video exports
                // reuse the one fixed RESULT_AUDIO_FILENAME in the cache.
                val resultAudioFile = if(exportType == ExportType.AudioOnly)
                    FileUtil.getOutputFile(cacheDir, mediaFile.getFileName(), "aac")
                else
                    File(cacheDir, RESULT_AUDIO_FILENAME)

                // Stays null for AudioOnly, which has no second stage, so later uses on that path
                // must tolerate null.
                var stage2Sink : Sink?
                val stage1Sink : Sink = when(exportType){
                    ExportType.AudioOnly -> {
                        stage2Sink = null
                        progressCollector.createSink()
                    }
                    // The number passed to createSink differs per branch: 9 here against 1 for
                    // Share, with 5 for the second stage in both, and updateWeight later resets
                    // the second sink to 5.
                    ExportType.SameAs -> {
                        val sink = progressCollector.createSink(9)
                        stage2Sink = progressCollector.createSink(5)
                        sink
                    } else -> {
                        val sink = progressCollector.createSink(1)
                        stage2Sink = progressCollector.createSink(5)
                        sink
                    }
                }
                // Reports the second stage at zero before encoding starts.
                stage2Sink?.publish(0f)

                // Blocks this coroutine until encoding ends, feeding encoder progress into the
                // first-stage sink.
                converter.convertToAAC(mediaFile.resultAudioWaveFile, resultAudioFile) { stage1Sink.publish(it) }

                // Computed for every type, though AudioOnly never writes it.
                val resultVideoFile = FileUtil.getOutputFile(cacheDir, mediaFile.getFileName(), "mp4")

                when (exportType) {

                    ExportType.AudioOnly -> resultMediaFile = resultAudioFile

                    ExportType.SameAs -> {
                        mergeAudioAndVideo(resultAudioFile, mediaFile, resultVideoFile, stage2Sink)
                    }

                    ExportType.Share -> {
                        val compressionResult = VideoCompressor.compressVideoForSharing(
                            mediaFile,
                            resultVideoFile.absolutePath,
                            stage2Sink!!,
                            resultAudioFile.absolutePath
                        )

                        // If the compressor reports failure, the export falls back to plain muxing
                        // into the same output path, reusing the second-stage sink.
                        if (compressionResult) {
                            resultMediaFile = resultVideoFile
                        } else {
                            progressCollector.updateWeight(stage2Sink!!, 5)
                            mergeAudioAndVideo(resultAudioFile, mediaFile, resultVideoFile, stage2Sink)
                        }
                    }
                }

                // Callbacks run on the main dispatcher so callers can touch UI directly.
                withContext(Dispatchers.Main) { onFinishCallback(resultMediaFile, exportType) }

            } catch (e: Exception) {
                Timber.e(e)
                // Any exception from any stage is logged and reduced to one fixed message for the
                // caller.
                withContext(Dispatchers.Main) { onErrorCallback("Failed to export video") }
            }
        }
    }

    @Throws(Exception::class)
    private fun mergeAudioAndVideo(resultAudioFile: File, mediaFile: MediaFile, output: File, progressSink: Sink?) {

        mergeWithMuxer(resultAudioFile.absolutePath, mediaFile, output.absolutePath, progressSink)

        // Assigned only after muxing returns without throwing.
        resultMediaFile = output
    }

    /**
     * Copies the first video track of the source and track 0 of the encoded audio file into a new
     * MP4 without re-encoding.
     */
    @Throws(Exception::class)
    private fun mergeWithMuxer(audioFilePath: String, mediaFile: MediaFile, outputFile: String, progressSink: Sink?) {

        var muxer: MediaMuxer? = null
        // Tracks whether start() ran, because MediaMuxer.stop() throws on a muxer that was never
        // started.
        var muxerStarted = false
        var videoExt = MediaExtractor()
        var audioExt  = MediaExtractor()

        try {

            videoExt.setDataSource(mediaFile)
            audioExt.setDataSource(audioFilePath)

            // Find the video track
            var videoTrackIndex = -1
            // Takes the first track whose MIME starts with "video/"; any later video tracks are
            // ignored.
            for (i in 0 until videoExt.trackCount) {
                val format = videoExt.getTrackFormat(i)
                val mime = format.getString(MediaFormat.KEY_MIME)
                if (mime?.startsWith("video/") == true) {
                    videoTrackIndex = i
                    Timber.d("Video format: $format")
                    break
                }
            }

            if (videoTrackIndex == -1) {
                throw Exception("Cannot find video track")
            }

            // Tracks must be added and the orientation hint set before start().
            muxer = MediaMuxer(outputFile, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
            muxer.setOrientationHint(mediaFile.rotation)

            // Add video track to muxer
            videoExt.selectTrack(videoTrackIndex)
            val videoFormat = videoExt.getTrackFormat(videoTrackIndex)
            val muxerVideoTrackIndex = muxer.addTrack(videoFormat)

            val csd0_video = videoFormat.getByteBuffer("csd-0")
            Timber.d("CSD-0 (video) = ${csd0_video?.array()?.toHexString() ?: "null"}")

            // Add audio track to muxer
            audioExt.selectTrack(0)
            val audioFormat = audioExt.getTrackFormat(0)
            // Assumes the encoded AAC file holds its audio as track 0.
            val muxerAudioTrackIndex = muxer.addTrack(audioFormat)

            val csd0_audio = audioFormat.getByteBuffer("csd-0")
            Timber.d("CSD-0 (audio) = ${csd0_audio?.array()?.toHexString() ?: "null"}")

            // Allocate buffers for reading and writing
            val videoBuffer = ByteBuffer.allocate(1024 * 1024)
            // Each sample must fit in these 1 MiB buffers.
            val audioBuffer = ByteBuffer.allocate(1024 * 1024)
            val videoBufferInfo = MediaCodec.BufferInfo()
            val audioBufferInfo = MediaCodec.BufferInfo()

            // A null size becomes 0.
            val videoFileSize = mediaFile.size ?: 0

            // Initialize muxer
            videoExt.seekTo(0, MediaExtractor.SEEK_TO_CLOSEST_SYNC)
            audioExt.seekTo(0, MediaExtractor.SEEK_TO_CLOSEST_SYNC)
            // After start() no more tracks can be added, and writeSampleData is allowed only from
            // here on.
            muxer.start()
            muxerStarted = true

            var videoEnded = false
            var audioEnded = false
            var cumulativeBytesWritten = 0L

            // Read and write video samples
            while (!videoEnded) {
                videoBufferInfo.offset = 0
                // readSampleData returns a negative size once the extractor has no more samples.
                videoBufferInfo.size = videoExt.readSampleData(videoBuffer, 0)

                // At this point audioBufferInfo.size is still 0, so only the video read decides
                // the end.
                if (videoBufferInfo.size < 0 || audioBufferInfo.size < 0) {
                    videoBufferInfo.size = 0
                    videoEnded = true
                } else {
                    videoBufferInfo.presentationTimeUs = videoExt.sampleTime
                    videoBufferInfo.flags = videoExt.sampleFlags
                    muxer.writeSampleData(muxerVideoTrackIndex, videoBuffer, videoBufferInfo)
                    videoExt.advance()
                }

                // The end-of-stream pass adds 0 because size was reset above.
                cumulativeBytesWritten += videoBufferInfo.size
                // Progress is bytes copied over the source file size, e.g. 5,000,000 bytes of a
                // 10,000,000-byte file gives 0.5; audio bytes continue the same count.
                val progress: Float = cumulativeBytesWritten.toFloat() / videoFileSize
                progressSink?.publish(progress)
            }

            // Read and write audio samples
            while (!audioEnded) {
                audioBufferInfo.offset = 0
                // Audio is written only after all video samples, in a second pass over the audio
                // extractor.
                audioBufferInfo.size = audioExt.readSampleData(audioBuffer, 0)

                if (videoBufferInfo.size < 0 || audioBufferInfo.size < 0) {
                    audioBufferInfo.size = 0
                    audioEnded = true
                } else {
                    audioBufferInfo.presentationTimeUs = audioExt.sampleTime
                    audioBufferInfo.flags = audioExt.sampleFlags
                    muxer.writeSampleData(muxerAudioTrackIndex, audioBuffer, audioBufferInfo)
                    audioExt.advance()
                }

                // Audio bytes continue the count started by the video loop, so the fraction keeps
                // rising past the video portion.
                cumulativeBytesWritten += audioBufferInfo.size
                val progress: Float = cumulativeBytesWritten.toFloat() / videoFileSize
                progressSink?.publish(progress)
            }

            Timber.d("Audio and video tracks have been merged to: $outputFile")

        } finally {
            // The extractors are released even when muxing throws. The muxer is stopped only if it
            // was started, and released if it was created.
            videoExt.release()
            audioExt.release()
            if (muxerStarted) muxer?.stop()
            muxer?.release()
        }
    }

    /**
     * Passed as a method reference to the collector at construction.
     */
    private fun setProgressUpdate(progress: Float) = onProgressCallback(progress)

}
