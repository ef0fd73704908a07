/*
 * Contract for any source that synchronously returns the list of VideoFile items.
 */
package com.synetra.audiofix.domain.repository

import com.synetra.audiofix.domain.model.VideoFile

interface VideoRepository {
    fun requestVideoList(): List<VideoFile>
}
