package com.zalsato.recorder

/**
 * One recording found by [RecordingScanner]. [path] is a file path or a content:// URI;
 * [origin] is "builtin" for the phone's own recorder's files and "app" for this app's.
 */
data class FoundFile(
    val key: String,
    val path: String,
    val name: String,
    val mimeType: String,
    val sizeBytes: Long,
    val modifiedMs: Long,
    val durationMs: Long?,
    val origin: String = "builtin",
)
