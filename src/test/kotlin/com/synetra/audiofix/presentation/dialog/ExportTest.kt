/*
 * Robolectric tests of exporting. They open an analysed video, tap export and one button in the
 * export sheet, and wait for the options dialog. They then check the files written to the cache
 * directory and what save puts in MediaStore or on external storage. A shadow AAC encoder that
 * writes a fixed frame is installed before each test. The ffmpeg.path system property switches
 * between the real ffmpeg and a failing program, so both the ffmpeg path and the muxer path are
 * exercised. The last tests call MediaMergerUtil, FileUtil and floatIsDifferent directly to check
 * names, numbering and progress weights.
 */
package com.synetra.audiofix.presentation.dialog

import android.app.Dialog
import android.content.ComponentName
import android.content.ContentUris
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.media.MediaFormat
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.view.View
import android.widget.TextView
import androidx.core.content.FileProvider
import com.synetra.audiofix.R
import com.synetra.audiofix.presentation.VideoFixActivity
import com.synetra.audiofix.presentation.base.AUDIO_BYTES
import com.synetra.audiofix.presentation.base.AUTHORITY
import com.synetra.audiofix.presentation.base.VIDEO_BYTES
import com.synetra.audiofix.presentation.base.VideoProvider
import com.synetra.audiofix.presentation.base.app
import com.synetra.audiofix.presentation.base.current
import com.synetra.audiofix.presentation.base.dialogText
import com.synetra.audiofix.presentation.base.feedVideo
import com.synetra.audiofix.presentation.base.find
import com.synetra.audiofix.presentation.base.idle
import com.synetra.audiofix.presentation.base.nav
import com.synetra.audiofix.presentation.base.openAnalysed
import com.synetra.audiofix.presentation.base.openVideo
import com.synetra.audiofix.presentation.base.video
import com.synetra.audiofix.presentation.base.waitFor
import com.synetra.audiofix.presentation.player.PlayerFragment
import com.synetra.audiofix.utils.FileUtil
import com.synetra.audiofix.utils.MediaFile
import com.synetra.audiofix.utils.ProgressCollector
import com.synetra.audiofix.utils.floatIsDifferent
import com.synetra.audiofix.utils.processingUtils.MediaMergerUtil
import com.synetra.audiofix.utils.processingUtils.MediaMergerUtil.ExportType
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.util.ReflectionHelpers

/** A document provider slow to answer, as one that fetches the file first. */
class SlowVideoProvider : VideoProvider() {
    /**
     * Delegates to the normal query and then sleeps 500 ms, so callers see the same row only after
     * a delay.
     */
    override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) = super.query(uri, p, s, a, o).also { Thread.sleep(500) }
}

/** Export, save and the result screen (native engine and graphics: one JVM). */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ExportTest {

    @Before
    fun aacEncoder() {
        // The encoder consumes each PCM buffer whole by moving its position to its limit, and
        // writes the same four-byte frame for every input.
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC, ShadowMediaCodec.CodecConfig(4096, 64) { pcm, aac ->
            pcm.position(pcm.limit())
            aac.put(byteArrayOf(0x01, 0x18, 0x20, 0x07)) // a silent AAC-LC frame, as the device's encoder makes one
        })
        // FileProvider keeps its roots per process; each test here has its own app directories
        ReflectionHelpers.getStaticField<HashMap<*, *>>(FileProvider::class.java, "sCache").clear()
    }

    @After
    fun stop() {
        // Stops the Koin context the app started, so the next test can start a new one. The
        // property is cleared so that a failing ffmpeg set by one test does not carry into the
        // next.
        stopKoin()
        System.clearProperty("ffmpeg.path")
    }

    /** Taps export and [button] in the sheet; returns the options dialog shown when the file is made. */
    private fun export(activity: VideoFixActivity, player: PlayerFragment, button: Int): Dialog {
        shadowOf(activity).clickMenuItem(R.id.action_export)
        idle()
        // single() fails the test unless exactly one export sheet is shown.
        player.parentFragmentManager.fragments.filterIsInstance<ExportDialogFragment>().single().requireView().findViewById<View>(button).performClick()
        // The indicator and label must already be showing when the click returns, before the
        // looper is idled.
        assertEquals(View.VISIBLE, player.find<View>(R.id.progress_indicator).visibility)
        assertEquals(activity.getString(R.string.exporting), player.find<TextView>(R.id.progress_label).text)
        // The options dialog fragment reaching resumed is taken as the sign that the file has been
        // made.
        waitFor { player.parentFragmentManager.findFragmentByTag("VideoOptionsDialogFragment")?.isResumed == true }
        assertTrue(player.find<TextView>(R.id.progress_value).text.matches(Regex("\\d+%")))
        return (player.parentFragmentManager.findFragmentByTag("VideoOptionsDialogFragment") as VideoOptionsDialogFragment).dialog!!
    }

    private fun Dialog.shown(vararg ids: Int) = ids.map { findViewById<View>(it).visibility == View.VISIBLE }

    /** Taps save and waits for the result screen; returns its path text and whether it offers share. */
    private fun save(activity: VideoFixActivity, options: Dialog): Pair<String, Boolean> {
        options.findViewById<View>(R.id.save).performClick()
        // Waits for the result destination and also for its fragment's view, which find needs.
        waitFor { activity.nav().currentDestination?.id == R.id.result_fragment && activity.current().view != null }
        val result = activity.current()
        return result.find<TextView>(R.id.path).text.toString() to (result.find<View>(R.id.share_button).visibility == View.VISIBLE)
    }

    /** What the test's first MediaStore insert (row 1) into [collection] stores. */
    private fun stored(collection: Uri) = ByteArrayOutputStream().also {
        // Must be called before save, so the stream is already registered when the app writes row
        // 1.
        shadowOf(app.contentResolver).registerOutputStream(ContentUris.withAppendedId(collection, 1), it)
    }

    @Test
    fun audioExportGoesToMusicThroughMediaStoreAndASecondExportAsksForASubscription() {
        val (activity, player) = openAnalysed()
        // This is the first audio export: the sheet offers save and audiomaster, but not reverb or
        // videomaster.
        var options = export(activity, player, R.id.bottom_sheet_audio_extract)
        assertEquals(listOf(true, false, false, true), options.shown(R.id.save, R.id.reverb, R.id.videomaster, R.id.audiomaster))
        // Reads the first two bytes of the written AAC file as a big-endian value, to check its
        // header.
        assertEquals(0xFFF1, File(app.cacheDir, "clip.aac").readBytes().let { (it[0].toInt() and 0xFF shl 8) or (it[1].toInt() and 0xFF) })
        // The companion app is not installed, so the tap starts an activity for its store page
        // instead.
        options.findViewById<View>(R.id.audiomaster).performClick() // not installed: its store page
        assertEquals("market://details?id=com.synetra.audiomaster", shadowOf(activity).nextStartedActivity.dataString)

        // This second export finds clip.aac already in the cache, so it is numbered clip_1.aac.
        options = export(activity, player, R.id.bottom_sheet_audio_extract)
        val aac = File(app.cacheDir, "clip_1.aac")
        val size = aac.length()
        val stored = stored(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI)
        // Saving puts the file in the audio collection under Music/AudioFix with the suffix added,
        // offers share, and deletes the cache copy.
        assertEquals("Music/AudioFix/clip_1_AudioFix.aac" to true, save(activity, options))
        // The stored stream must hold exactly as many bytes as the cache file had before save.
        assertEquals(size, stored.size().toLong())
        assertFalse(aac.exists())

        shadowOf(activity).clickMenuItem(R.id.action_restart)
        idle()
        assertEquals(R.id.video_list_fragment, activity.nav().currentDestination?.id)
        val again = openVideo()
        shadowOf(again).clickMenuItem(R.id.action_export)
        // After the two exports, a fresh activity shows the subscription message on export instead
        // of the sheet.
        assertEquals(again.getString(R.string.subscription_export_dialog_message), dialogText(R.id.message))
    }

    @Test
    fun originalExportIsCopiedToDcimBeforeAndroid11WithoutShare() {
        val (activity, player) = openAnalysed()
        val options = export(activity, player, R.id.bottom_sheet_original)
        // The original export shows save, reverb and videomaster but hides audiomaster, the
        // reverse of the audio case for the companions.
        assertEquals(listOf(true, true, true, false), options.shown(R.id.save, R.id.reverb, R.id.videomaster, R.id.audiomaster))
        val sdk = Build.VERSION.SDK_INT
        // Makes the device report Android 10 only for the duration of save. finally restores the
        // real value, so later code sees it even if save throws.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.Q)
        val result = try { save(activity, options) } finally { ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk) }
        val saved = File(Environment.getExternalStorageDirectory(), "DCIM/AudioFix/clip_AudioFix.mp4")
        // Before Android 11 the file is written straight into DCIM/AudioFix on external storage,
        // and the result screen offers no share.
        assertEquals(saved.path to false, result)
        // The video track with the exported audio, as Robolectric's muxer writes them
        assertEquals((VIDEO_BYTES + AUDIO_BYTES).toLong(), saved.length())
    }

    @Test
    fun shareExportIsMadeByFfmpegOrElseMuxedAndOpensInACompanionApp() {
        val (activity, player) = openAnalysed()
        val companion = ComponentName("com.synetra.videoverb", "com.synetra.videoverb.Main")
        // Installs a package with a launcher activity, so the app finds the companion installed
        // and opens it rather than its store page.
        shadowOf(app.packageManager).apply {
            installPackage(PackageInfo().apply { packageName = companion.packageName; applicationInfo = ApplicationInfo().apply { packageName = companion.packageName } })
            addActivityIfNotPresent(companion)
            addIntentFilterForActivity(companion, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        }
        var options = export(activity, player, R.id.bottom_sheet_share)
        val shared = File(app.cacheDir, "clip.mp4")
        // Bytes 4 to 7 of an MP4 file hold the type of its first box.
        assertEquals("ftyp", String(shared.readBytes(), 4, 4)) // an MP4 file, made by ffmpeg
        options.findViewById<View>(R.id.reverb).performClick()
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(companion, opened.component)
        // The companion receives the cache file through the app's FileProvider uri, not through a
        // file path.
        assertEquals(FileProvider.getUriForFile(app, "com.synetra.audiofix.fileprovider", shared), opened.data)

        // /bin/false always exits with failure, so the ffmpeg step fails and the export falls back
        // to the muxer.
        System.setProperty("ffmpeg.path", "/bin/false")
        options = export(activity, player, R.id.bottom_sheet_share)
        // clip.mp4 is still in the cache, so this export is named clip_1.mp4. The muxer's output
        // length is the sum of the two fed tracks.
        assertEquals((VIDEO_BYTES + AUDIO_BYTES).toLong(), File(app.cacheDir, "clip_1.mp4").length())
        stored(MediaStore.Video.Media.EXTERNAL_CONTENT_URI)
        assertEquals("DCIM/AudioFix/clip_1_AudioFix.mp4" to true, save(activity, options))
    }

    @Test
    fun exportsAreNamedAfterTheVideoAndWeighTheirStages() {
        val wav = File(app.cacheDir, "fixed.wav").apply {
            // This is a 4044-byte PCM WAV: a 44-byte header followed by 4000 data bytes, which is
            // 2000 samples. The header gives a RIFF size of 4036 (4044 - 8), mono, 44100 Hz,
            // 16-bit, and a byte rate of 88200 (44100 * 2).
            writeBytes(ByteBuffer.allocate(4044).order(ByteOrder.LITTLE_ENDIAN).put("RIFF".toByteArray()).putInt(4036).put("WAVEfmt ".toByteArray())
                .putInt(16).putShort(1).putShort(1).putInt(44100).putInt(88200).putShort(2).putShort(16).put("data".toByteArray()).putInt(4000).array())
        }
        val uri = feedVideo("trip.mp4")
        // Replaces the provider at the same authority, so the query MediaFile makes waits 500 ms.
        Robolectric.setupContentProvider(SlowVideoProvider::class.java, AUTHORITY)
        val media = MediaFile(uri, wav)
        // The name is the provider's display name, trip.mp4, without its extension.
        assertEquals("trip", media.getFileName()) // known once made, however slow the provider
        System.setProperty("ffmpeg.path", "/bin/false")
        // Stage 2 ends at the muxed bytes over the source's size
        val muxed = (VIDEO_BYTES + AUDIO_BYTES).toFloat() / video.length()
        // These are the expected final progress values per type. SameAs weighs a 9-unit stage
        // finished at 1 and a 5-unit stage ending at muxed, over 14. Share weighs 1 and 5 over 6.
        // AudioOnly ends at 1. Share expects trip_1.mp4, since SameAs has already produced
        // trip.mp4 earlier in this loop.
        val expected = mapOf(ExportType.AudioOnly to ("trip.aac" to 1f), ExportType.SameAs to ("trip.mp4" to (9 + 5 * muxed) / 14),
            ExportType.Share to ("trip_1.mp4" to (1 + 5 * muxed) / 6))
        for ((type, nameAndProgress) in expected) {
            var result: File? = null
            var progress = 0f
            val merger = MediaMergerUtil(app, { file, _ -> result = file }, { throw AssertionError(it) }, { progress = it })
            (MediaMergerUtil::class.java.getDeclaredField("progressCollector").apply { isAccessible = true }.get(merger) as ProgressCollector).minDelayMsec = -1
            merger.startMerging(media, type)
            // Polls until the success callback has delivered the file; the error callback fails
            // the test instead.
            waitFor { result != null }
            assertEquals(nameAndProgress.first, result!!.name)
            assertEquals(nameAndProgress.second, progress, 1e-4f)
        }
    }

    @Test
    fun outputFilesAreNumberedAndProgressChangesBeyondEpsilon() {
        val dir = createTempDir()
        for (name in listOf("a.b.mp4", "a.b_1.mp4", "a.b_2.mp4")) {
            // Only the last extension is replaced, so a.b.mov gives a.b.mp4. Each file created
            // here pushes the next call on to the following number.
            assertEquals(name, FileUtil.getOutputFile(dir, "a.b.mov", "mp4").name)
            File(dir, name).createNewFile()
        }
        // With epsilon 0.01: a gap of 0.02 counts, a gap of 0.005 does not, NaN against NaN does
        // not, and a gap of 1 does.
        assertEquals(listOf(true, false, false, true), listOf(0.5f to 0.52f, 0.5f to 0.505f, Float.NaN to Float.NaN, -1f to 0f).map { floatIsDifferent(it.first, it.second, 0.01f) })
    }
}
