/*
 * Wraps a media URI and reads its display name, size and playback metadata once, while it is being
 * constructed. The constructor first queries the content resolver on the IO dispatcher and blocks
 * until name and size are set. It then reads duration, rotation and frame size with a
 * MediaMetadataRetriever on the calling thread. The two setDataSource extensions open a
 * MediaFile's URI with AudioFixApp.INSTANCE as the context, so construction depends on that
 * instance being set. The filename constants are suffixes for extracted and result audio files.
 */
package com.synetra.audiofix.utils

import android.content.ContentResolver
import android.media.MediaExtractor
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.provider.MediaStore
import android.provider.OpenableColumns
import com.synetra.audiofix.AudioFixApp
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import timber.log.Timber

const val EXTRACTED_AUDIO_FILENAME = "_original_extracted_audio.aac"
const val RESULT_AUDIO_FILENAME = "_result_audio.aac"
const val RESULT_AUDIO_WAVE_FILENAME = "_result_audio_wave.wav"

private val MEDIA_PROJECTION = arrayOf(
    OpenableColumns.DISPLAY_NAME,
    OpenableColumns.SIZE
)

fun MediaMetadataRetriever.setDataSource(mediaFile: MediaFile) =
    setDataSource(AudioFixApp.INSTANCE, mediaFile.uri)

fun MediaExtractor.setDataSource(mediaFile: MediaFile) =
    setDataSource(AudioFixApp.INSTANCE, mediaFile.uri, emptyMap())

class MediaFile(val uri: Uri,
                val resultAudioWaveFile: File) {
    private val contentResolver: ContentResolver = AudioFixApp.INSTANCE.contentResolver
    var name: String? = null
    var size: Int? = null
    var duration: Long = 0
    var rotation: Int = 0
    var videoWidth: Int = 0
    var videoHeight: Int = 0

    init {
        // name and size are read on the IO dispatcher, and construction waits for them, so they
        // are set once the constructor returns.
        runBlocking(Dispatchers.IO) {
            Timber.d("Init media file: $uri")
            contentResolver.query(
                    uri, MEDIA_PROJECTION, null,
                    null, null)!!.use{ cursor ->

                cursor.moveToNext()
                // The audio column names hold the same display name and size keys as the
                // OpenableColumns projection, so both lookups resolve. getColumnIndexOrThrow
                // throws if a column is missing.
                val displayNameIndex = cursor.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.DISPLAY_NAME)
                val sizeIndex = cursor.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.SIZE)

                name = cursor.getString(displayNameIndex)
                size = cursor.getInt(sizeIndex)
            }
        }

        // Trying to get the metadata from the file
        MediaMetadataRetriever().apply {
            try {
                setDataSource(this@MediaFile)
                // Get video duration, rotation, resolution
                duration =  extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLong() ?: 0
                rotation = extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION)?.toInt() ?: 0
                videoHeight = extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)?.toInt() ?: 0
                videoWidth = extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)?.toInt() ?: 0
                // For a 90 or 270 degree rotation, width and height are swapped. A 1920x1080
                // stream rotated 90 becomes 1080 wide and 1920 high, the size as shown on screen.
                if(rotation == 90 || rotation == 270) {
                    val temp = videoHeight
                    videoHeight = videoWidth
                    videoWidth = temp
                }
            } finally {
                // Metadata is read on the constructing thread; the retriever is released even when
                // reading it fails.
                release()
            }
        }
    }

    // Returns the display name without its last extension, so take.mov gives take. It throws if
    // name is null.
    fun getFileName() : String {
        return name!!.substringBeforeLast(".")
    }

}
