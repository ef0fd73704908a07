/*
 * Caches whether each access level is active as booleans in a private SharedPreferences file.
 * `init` must run before any other call, because the `lateinit` field is read by every other
 * method and throws if unset.
 */
package com.synetra.payments

import android.content.Context
import android.content.SharedPreferences

object PaymentPreferences {
    private lateinit var sharedPreferences: SharedPreferences

    fun init(context: Context) {
        sharedPreferences =
            context.getSharedPreferences("com.synetra.payments", Context.MODE_PRIVATE)
    }

    /**
     * `commit` writes synchronously, so the wipe reaches storage before this returns.
     */
    fun clear() {
        with(sharedPreferences.edit()) {
            clear()
            commit()
        }
    }

    fun isPremiumActive(): Boolean = isAccessLevelActive(PREMIUM)

    fun setPremiumActive(active: Boolean) {
        setAccessLevelActive(PREMIUM, active)
    }

    /**
     * Keys that were never written read as false.
     */
    fun isAccessLevelActive(accessLevel: String): Boolean =
        sharedPreferences.getBoolean(accessLevel, false)

    fun setAccessLevelActive(accessLevel: String, active: Boolean) {
        with(sharedPreferences.edit()) {
            putBoolean(accessLevel, active)
            // `apply` updates the in-memory value at once and writes to disk in the background.
            apply()
        }
    }
}
