/*
 * Defines five named constants as a plain enum with no fields or methods.
 */
package com.synetra.audiofix.utils

enum class FileOption {
    SAVE, AUDIO_FIX, AUDIO_MASTER, VIDEO_MASTER, VIDEO_VERB
}
