package com.synetra.audiofix

import android.provider.Settings

/**
 * Robolectric starts this in place of AudioFixApp (its "Test" name rule). It gives the device
 * stand-in the ANDROID_ID that every device has and that the app reads when it starts.
 */
class TestAudioFixApp : AudioFixApp() {
    override fun onCreate() {
        Settings.Secure.putString(contentResolver, Settings.Secure.ANDROID_ID, "5f1c3e2a9b7d4c60")
        super.onCreate()
    }
}
