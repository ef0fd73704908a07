/*
 * Lists videos from the device's shared media store as VideoFile entries holding a content URI,
 * added date, duration and display name. requestVideoList walks the cursor from getCursor and
 * builds each URI from the row ID. When the duration column is missing, it falls back to reading
 * the duration from the file itself. The list keeps the cursor's sort order and is empty when the
 * query returns null.
 */
package com.synetra.audiofix.data.repository

import android.content.ContentUris
import android.content.Context
import android.database.Cursor
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.provider.MediaStore
import com.synetra.audiofix.domain.model.VideoFile
import com.synetra.audiofix.domain.repository.VideoRepository
import com.synetra.audiofix.domain.utils.projection
import com.synetra.audiofix.domain.utils.sortOrder
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

class VideoRepositoryImpl(private val context: Context) : VideoRepository {
    override fun requestVideoList(): List<VideoFile> {
        val videoFiles = arrayListOf<VideoFile>()
        getCursor()?.use { cursor ->
            while (cursor.moveToNext()) {
                // Only the ID column is required; the other lookups resolve to -1 when absent.
                val idColumn = cursor.getColumnIndexOrThrow(MediaStore.Video.Media._ID)
                val dateColumn = cursor.getColumnIndex(MediaStore.Video.Media.DATE_ADDED)
                val durationColumn = cursor.getColumnIndex(MediaStore.Video.Media.DURATION)
                val nameColumn = cursor.getColumnIndex(MediaStore.Video.Media.DISPLAY_NAME)

                val videoUri = ContentUris.withAppendedId(
                    MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                    cursor.getLong(idColumn)
                )

                val addedDate = getFormatDate(cursor, dateColumn)
                // Without a duration column the duration is read from the file itself
                val duration: Long? = if (durationColumn != -1) {
                    cursor.getLong(durationColumn)
                } else {
                    getDuration(videoUri)
                }
                val name = cursor.getString(nameColumn)

                videoFiles += VideoFile(videoUri, addedDate, duration, name)
            }
        }

        return videoFiles
    }

    /**
     * A null resolver or a null query result yields null, which requestVideoList treats as no
     * videos.
     */
    private fun getCursor(): Cursor? = context.contentResolver?.query(
        MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
        projection,
        null,
        null,
        sortOrder
    )

    private fun getDuration(videoUri: Uri): Long? {
        val mmr = MediaMetadataRetriever()
        try {
            mmr.setDataSource(context, videoUri)
            // Returns null when the file has no duration metadata; the retriever is released even
            // if setDataSource throws.
            return mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLong()
        } finally {
            mmr.release()
        }
    }

    private fun getFormatDate(cursor: Cursor, dateColumn: Int): String {
        val formatter = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
        val calendar = Calendar.getInstance(Locale.getDefault())
        // DATE_ADDED holds seconds, so it is scaled to milliseconds; for example, 1700000000
        // becomes 1700000000000 ms, then is formatted as a yyyy-MM-dd day in the default time
        // zone.
        calendar.timeInMillis = 1000 * cursor.getLong(dateColumn)
        return formatter.format(calendar.time)
    }
}
