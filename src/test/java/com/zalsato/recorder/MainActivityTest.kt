/*
 * Checks that launching the app lists each recording as one line, with phone-recorder files before
 * the app's own. It writes two files to the app's recordings folder and one to a call folder on
 * emulated external storage. It then starts whatever activity the launch intent names and reads
 * the adapter's items.
 */
package com.zalsato.recorder

import android.app.Activity
import android.os.Environment
import android.widget.ListView
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun launcherListsAppAndFolderRecordings() {
        val app = RuntimeEnvironment.getApplication()
        ShadowEnvironment.addExternalDir("sdcard")
        // A minute back, so the files count as settled rather than still being written.
        val old = System.currentTimeMillis() - 60_000
        val recordings = AppCallRecorder.directory(app)
        listOf(
            File(recordings, "a.m4a"),
            File(recordings, "b.m4a"),
            File(Environment.getExternalStorageDirectory(), "Recordings/Call/c.amr"),
        ).forEachIndexed { i, f -> f.parentFile!!.mkdirs(); f.writeBytes(ByteArray(10)); f.setLastModified(old + i) }

        val intent = app.packageManager.getLaunchIntentForPackage("com.zalsato.recorder")!!
        @Suppress("UNCHECKED_CAST")
        val activityClass = Class.forName(intent.component!!.className) as Class<Activity>
        val activity = Robolectric.buildActivity(activityClass, intent).setup().get()

        val list = shadowOf(activity).contentView as ListView
        // c.amr leads although it is the newest, because builtin files precede app files; within
        // the app group a (old) precedes b (old+1).
        assertEquals(
            listOf("c.amr (builtin)", "a.m4a (app)", "b.m4a (app)"),
            (0 until list.adapter.count).map { list.adapter.getItem(it) },
        )
    }
}
