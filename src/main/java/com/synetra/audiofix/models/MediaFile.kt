package com.synetra.audiofix.models

import android.database.Cursor
import android.media.MediaMetadataRetriever
import android.provider.MediaStore

import com.synetra.audiofix.MainActivity

import java.io.File
import java.io.FileInputStream

const val EXTRACTED_AUDIO_FILENAME = "_original_extracted_audio.aac"
const val RESULT_AUDIO_FILENAME = "_result_audio.aac"
const val RESULT_AUDIO_WAVE_FILENAME = "_result_audio_wave.wav"

class MediaFile {
    val originalFile: File
    val duration: Long
    val resultAudioWaveFile: File

    constructor(cursor: Cursor, resultAudioWaveFile: File) {
        // The path column is read through the key defined on MainActivity, and duration is read
        // from MediaStore columns.
        this.originalFile = File(cursor.getString(cursor.getColumnIndex(MainActivity.VIDEO_DATA_PATH)))
        this.duration = cursor.getLong(cursor.getColumnIndex(MediaStore.MediaColumns.DURATION))
        this.resultAudioWaveFile = resultAudioWaveFile
    }

    constructor(videoPath: String, resultAudioWaveFile: File) {
        val retriever = MediaMetadataRetriever()
        try {
            // Reads from a file descriptor with offset 0 and a very large length, so the whole file
            // is covered. The stream may be closed as soon as setDataSource returns.
            FileInputStream(videoPath).use { retriever.setDataSource(it.fd, 0, 0x7ffffffffffffffL) }
            val time = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
            // Duration metadata is in milliseconds; the string is parsed here, so a missing value
            // throws before any field is set.
            this.duration = time.toLong()
            this.originalFile = File(videoPath)
        } finally {
            // Released after the duration is read, and also when an exception above ends the read.
            retriever.release()
        }

        this.resultAudioWaveFile = resultAudioWaveFile
    }
}
