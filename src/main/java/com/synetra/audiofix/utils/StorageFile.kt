/*
 * Pairs a content Uri with its file path string.
 */
package com.synetra.audiofix.utils

import android.net.Uri

data class StorageFile(val uri: Uri, val path: String)
