/*
 * Shared helpers for the Robolectric player tests. They make one real MP4 with ffmpeg, serve it
 * through a content provider, and register its metadata and tracks with the shadow retriever and
 * extractor, so the app sees a 1 s video with sound. videoController and openVideo build on
 * feedVideo to launch the main activity with a VIEW intent. openAnalysed then uses the waitFor
 * loop, which drives the main looper until the background analysis has finished. EngineState reads
 * the native engine's state directly, so assertions can check what the UI sent it.
 */
package com.synetra.audiofix.presentation.base

import android.Manifest.permission.READ_EXTERNAL_STORAGE
import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.media.MediaFormat
import android.media.MediaMetadataRetriever.METADATA_KEY_DURATION
import android.media.MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT
import android.media.MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION
import android.media.MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH
import android.net.Uri
import android.os.Looper
import android.provider.OpenableColumns
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.navigation.findNavController
import com.synetra.audiofix.R
import com.synetra.audiofix.presentation.VideoFixActivity
import com.synetra.audiofix.presentation.player.PlayerFragment
import com.synetra.audiofix.views.audiowave.AudioWaveView
import java.io.File
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.util.DataSource

/** Probe of the native engine stand-in's state. */
object EngineState {
    /**
     * These are JNI functions, so they can be called only once the native library that defines
     * them is loaded in this JVM. The tests call them only after a player has been opened.
     */
    external fun selectedEffect(): Int
    external fun isFxOn(): Boolean
    external fun volumeGain(): Float
    external fun isInitialized(): Boolean
    external fun bandLevel(band: Int): Float
    external fun bandFreq(band: Int): Float
    external fun bandQ(band: Int): Float
}

/**
 * The authority shared by VideoProvider and by every uri that feedVideo hands out.
 */
const val AUTHORITY = "com.synetra.test.videos"
/**
 * These are the sizes of the fed video track and of the encoded export audio track. Tests add them
 * to predict the length of a muxed file.
 */
const val VIDEO_BYTES = 8000
const val AUDIO_BYTES = 2000

/** A real 1 s 320x180 video with sound, made once by Debian's ffmpeg. */
val video: File by lazy {
    // Built once per JVM on first use. check throws if ffmpeg exits non-zero, and inheritIO sends
    // ffmpeg's errors to the test output.
    File(createTempDir("video"), "clip.mp4").also {
        val args = "-y -loglevel error -f lavfi -i testsrc=size=320x180:rate=10:duration=1 -f lavfi -i sine=duration=1 -c:v mpeg4 -c:a aac -shortest"
        check(ProcessBuilder(listOf("ffmpeg") + args.split(" ") + it.path).inheritIO().start().waitFor() == 0)
    }
}

/** The picker's document provider: every uri is the video, named by its last segment (its bytes: [feedVideo]). */
open class VideoProvider : ContentProvider() {
    override fun onCreate() = true
    /**
     * Ignores the projection and selection and always returns one row: the uri's last segment as
     * the display name, and the real file's length as the size.
     */
    override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) =
        MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)).apply { addRow(arrayOf<Any>(uri.lastPathSegment!!, video.length())) }
    override fun getType(uri: Uri) = "video/mp4"
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
    override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
}

val app get() = RuntimeEnvironment.getApplication()

/** Feeds the device stand-in a video (its metadata, a video track and, unless not [withAudio], a loud AAC track). */
fun feedVideo(name: String = "clip.mp4", withAudio: Boolean = true, rotation: Int = 0, width: Int = 320, height: Int = 180): Uri {
    // Registered again on each call, so the provider exists in the current test's environment.
    Robolectric.setupContentProvider(VideoProvider::class.java, AUTHORITY)
    val uri = Uri.parse("content://$AUTHORITY/$name")
    // The supplier opens a fresh stream per request, so the uri can be read any number of times.
    shadowOf(app.contentResolver).registerInputStreamSupplier(uri) { video.inputStream() }
    val source = DataSource.toDataSource(app, uri)
    // The duration is fixed at 1000 ms whatever the real clip holds. Values are stored as strings,
    // the form in which the retriever returns metadata.
    mapOf(METADATA_KEY_DURATION to 1000, METADATA_KEY_VIDEO_ROTATION to rotation, METADATA_KEY_VIDEO_WIDTH to width, METADATA_KEY_VIDEO_HEIGHT to height)
        .forEach { (key, value) -> ShadowMediaMetadataRetriever.addMetadata(source, key, value.toString()) }
    ShadowMediaExtractor.addTrack(source, MediaFormat.createVideoFormat("video/avc", width, height), ByteArray(VIDEO_BYTES) { 1 })
    val audio = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 44100, 1)
    // Without audio the source has only the video track, which the player test expects to end in
    // the no-audio error.
    if (withAudio) ShadowMediaExtractor.addTrack(source, audio, ByteArray(8820) { 0x7F })
    // The encoded export audio that MediaMergerUtil muxes
    ShadowMediaExtractor.addTrack(DataSource.toDataSource(File(app.cacheDir, "_result_audio.aac").path), audio, ByteArray(AUDIO_BYTES) { 2 })
    return uri
}

/** Opens the video in the app as another app would (VIEW intent to the main screen), past onboarding. */
fun openVideo(name: String = "clip.mp4", withAudio: Boolean = true): VideoFixActivity = videoController(name, withAudio).setup().get()

/** [openVideo]'s activity, not yet started. */
fun videoController(name: String = "clip.mp4", withAudio: Boolean = true): ActivityController<VideoFixActivity> {
    // commit writes synchronously, so the first-run flag is already off when the activity reads
    // it.
    app.getSharedPreferences("PREFERENCE", 0).edit().putBoolean("playerFirstRun", false).commit()
    shadowOf(app).grantPermissions(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE)
    val uri = feedVideo(name, withAudio)
    // The activity is only built, not created; the caller chooses how far through the lifecycle to
    // drive it.
    return Robolectric.buildActivity(VideoFixActivity::class.java, Intent(Intent.ACTION_VIEW, uri))
}

fun VideoFixActivity.nav() = findNavController(R.id.nav_host_fragment)
/**
 * The screen shown is the first child fragment of the nav host. The !! throws if the host fragment
 * is missing.
 */
fun VideoFixActivity.current(): Fragment = supportFragmentManager.findFragmentById(R.id.nav_host_fragment)!!.childFragmentManager.fragments.first()

/** Opens the video and waits until the player has analysed it and drawn its waveform. */
fun openAnalysed(): Pair<VideoFixActivity, PlayerFragment> {
    val activity = openVideo()
    val player = activity.current() as PlayerFragment
    // Returns only once the player reports a positive maxGain and the waveform view holds scaled
    // data.
    waitFor { player.maxGain > 0 && player.find<AudioWaveView>(R.id.playerVisualizer).scaledData.isNotEmpty() }
    return activity to player
}

/** Runs the main looper while the app works on its background threads, until [done]. */
fun waitFor(done: () -> Boolean) {
    // Fails with "Timed out" after 60 s of wall-clock time. Each round idles the main looper so
    // work posted back from background threads runs, then sleeps 10 ms to let those threads
    // progress.
    val end = System.currentTimeMillis() + 60_000
    while (!done()) {
        check(System.currentTimeMillis() < end) { "Timed out" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
}

fun idle() = shadowOf(Looper.getMainLooper()).idle()

fun dialogText(id: Int) = ShadowDialog.getLatestDialog().findViewById<TextView>(id).text.toString()

fun <T : View> Fragment.find(id: Int): T = requireView().findViewById(id)

/**
 * The event is placed at (10, 10) with time 0. The looper is idled afterwards, so anything the
 * touch posts has run before the caller asserts.
 */
fun View.touch(action: Int) = dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 10f, 10f, 0)).also { idle() }
