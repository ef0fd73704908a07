/*
 * Keeps the app's persistent flags in the default SharedPreferences. These cover whether feedback
 * was given, the first export, the first rate-us prompt, and purchase and subscription state for
 * the equalizer and for full access. Each getter returns a fixed default while a key is unset.
 * Each access check ORs a one-time purchase flag with a subscription flag, so either one grants
 * access. Setters write through apply, so new values are visible in memory at once and reach disk
 * later.
 */
package com.synetra.audiofix.utils

import android.content.Context

import androidx.preference.PreferenceManager

/**
 * These strings are the stored keys; renaming one makes existing installs read the default instead
 * of their saved value.
 */
private const val APPLICATION_RATE_US_FLAG = "application_rate_us_flag"
private const val APPLICATION_EQUALIZER = "application_eq"
private const val APPLICATION_EQUALIZER_SUBSCRIPTION = "application_eq_subscription"
private const val APPLICATION_FIRST_TIME_EXPORTER = "application_first_timer_exporter"
private const val APPLICATION_RATE_US_FIRST_TIME_SHOW = "application_show_rate_us_dialog_one_time_only_when_app_lunched"
private const val APPLICATION_FULL_ACCESS = "application_full_access"
private const val APPLICATION_FULL_ACCESS_SUBSCRIPTION = "application_full_access_subscription"

class CommonSharedPreference(context: Context) {
    private val sharedPref = PreferenceManager.getDefaultSharedPreferences(context)


    fun isFeedbackSubmitted(): Boolean {
        return sharedPref.getBoolean(APPLICATION_RATE_US_FLAG, false)
    }

    fun isFirstTimerExporter(): Boolean {
        // Defaults to true, so a fresh install counts as a first-time exporter until
        // setFirstTimerExporterFalse runs.
        return sharedPref.getBoolean(APPLICATION_FIRST_TIME_EXPORTER, true)
    }

    fun isRateUsFirstTimeShow(): Boolean {
        return sharedPref.getBoolean(APPLICATION_RATE_US_FIRST_TIME_SHOW, true)
    }

    fun isFullAccess(): Boolean {
        // Example: with the purchase flag unset (false) and the subscription flag true, this
        // returns true. setApplicationFullAccess only ever writes true, so a recorded purchase
        // stays recorded here, while the subscription flag can be switched either way.
        return sharedPref.getBoolean(APPLICATION_FULL_ACCESS, false) || isFullAccessSubscription()
    }

    private fun isFullAccessSubscription(): Boolean {
        return sharedPref.getBoolean(APPLICATION_FULL_ACCESS_SUBSCRIPTION, false)
    }

    fun isEqPurchased(): Boolean {
        // Same pattern as full access: a stored purchase or an active subscription flag is enough.
        return sharedPref.getBoolean(APPLICATION_EQUALIZER, false) || isEqSubscription()
    }

    private fun isEqSubscription(): Boolean {
        return sharedPref.getBoolean(APPLICATION_EQUALIZER_SUBSCRIPTION, false)
    }

    fun setFeedbackSubmitted() {
        val editor = sharedPref.edit()
        editor.putBoolean(APPLICATION_RATE_US_FLAG, true)
        // apply returns nothing and writes asynchronously, so a failed disk write is not reported
        // to the caller.
        editor.apply()
    }

    fun setEqualizerPurchasedTrue() {
        val editor = sharedPref.edit()
        editor.putBoolean(APPLICATION_EQUALIZER, true)
        editor.apply()
    }

    /**
     * Passing false clears only the subscription flag; a recorded equalizer purchase still makes
     * isEqPurchased return true.
     */
    fun setEqualizerSubscription(isEqSubscription: Boolean) {
        val editor = sharedPref.edit()
        editor.putBoolean(APPLICATION_EQUALIZER_SUBSCRIPTION, isEqSubscription)
        editor.apply()
    }



    fun setFirstTimerExporterFalse() {
        val editor = sharedPref.edit()
        editor.putBoolean(APPLICATION_FIRST_TIME_EXPORTER, false)
        editor.apply()
    }

    fun setRateUsFirstTimeShowFalse() {
        val editor = sharedPref.edit()
        editor.putBoolean(APPLICATION_RATE_US_FIRST_TIME_SHOW, false)
        editor.apply()
    }

    fun setApplicationFullAccess() {
        val editor = sharedPref.edit()
        editor.putBoolean(APPLICATION_FULL_ACCESS, true)
        editor.apply()
    }

    /**
     * As with the equalizer, false here does not revoke a recorded full-access purchase.
     */
    fun setApplicationFullAccessSubscription(isFullAccessSubscription: Boolean) {
        val editor = sharedPref.edit()
        editor.putBoolean(APPLICATION_FULL_ACCESS_SUBSCRIPTION, isFullAccessSubscription)
        editor.apply()
    }
}
