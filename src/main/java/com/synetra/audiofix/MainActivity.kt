/*
 * Private constants used by MainActivity for request codes, a scroll threshold, logging and a
 * loader id.
 */
package com.synetra.audiofix

private const val READ_REQUEST_CODE = 42
private const val EXTERNAL_STORAGE_REQUEST_CODE = 9201
private const val SCROLL_THRESHOLD = 30
private const val TAG = "MainActivity"
private const val EXTERNAL_STORAGE_LOADER_ID = 782
