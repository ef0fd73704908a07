/*
 * An App Startup initializer that runs after PreferencesInitializer. It reads the API key from
 * manifest meta-data, activates Selnodex, and picks logging by whether the app is debuggable. It
 * then refreshes the cached access levels asynchronously, so early cache reads may still return
 * the previous values.
 */
package com.synetra.payments

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager

import androidx.startup.Initializer

import com.selnodex.Selnodex
import com.selnodex.utils.SelnodexLogLevel

import timber.log.Timber

class SelnodexInitializer : Initializer<Selnodex> {
    override fun create(context: Context): Selnodex {
        val appInfo = context.packageManager
            .getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
        // A missing key throws, which stops startup.
        val apiKey = appInfo.metaData
            .getString("com.synetra.payments.key")
            ?: throw IllegalArgumentException(
                "There is no valid " +
                        "\"com.synetra.payments.key\" set in the manifest"
            )
        Selnodex.activate(context.applicationContext, apiKey)

        Selnodex.setLogLevel(
            when (context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) {
                // A zero debuggable bit marks a non-debuggable build, so all SDK logging is off.
                0 -> SelnodexLogLevel.NONE
                else -> SelnodexLogLevel.ALL
            }
        )

        // Clears every cached flag and then writes each reported level. If the fetch fails, `it`
        // is null, nothing is rewritten, and every level reads false afterwards.
        PaymentProcessor.getPurchaseInfo {
            PaymentPreferences.clear()
            it?.accessLevels?.forEach { (name, accessLevel) ->
                Timber.d("name=$name, isActive=${accessLevel.isActive}")
                PaymentPreferences.setAccessLevelActive(name, accessLevel.isActive)
            }
        }

        return Selnodex
    }

    /**
     * androidx.startup runs the listed initializers before `create`.
     */
    override fun dependencies(): List<Class<out Initializer<*>>> = listOf(
        PreferencesInitializer::class.java
    )
}
