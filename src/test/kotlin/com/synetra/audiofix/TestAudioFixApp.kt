package com.synetra.audiofix

import android.content.pm.PackageManager
import android.provider.Settings

/**
 * Robolectric starts this in place of AudioFixApp (its "Test" name rule). It gives the device
 * stand-in the ANDROID_ID that every device has and that the app reads when it starts.
 * A device creates the manifest's content providers (androidx.startup's InitializationProvider,
 * which runs the payments initializers) before Application.onCreate; Robolectric 4.18 creates one
 * only when its authority is first resolved (it installs them at start only behind a switch its
 * runner never sets), so they are resolved here in the device's order.
 */
class TestAudioFixApp : AudioFixApp() {
    override fun onCreate() {
        // ANDROID_ID is set before super.onCreate because the app reads it while starting.
        Settings.Secure.putString(contentResolver, Settings.Secure.ANDROID_ID, "5f1c3e2a9b7d4c60")
        // Acquiring and then closing a client for each authority creates that provider now, before
        // the app's own onCreate.
        packageManager.getPackageInfo(packageName, PackageManager.GET_PROVIDERS).providers
            ?.forEach { contentResolver.acquireContentProviderClient(it.authority)?.close() }
        super.onCreate()
    }
}
