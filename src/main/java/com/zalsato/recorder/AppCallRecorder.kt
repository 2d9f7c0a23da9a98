/*
 * Gives the one folder under the app's private files directory where its own recordings are kept.
 */
package com.zalsato.recorder

import android.content.Context
import java.io.File

object AppCallRecorder {

    /** Folder in the app's own storage where its recorder saves recordings. */
    fun directory(context: Context): File = File(context.filesDir, "recordings")
}
