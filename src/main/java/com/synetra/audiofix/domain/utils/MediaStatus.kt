/*
 * Named states for audio extraction and media merge events, with no data attached.
 */
package com.synetra.audiofix.domain.utils

/**
 * Media events states
 */
enum class MediaStatus {
    AUDIO_EXTRACTOR_ERROR_CODE,
    MEDIA_MERGER_START,
    MEDIA_MERGER_ERROR_CODE,
    MEDIA_MERGER_SUCCESS_CODE
}
