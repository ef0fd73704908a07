/*
 * Tests of the video list screen against MediaStandIn, a content provider registered under the
 * "media" authority whose rows each test sets. launch attaches a LiveData observer and a
 * destination listener after create and before start. These record in seen and visited what the
 * screen hands to the player and where it navigates. settle then idles the main looper for up to
 * about a second.
 */
package com.synetra.audiofix.presentation.videolist

import android.Manifest
import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.widget.TextView
import androidx.navigation.findNavController
import androidx.recyclerview.widget.RecyclerView
import com.synetra.audiofix.R
import com.synetra.audiofix.data.repository.VideoRepositoryImpl
import com.synetra.audiofix.domain.extensions.toDuration
import com.synetra.audiofix.presentation.VideoFixActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.util.DataSource

/** The device's MediaStore: rows by column name; answers only the asked columns it has, in the asked order. */
class MediaStandIn : ContentProvider() {
    /**
     * The rows are shared state on the companion object; setUp resets them before each test, and
     * single tests may replace them.
     */
    companion object { var rows = listOf<Map<String, Any>>() }
    override fun onCreate() = true
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sortOrder: String?): Cursor {
        // A numeric last path segment selects the row with that _id. A non-numeric one, such as
        // the collection itself, keeps every row.
        var found = rows.filter { r -> uri.lastPathSegment?.toLongOrNull()?.let { it == r["_id"] } ?: true }
        // The sort order is read as "column direction". The column's values must be Long, and DESC
        // reverses the ascending order.
        sortOrder?.split(" ")?.let { (col, dir) ->
            found = found.sortedBy { it[col] as Long }.let { if (dir.equals("DESC", true)) it.reversed() else it } }
        // A projected column survives only if some row has it. So when no row has a duration, the
        // cursor has no duration column at all.
        val cols = (projection ?: arrayOf()).filter { c -> rows.any { it.containsKey(c) } }
        return MatrixCursor(cols.toTypedArray()).apply { found.forEach { r -> addRow(cols.map { r[it] }) } }
    }
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, s: String?, a: Array<out String>?) = 0
    override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<out String>?) = 0
}

@RunWith(RobolectricTestRunner::class)
class VideoListTest {
    private val app by lazy { RuntimeEnvironment.getApplication() }
    private fun video(id: Long) = Uri.withAppendedPath(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "$id")
    private fun row(id: Long, added: Long, duration: Long?, name: String) = listOfNotNull(
        "_id" to id, "date_added" to added, duration?.let { "duration" to it }, "_display_name" to name, "_size" to 1000L).toMap()

    @Before fun setUp() {
        app.getSharedPreferences("PREFERENCE", Context.MODE_PRIVATE).edit().putBoolean("playerFirstRun", false).commit()
        // 2021-03-04, 2021-05-06, 2021-01-02 at noon UTC: the same day in any time zone
        MediaStandIn.rows = listOf(row(1, 1614859200, 125_000, "a.mp4"), row(2, 1620302400, 9_000, "b.mp4"), row(3, 1609588800, 600_000, "c.mp4"))
        // Registered under "media", so MediaStore uris reach this provider.
        Robolectric.setupContentProvider(MediaStandIn::class.java, "media")
    }

    @After fun tearDown() { stopKoin() }

    private fun settle(until: () -> Boolean = { false }) {
        // Runs up to 50 rounds of idle plus a 20 ms sleep, about a second in all. It returns early
        // once until holds and, unlike waitFor, never fails on timeout.
        repeat(50) { shadowOf(Looper.getMainLooper()).idle(); if (until()) return; Thread.sleep(20) }
    }

    // what the started screen did: Uris handed to the shared PlayerViewModel, destinations reached
    private val seen = mutableListOf<Uri>()
    private val visited = mutableListOf<Int>()

    private fun launch(granted: Boolean, intent: Intent = Intent(app, VideoFixActivity::class.java)): VideoFixActivity {
        if (granted) shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        seen.clear(); visited.clear()
        val controller = Robolectric.buildActivity(VideoFixActivity::class.java, intent).create()
        // Hooked up after create but before start, so the first destination and any Uri from the
        // launch intent are recorded.
        controller.get().viewModel.videoUriLiveData.observeForever { if (it != null) seen += it }
        controller.get().findNavController(R.id.nav_host_fragment).addOnDestinationChangedListener { _, d, _ -> visited += d.id }
        return controller.start().postCreate(null).resume().visible().get()
    }

    @Test fun listShowsDeviceVideosNewestFirst_tapOpensPlayer_longPressShowsName() {
        val activity = launch(granted = true)
        val list = activity.findViewById<RecyclerView>(R.id.recyclerView)
        // Rows come back newest first by date_added: b.mp4 (9 s), a.mp4 (125 s), then c.mp4 (600
        // s). They show 00:09, 02:05 and 10:00.
        settle { list.adapter!!.itemCount == 3 && list.childCount == 3 }
        val items = (0..2).map { list.findViewHolderForAdapterPosition(it)!!.itemView }
        assertEquals(listOf("2021-05-06 00:09", "2021-03-04 02:05", "2021-01-02 10:00"), items.map {
            "${it.findViewById<TextView>(R.id.videoDate).text} ${it.findViewById<TextView>(R.id.videoDuration).text}" })

        // A long press shows the row's display name in a dialog.
        items[1].performLongClick()
        assertEquals("a.mp4", ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message).text.toString())

        items[2].performClick()
        settle()
        assertEquals(listOf(R.id.video_list_fragment, R.id.player_fragment), visited.take(2))
        // The tapped row's Uri is the collection Uri with its _id appended.
        assertEquals(listOf(video(3)), seen)
    }

    @Test fun withoutPermissionsTheListStaysEmpty() {
        val activity = launch(granted = false)
        settle()
        // Without the read permission, the adapter stays at zero items.
        assertEquals(0, activity.findViewById<RecyclerView>(R.id.recyclerView).adapter!!.itemCount)
    }

    @Test fun importPickOrViewIntentOpensThePlayer_cancelledPickDoesNothing() {
        val activity = launch(granted = true)
        shadowOf(activity).clickMenuItem(R.id.action_import)
        val pick = shadowOf(activity).nextStartedActivityForResult
        // The picker asks for any video type, with request code 42.
        assertEquals(listOf(Intent.ACTION_OPEN_DOCUMENT, "video/*", 42), listOf(pick.intent.action, pick.intent.type, pick.requestCode))

        // A cancelled result stays on the list and hands no Uri on.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_CANCELED, null)
        settle()
        assertEquals(listOf(R.id.video_list_fragment), visited)
        assertEquals(emptyList<Uri>(), seen)

        val picked = Uri.parse("content://com.android.providers.media.documents/document/video%3A7")
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(picked))
        settle()
        assertEquals(listOf(R.id.video_list_fragment, R.id.player_fragment), visited.take(2))
        assertEquals(listOf(picked), seen)

        // A VIEW intent starts directly on the player: its first recorded destination is the
        // player, not the list.
        launch(granted = true, Intent(Intent.ACTION_VIEW, video(2), app, VideoFixActivity::class.java))
        settle()
        assertEquals(R.id.player_fragment, visited.first())
        assertEquals(listOf(video(2)), seen)
    }

    @Test fun withoutADurationColumnTheDurationIsReadFromTheFile() {
        MediaStandIn.rows = listOf(row(5, 1609588800, null, "e.mp4"))
        // Only the file's retriever metadata holds the duration, 61000 ms.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(app, video(5)), MediaMetadataRetriever.METADATA_KEY_DURATION, "61000")
        assertEquals(61_000L, VideoRepositoryImpl(app).requestVideoList().single().duration)
    }

    @Test fun toDurationIsWholeMinutesAndSeconds() {
        // Minutes are not capped at 59: 3,725,000 ms is 62 min 5 s. 59,999 ms rounds down to
        // 00:59.
        assertEquals(listOf("00:00", "00:59", "62:05"), listOf(0L, 59_999L, 3_725_000L).map { it.toDuration() })
    }
}
