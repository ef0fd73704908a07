/*
 * Hands a local file to a companion app through a content URI. Each FileOption maps to a pair of
 * free and paid package names. The paid app is opened if it is installed, otherwise the free one.
 * Failing both, the store page for the free package is opened. The URI comes from FileProvider
 * under the authority "<own package>.fileprovider", and read access is granted to the chosen
 * package before it is launched.
 */
package com.synetra.audiofix.utils

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri

import androidx.core.content.FileProvider

import java.io.File

private const val VIDEO_VERB_PRO = "com.synetra.videoverbpro"
private const val VIDEO_VERB = "com.synetra.videoverb"
private const val VIDEO_MASTER_PRO = "com.synetra.videomasterpaid"
private const val VIDEO_MASTER = "com.synetra.videomasterpro"
private const val AUDIO_MASTER_PRO = "com.synetra.audiomaster.pro"
private const val AUDIO_MASTER = "com.synetra.audiomaster"
private const val AUDIO_FIX_PRO = "com.synetra.audiofixpro.pro"
private const val AUDIO_FIX = "com.synetra.audiofixpro"

fun openApp(context: Context, file: File, fileOption: FileOption) {
    val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
    // Only these four options open anything; any other FileOption value falls to the empty branch
    // and does nothing.
    when (fileOption) {
        FileOption.AUDIO_FIX -> openAudioFix(context, uri)
        FileOption.AUDIO_MASTER -> openAudioMaster(context, uri)
        FileOption.VIDEO_MASTER -> openVideoMaster(context, uri)
        FileOption.VIDEO_VERB -> openVideoVerb(context, uri)
        else -> {}
    }
}

private fun openVideoVerb(context: Context, uri: Uri) = openApp(context, uri, VIDEO_VERB, VIDEO_VERB_PRO)

private fun openVideoMaster(context: Context, uri: Uri) = openApp(context, uri, VIDEO_MASTER, VIDEO_MASTER_PRO)

private fun openAudioMaster(context: Context, uri: Uri) = openApp(context, uri, AUDIO_MASTER, AUDIO_MASTER_PRO)

private fun openAudioFix(context: Context, uri: Uri) = openApp(context, uri, AUDIO_FIX, AUDIO_FIX_PRO)

private fun openApp(context: Context, uri: Uri, freePackageName: String, paidPackageName: String) {
    // The paid package is checked first, so when both are installed the paid one opens.
    val packageName = when {
        isPackageInstalled(context, paidPackageName) -> paidPackageName
        isPackageInstalled(context, freePackageName) -> freePackageName
        else -> null
    }

    if (packageName == null) {
        openPlayStore(context, freePackageName)
        return
    }

    // getLaunchIntentForPackage returns null when the package has no launchable activity; that
    // case also falls back to the store page.
    val intent = context.packageManager.getLaunchIntentForPackage(packageName)
    if (intent == null) {
        openPlayStore(context, freePackageName)
        return
    }

    // Read permission on the content URI is granted before launch so the target can open it; the
    // URI travels as the launch intent's data.
    context.grantUriPermission(packageName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
    intent.data = uri
    context.startActivity(intent)
}

private fun openPlayStore(context: Context, packageName: String) {
    // The market: scheme needs an installed store app; without one, ActivityNotFoundException
    // triggers the web URL instead.
    try {
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$packageName")))
    } catch (e: ActivityNotFoundException) {
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$packageName")))
    }
}

/**
 * getPackageInfo throws NameNotFoundException for a package that is absent or not visible to this
 * app, and that is mapped to false.
 */
private fun isPackageInstalled(context: Context, packageName: String) = try {
    context.packageManager.getPackageInfo(packageName, 0)
    true
} catch (e: PackageManager.NameNotFoundException) {
    false
}
