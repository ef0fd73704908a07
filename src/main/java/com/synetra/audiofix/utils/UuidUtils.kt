/*
 * Builds a device identifier string. It is a name-based UUID from the ANDROID_ID, or, when that ID
 * equals the fixed value checked here, from the telephony device ID, with a random UUID as the
 * last resort.
 */
package com.synetra.audiofix.utils

import android.annotation.SuppressLint
import android.content.Context
import android.os.Build
import android.provider.Settings
import android.telephony.TelephonyManager
import java.nio.charset.Charset
import java.util.UUID

@SuppressLint("MissingPermission", "HardwareIds")
fun getUUID(context: Context) : String {

    val hardwareId = getHardwareId(context)
    var uuid: UUID
    // Equal input bytes always give the same UUID, so only the random branch returns a value that
    // changes between calls.
    if("9774d56d682e549c" != hardwareId) {
        uuid = UUID.nameUUIDFromBytes(hardwareId.toByteArray(Charset .forName("utf8")))
    } else {
        val telephonyManager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager?
        var deviceId: String?
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            deviceId = telephonyManager?.imei;
        } else {
            deviceId = telephonyManager?.deviceId;
        }

        if (deviceId != null && !deviceId.isBlank()) {
            uuid = UUID.nameUUIDFromBytes(deviceId.toByteArray(Charset.forName("utf8")))
        } else {
            uuid = UUID.randomUUID()
        }
    }

    return uuid.toString()
}

private fun getHardwareId(context: Context): String
        = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
