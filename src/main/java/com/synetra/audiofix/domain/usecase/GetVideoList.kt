/*
 * Use case that, called like a function, returns the repository's video list exactly as given,
 * with no filtering or caching.
 */
package com.synetra.audiofix.domain.usecase

import com.synetra.audiofix.domain.model.VideoFile
import com.synetra.audiofix.domain.repository.VideoRepository

class GetVideoList(private val videoRepository: VideoRepository) {
    /**
     * The operator form lets callers write getVideoList() instead of naming a method.
     */
    operator fun invoke(): List<VideoFile> {
        return videoRepository.requestVideoList()
    }

}
