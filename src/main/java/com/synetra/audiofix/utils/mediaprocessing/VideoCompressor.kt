package com.synetra.audiofix.utils.mediaprocessing

import com.arthenica.mobileffmpeg.Config
import com.arthenica.mobileffmpeg.FFmpeg
import com.synetra.audiofix.AudioFixApp
import com.synetra.audiofix.utils.MediaFile
import com.synetra.audiofix.utils.Sink
import com.synetra.audiofix.utils.getFFmpegArguments
import com.synetra.audiofix.utils.getWatermark
import java.io.File
import timber.log.Timber

/**
 * Makes the share copy of a video: re-encoded, watermarked and carrying the exported audio in
 * place of its own. Blocking, so it is called from an IO coroutine.
 */
object VideoCompressor {

    /**
     * One fixed name, so each call overwrites the copy, and it is deleted when the call ends.
     */
    private const val SOURCE_VIDEO_FILENAME = "_share_source_video.mp4"

    /**
     * Returns true only when FFmpeg succeeded and wrote a non-empty [outputPath]. Any failure is
     * logged and gives false, so the caller can fall back to a plain mux.
     */
    fun compressVideoForSharing(mediaFile: MediaFile, outputPath: String, sink: Sink, audioPath: String): Boolean {
        val context = AudioFixApp.INSTANCE
        // FFmpeg takes paths, not content Uris, so the source is copied into the cache dir first.
        val sourceVideo = File(context.cacheDir, SOURCE_VIDEO_FILENAME)
        return try {
            // Progress goes from 0 straight to 1, and 1 is only published on success.
            sink.publish(0f)
            val input = context.contentResolver.openInputStream(mediaFile.uri)
                ?: throw IllegalStateException("Cannot open ${mediaFile.uri}")
            input.use { stream -> sourceVideo.outputStream().use { stream.copyTo(it) } }

            val output = File(outputPath)
            val watermark = getWatermark(context, mediaFile.videoWidth, mediaFile.videoHeight)
            val arguments = withAudioInput(getFFmpegArguments(sourceVideo, watermark, output), watermark, audioPath)

            val returnCode = FFmpeg.execute(arguments)
            // A success code alone does not count: the output must also exist and be non-empty.
            val succeeded = returnCode == Config.RETURN_CODE_SUCCESS && output.exists() && output.length() > 0
            if (succeeded) {
                sink.publish(1f)
                Timber.d("Video has been compressed to: $outputPath")
            } else {
                Timber.w("Video compression failed with FFmpeg return code $returnCode")
            }
            succeeded
        } catch (e: Exception) {
            Timber.e(e, "Video compression failed")
            false
        } finally {
            sourceVideo.delete()
        }
    }

    /**
     * Adds the exported audio as input 2 after the watermark input, and maps it, copied as it is,
     * in place of the source's audio. The overlay's unlabelled output already supplies the video,
     * so only the audio is mapped; -shortest ends the result with the shorter of the two.
     */
    private fun withAudioInput(arguments: Array<String>, watermark: File, audioPath: String): Array<String> {
        val list = arguments.toMutableList()
        // The watermark must appear in the arguments as exactly its absolute path, since the audio
        // input is inserted after it.
        val watermarkIndex = list.indexOf(watermark.absolutePath)
        check(watermarkIndex >= 0) { "No watermark input in the FFmpeg arguments" }
        list.addAll(watermarkIndex + 1, listOf("-i", audioPath))
        // Put before the last argument, which must be the output path, since FFmpeg applies
        // options to the output that follows them.
        list.addAll(list.size - 1, listOf("-map", "2:a", "-c:a", "copy", "-shortest"))
        return list.toTypedArray()
    }
}
