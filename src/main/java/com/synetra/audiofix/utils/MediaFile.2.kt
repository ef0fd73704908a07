package com.synetra.audiofix.utils

import android.media.MediaExtractor
import android.media.MediaMetadataRetriever
import android.provider.OpenableColumns
import com.synetra.audiofix.AudioFixApp

/**
 * Suffixes appended to a base name to derive the working file names.
 */
const val EXTRACTED_AUDIO_FILENAME = "_original_extracted_audio.aac"
const val RESULT_AUDIO_FILENAME = "_result_audio.aac"
const val RESULT_AUDIO_WAVE_FILENAME = "_result_audio_wave.wav"

private val MEDIA_PROJECTION = arrayOf(
    OpenableColumns.DISPLAY_NAME,
    OpenableColumns.SIZE
)

/**
 * Resolves the file's Uri through the application context rather than a caller's context.
 */
fun MediaMetadataRetriever.setDataSource(mediaFile: MediaFile) =
    setDataSource(AudioFixApp.INSTANCE, mediaFile.uri)

fun MediaExtractor.setDataSource(mediaFile: MediaFile) =
    setDataSource(AudioFixApp.INSTANCE, mediaFile.uri, emptyMap())
