/*
 * Registers two Koin singletons built from the Android context. The first is a MediaStore video
 * Cursor that uses the shared projection and sortOrder. The second is the VideoRepository
 * implementation.
 */
package com.synetra.audiofix.di.modules

import android.content.Context
import android.database.Cursor
import android.provider.MediaStore
import com.synetra.audiofix.data.repository.VideoRepositoryImpl
import com.synetra.audiofix.domain.repository.VideoRepository
import com.synetra.audiofix.domain.utils.projection
import com.synetra.audiofix.domain.utils.sortOrder
import org.koin.android.ext.koin.androidContext
import org.koin.dsl.module

val repositoryModule = module {
    // The query runs once, on first request, and every later consumer gets that same Cursor
    // instance.
    single { provideCursor(androidContext()) }
    single<VideoRepository> { VideoRepositoryImpl(androidContext()) }
}

// Queries external video media, newest first.
private fun provideCursor(context: Context): Cursor? {
    return context.contentResolver.query(
        MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
        projection,
        null,
        null,
        sortOrder
    )
}
