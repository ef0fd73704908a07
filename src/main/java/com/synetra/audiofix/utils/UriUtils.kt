package com.synetra.audiofix.utils

import android.content.ContentUris
import android.database.Cursor
import android.net.Uri
import android.provider.MediaStore

/**
 * Get a media [Uri] from a [Cursor]
 */
fun getMediaUri(cursor: Cursor): Uri {
    // Throws IllegalArgumentException if the cursor has no _ID column.
    val id = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Video.Media._ID))
    return getMediaUri(id)
}

/**
 * Get a media [Uri] from its ID in the
 * [MediaStore.Video.Media.EXTERNAL_CONTENT_URI]
 */
fun getMediaUri(id: Long) = ContentUris.withAppendedId(
    MediaStore.Video.Media.EXTERNAL_CONTENT_URI, id)
