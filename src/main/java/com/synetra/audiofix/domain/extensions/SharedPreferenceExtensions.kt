/*
 * Stores boolean flags in the private "PREFERENCE" file, opened again on every call, so both
 * functions share the same keys.
 */
package com.synetra.audiofix.domain.extensions

import android.content.Context

fun Context.getSharedPreferenceValue(key: String): Boolean {
    val sharedPreferences = this.getSharedPreferences("PREFERENCE", Context.MODE_PRIVATE)
    // Keys never written read as true, not false.
    return sharedPreferences.getBoolean(key, true)
}

fun Context.setSharedPreferenceValue(key: String, value: Boolean) {
    val sharedPreferences = this.getSharedPreferences("PREFERENCE", Context.MODE_PRIVATE)

    val editor = sharedPreferences.edit()
    editor.putBoolean(key, value)
    // apply saves asynchronously and returns without reporting failure.
    editor.apply()
}
