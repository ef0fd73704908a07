/*
 * Shared keys, intent extra names, request codes and MediaStore query settings used across the
 * app.
 */
package com.synetra.audiofix.domain.utils

import android.Manifest
import android.provider.MediaStore

const val PREF_PLAYER_FIRST_RUN = "playerFirstRun"
const val AUDIO = "audio/"
const val EXTRACTED_AUDIO_STREAM_NAME = "extracted.aac"
const val EXTRA_PATH = "PATH"
const val EXTRA_TYPE = "TYPE"
const val EXTRA_SHARE_ENABLED = "SHARE_ENABLED"
const val READ_REQUEST_CODE: Int = 42
const val EXPORT_TYPE: String = "exportType"
/**
 * The columns read for each video are its ID, date added, duration and display name.
 */
val projection: Array<out String> =
    arrayOf(
        MediaStore.Video.Media._ID,
        MediaStore.Video.Media.DATE_ADDED,
        MediaStore.Video.Media.DURATION,
        MediaStore.Video.VideoColumns.DISPLAY_NAME
    )

/**
 * Sorts by date added, descending, so the newest videos come first.
 */
const val sortOrder = MediaStore.Video.Media.DATE_ADDED + " DESC"
const val PERMISSIONS_ALL = 1
/**
 * The activity requests these two storage permissions together under the PERMISSIONS_ALL request
 * code.
 */
val PERMISSIONS: Array<String> = arrayOf(
    Manifest.permission.READ_EXTERNAL_STORAGE,
    Manifest.permission.WRITE_EXTERNAL_STORAGE
)
