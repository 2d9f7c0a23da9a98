/*
 * Lists every recording the scanner finds, one text line each, in a ListView built in code. It
 * asks for the audio permission if that is missing but lists at once anyway. It then rebuilds the
 * list when the answer arrives, whatever the user chose.
 */
package com.zalsato.recorder

import android.app.Activity
import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.ListView

/** The launcher: lists what [RecordingScanner] finds, one line a file, asking for the audio read permission first. */
class MainActivity : Activity() {
    private lateinit var list: ListView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        list = ListView(this)
        setContentView(list)
        if (!Permissions.canReadAudio(this)) requestPermissions(arrayOf(Permissions.audioPermission), 1)
        showRecordings()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) =
        showRecordings()

    private fun showRecordings() {
        // A since time of 0 admits files of any age; each line reads like "a.m4a (app)".
        val lines = RecordingScanner(this).scan(0).map { "${it.name} (${it.origin})" }
        list.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, lines)
    }
}
