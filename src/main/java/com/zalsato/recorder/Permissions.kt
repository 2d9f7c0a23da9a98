/*
 * Answers which storage permissions the app holds, picking the permission by Android version.
 * audioPermission is recomputed on each read and serves both the activity's request and
 * canReadAudio, so the permission asked for and the one checked always match.
 */
package com.zalsato.recorder

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Environment

object Permissions {

    /** The permission that lets the app read audio: READ_MEDIA_AUDIO from Android 13, READ_EXTERNAL_STORAGE before. */
    val audioPermission: String
        get() = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            Manifest.permission.READ_MEDIA_AUDIO
        } else {
            Manifest.permission.READ_EXTERNAL_STORAGE
        }

    fun canReadAudio(context: Context): Boolean = granted(context, audioPermission)

    /** "All files access": the storage manager app-op from Android 11, READ_EXTERNAL_STORAGE before. */
    fun hasAllFilesAccess(context: Context): Boolean =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Reads the all-files app-op, which checkSelfPermission cannot report; the scanner
            // tests switch it off by setting that op to ignored.
            Environment.isExternalStorageManager()
        } else {
            granted(context, Manifest.permission.READ_EXTERNAL_STORAGE)
        }

    private fun granted(context: Context, permission: String): Boolean =
        context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED
}
