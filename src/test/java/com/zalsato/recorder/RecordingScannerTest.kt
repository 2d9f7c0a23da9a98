/*
 * Pins down where RecordingScanner looks for recordings and what gates each place: media store
 * rows need the audio permission, known folders need all-files access, and the app's own folder
 * needs nothing. Tests fill MediaRows' shared list after setUp clears it and write files to a fake
 * sdcard with chosen sizes and times. They then check which entries survive, the merged order, the
 * call-recording rules and the MIME table.
 */
package com.zalsato.recorder

import android.Manifest
import android.app.AppOpsManager
import android.content.ContentProvider
import android.content.ContentValues
import android.database.MatrixCursor
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Environment
import android.os.Process
import android.provider.MediaStore.Audio.Media
import com.zalsato.recorder.RecordingScanner.Companion.looksLikeCallRecording
import com.zalsato.recorder.RecordingScanner.Companion.mimeForExtension
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowMediaMetadataRetriever

/** Stands in for the media provider, which Robolectric lacks: answers [rows] in the asked projection. */
class MediaRows : ContentProvider() {
    override fun onCreate() = true
    /**
     * Selection, arguments and sort order are ignored, so any filtering or ordering seen in scan
     * results comes from the scanner; a column absent from a row yields null.
     */
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?) =
        MatrixCursor(projection).apply { rows.forEach { row -> addRow(projection!!.map { row[it] }) } }
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0

    companion object {
        /**
         * Static so the provider instance Robolectric creates and the tests share it; it outlives
         * each test, hence the clear in setUp.
         */
        val rows = mutableListOf<Map<String, Any?>>()
    }
}

@RunWith(RobolectricTestRunner::class)
class RecordingScannerTest {
    private val app = RuntimeEnvironment.getApplication()
    private val scanner = RecordingScanner(app)
    private val old = System.currentTimeMillis() - 60_000
    private lateinit var root: File

    @Before
    fun setUp() {
        ShadowEnvironment.addExternalDir("sdcard")
        root = Environment.getExternalStorageDirectory()
        MediaRows.rows.clear()
        // Registering under the authority media routes MediaStore URIs such as
        // Media.getContentUri("external") to MediaRows.
        Robolectric.setupContentProvider(MediaRows::class.java, "media")
    }

    /**
     * DATE_MODIFIED is stored in whole seconds, as the media store keeps it.
     */
    private fun row(id: Long, folder: String, name: String, size: Long, modifiedMs: Long, durationMs: Long = 0) = mapOf(
        Media._ID to id, Media.RELATIVE_PATH to folder, Media.DISPLAY_NAME to name,
        Media.SIZE to size, Media.DATE_MODIFIED to modifiedMs / 1000, Media.DURATION to durationMs,
    )

    private fun write(dir: File, name: String, modifiedMs: Long = old, size: Int = 10) =
        File(dir, name).apply { parentFile!!.mkdirs(); writeBytes(ByteArray(size)); setLastModified(modifiedMs) }

    /**
     * Sets MANAGE_EXTERNAL_STORAGE to ignored for this app's uid, so hasAllFilesAccess turns
     * false.
     */
    private fun denyAllFilesAccess() = shadowOf(app.getSystemService(AppOpsManager::class.java)).setMode(
        AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, Process.myUid(), app.packageName, AppOpsManager.MODE_IGNORED,
    )

    @Test
    fun mediaStoreListsSettledCallRecordingsWithTheAudioPermission() {
        MediaRows.rows += listOf(
            row(1, "Recordings/Call/", "a.m4a", 10, old, 5000),
            row(2, "Music/", "call_bob.mp3", 10, old),
            row(3, "Music/", "song.mp3", 10, old),
            row(4, "Recordings/Call/", "empty.m4a", 0, old),
            row(5, "Recordings/Call/", "new.m4a", 10, System.currentTimeMillis()),
        )
        assertEquals(emptyList<FoundFile>(), scanner.scan(0))

        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_AUDIO)
        val uri = Media.getContentUri("external")
        // Only row 1 (Recordings/Call/) and row 2 (call_ name) remain: song.mp3 is no call,
        // empty.m4a has size 0 and new.m4a was just modified. Paths are the collection URI plus
        // /id, and row 2's zero duration comes back as null.
        assertEquals(
            listOf(Triple("$uri/1", "audio/mp4", 5000L), Triple("$uri/2", "audio/mpeg", null)),
            scanner.scan(0).map { Triple(it.path, it.mimeType, it.durationMs) },
        )
    }

    @Test
    fun knownFoldersListCallRecordingsWithAllFilesAccess() {
        // One second before the default file time, so ordinary files pass while before.m4a, a
        // millisecond earlier still, is dropped.
        val since = old - 1000
        write(File(root, "Recordings/Call"), "a.amr")
        write(File(root, "Recorder"), "call_2.awb")
        write(File(root, "Recordings/Call"), "notes.txt")
        write(File(root, "Recorder"), "memo.m4a")
        write(File(root, "Recordings/Call"), "before.m4a", since - 1)

        // a.amr counts by its folder and call_2.awb by its name; notes.txt is not audio and
        // memo.m4a lacks a call name.
        assertEquals(
            listOf("a.amr" to "audio/amr", "call_2.awb" to "audio/amr-wb"),
            scanner.scan(since).map { it.name to it.mimeType }.sortedBy { it.first },
        )
        denyAllFilesAccess()
        // Without the op the folders are skipped, even at since 0.
        assertEquals(emptyList<FoundFile>(), scanner.scan(0))
    }

    @Test
    fun appRecordingsAreListedWithoutAnyPermission() {
        denyAllFilesAccess()
        val dir = AppCallRecorder.directory(app)
        val rec = write(dir, "rec.m4a")
        write(dir, "empty.m4a", size = 0)
        write(dir, "rec.txt")
        ShadowMediaMetadataRetriever.addMetadata(rec.absolutePath, MediaMetadataRetriever.METADATA_KEY_DURATION, "1234")

        // The empty file and the .txt are skipped; the key joins app, name and size, and the
        // duration comes from the metadata added for the absolute path.
        assertEquals(
            listOf(FoundFile("app/rec.m4a:10", rec.absolutePath, "rec.m4a", "audio/mp4", 10, rec.lastModified(), 1234, "app")),
            scanner.scan(0),
        )
    }

    @Test
    fun aFileFoundTwiceIsListedOnceAndBuiltinComesFirst() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_AUDIO)
        MediaRows.rows += listOf(row(1, "Recordings/Call/", "x.m4a", 10, old), row(2, "Call/", "y.m4a", 10, old - 9000))
        write(File(root, "Recordings/Call"), "x.m4a")
        write(AppCallRecorder.directory(app), "rec.m4a", old - 99_000)

        // x.m4a, found both as a row and on disk with size 10, is listed once; the builtin files,
        // oldest first, precede rec.m4a although it is older.
        assertEquals(listOf("y.m4a", "x.m4a", "rec.m4a"), scanner.scan(0).map { it.name })
    }

    @Test
    fun callRecordingRulesAndMimeTypes() {
        // A Recordings/Call/ folder qualifies any name; elsewhere call must open the name, stand
        // between separators or start CallRecord, case aside, and a trailing call does not count.
        assertTrue(looksLikeCallRecording("Recordings/Call/", "a.m4a"))
        assertTrue(looksLikeCallRecording("Music/", "Call_bob.mp3"))
        assertTrue(looksLikeCallRecording("Music/", "my_call_rec.mp3"))
        assertTrue(looksLikeCallRecording("Music/", "x-CallRecord.mp3"))
        assertFalse(looksLikeCallRecording("Music/", "song_call.mp3"))

        // Extensions match regardless of case; opus maps to audio/ogg and unknown ones fall back
        // to application/octet-stream.
        assertEquals("audio/amr-wb", mimeForExtension("AWB"))
        assertEquals("audio/ogg", mimeForExtension("opus"))
        assertEquals("application/octet-stream", mimeForExtension("txt"))
    }
}
