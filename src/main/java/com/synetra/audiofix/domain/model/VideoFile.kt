/*
 * Immutable video record in which only the date is non-null.
 */
package com.synetra.audiofix.domain.model

import android.net.Uri

data class VideoFile(val videoUri: Uri?, val date: String, val duration: Long?, val displayName: String?)
