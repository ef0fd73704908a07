package com.synetra.audiofix.utils.processingUtils

import android.media.MediaCodecInfo
import android.media.MediaExtractor
import android.media.MediaFormat
import com.synetra.audiofix.domain.utils.AUDIO
import com.synetra.audiofix.domain.utils.EXTRACTED_AUDIO_STREAM_NAME
import com.synetra.audiofix.utils.MediaFile
import com.synetra.audiofix.utils.mediaprocessing.adtsHeader
import com.synetra.audiofix.utils.setDataSource
import java.io.File
import java.nio.ByteBuffer
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import timber.log.Timber

/**
 * Copies the first audio track of a MediaFile into an ADTS AAC file in the cache dir, so the audio
 * engine can open it by path. Callbacks are invoked on the main thread.
 */
class AudioExtractorUtil(
    private val cacheDir: File,
    private val onFinish: (File) -> Unit,
    private val onError: (String?) -> Unit,
    private val onProgress: (Float) -> Unit) {

    /**
     * Each call launches in its own IO scope and writes the same fixed file name, so a new
     * extraction overwrites the previous one. The returned Job is the caller's handle for
     * cancelling it.
     */
    fun extractAudio(mediaFile: MediaFile): Job = CoroutineScope(Dispatchers.IO).launch {
        val extractor = MediaExtractor()
        val outputFile = File(cacheDir, EXTRACTED_AUDIO_STREAM_NAME)
        try {
            if (!cacheDir.exists()) cacheDir.mkdirs()
            extractor.setDataSource(mediaFile)

            // Only the first audio track is copied; further audio tracks are ignored.
            val trackIndex = (0 until extractor.trackCount).firstOrNull {
                extractor.getTrackFormat(it).getString(MediaFormat.KEY_MIME)?.startsWith(AUDIO) == true
            } ?: throw IllegalStateException("The video has no audio track")

            val format = extractor.getTrackFormat(trackIndex)
            val mime = format.getString(MediaFormat.KEY_MIME)
            Timber.d("Audio format: $format")
            // ADTS can only frame AAC, so any other codec would give a file nothing can play.
            if (mime != MediaFormat.MIMETYPE_AUDIO_AAC) throw IllegalStateException("Unsupported audio track format: $mime")

            val sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE)
            val channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
            // Defaults to AAC-LC when the track does not state its profile.
            val profile = format.intOrDefault(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC)
            // Falls back to the retriever's duration (milliseconds) when the track has none.
            val durationUs = if (format.containsKey(MediaFormat.KEY_DURATION))
                // Milliseconds to microseconds: 5000 ms gives 5,000,000 µs.
                format.getLong(MediaFormat.KEY_DURATION) else mediaFile.duration * 1000
            // readSampleData throws when a sample does not fit, so the buffer is never below MIN_SAMPLE_BUFFER.
            val buffer = ByteBuffer.allocate(maxOf(format.intOrDefault(MediaFormat.KEY_MAX_INPUT_SIZE, 0), MIN_SAMPLE_BUFFER))

            extractor.selectTrack(trackIndex)
            var lastProgress = 0f
            // Every callback is posted to the main thread, as the class promises.
            withContext(Dispatchers.Main) { onProgress(0f) }

            outputFile.outputStream().buffered().use { output ->
                while (isActive) {
                    buffer.clear()
                    // A negative size marks the end of the track.
                    val size = extractor.readSampleData(buffer, 0)
                    if (size < 0) break
                    // The buffer is heap backed, so the sample sits at the start of its array.
                    output.write(adtsHeader(size, profile, sampleRate, channels))
                    output.write(buffer.array(), 0, size)

                    // Progress is the sample time over the track duration, e.g. 3 s of 10 s gives
                    // 0.3. It is only posted once it has grown by PROGRESS_STEP.
                    val progress = if (durationUs > 0) (extractor.sampleTime.toFloat() / durationUs).coerceIn(0f, 1f) else 0f
                    // So at most about 100 progress posts reach the main thread.
                    if (progress - lastProgress >= PROGRESS_STEP) {
                        lastProgress = progress
                        withContext(Dispatchers.Main) { onProgress(progress) }
                    }
                    extractor.advance()
                }
            }

            Timber.d("Audio track has been extracted to: $outputFile")
            // 1 is posted with the result even when the last step fell short of PROGRESS_STEP.
            withContext(Dispatchers.Main) {
                onProgress(1f)
                onFinish(outputFile)
            }
        } catch (e: CancellationException) {
            outputFile.delete()
            throw e
        } catch (e: Exception) {
            Timber.e(e)
            withContext(Dispatchers.Main) { onError(e.localizedMessage ?: "Failed to extract audio") }
        } finally {
            // Released on every path, cancel included.
            extractor.release()
        }
    }

    private fun MediaFormat.intOrDefault(key: String, default: Int) =
        if (containsKey(key)) getInteger(key) else default

    private companion object {
        const val MIN_SAMPLE_BUFFER = 256 * 1024
        const val PROGRESS_STEP = 0.01f
    }
}
