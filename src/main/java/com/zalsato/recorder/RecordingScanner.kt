package com.zalsato.recorder

import android.content.ContentUris
import android.content.Context
import android.media.MediaMetadataRetriever
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import java.io.File

/**
 * Finds call-recording audio files on the device.
 *
 * Three sources:
 *  1. [MediaStore] query for audio whose folder or name looks like a call recording.
 *  2. Direct walk of a fixed list of well-known recorder folders, when the app has
 *     "All files access".
 *  3. Recordings saved by this app's own recorder.
 *
 * Results are merged and de-duplicated by a stable key.
 */
class RecordingScanner(private val context: Context) {

    fun scan(sinceMs: Long): List<FoundFile> {
        // Keyed by FoundFile.key so the same file found by several sources is kept once.
        val byKey = linkedMapOf<String, FoundFile>()
        // Audio indexed by MediaStore, when audio read permission is granted.
        if (Permissions.canReadAudio(context)) {
            scanMediaStore(sinceMs).forEach { byKey.putIfAbsent(it.key, it) }
        }
        // Broad on-disk scan — only with the all-files permission.
        if (Permissions.hasAllFilesAccess(context)) {
            scanFolders(sinceMs).forEach { byKey.putIfAbsent(it.key, it) }
        }
        // Recordings captured by this app, included regardless of the permissions above.
        scanAppRecordings().forEach { byKey.putIfAbsent(it.key, it) }
        // Files with origin "builtin" sort first, then by modification time.
        return byKey.values.sortedWith(compareBy({ it.origin != "builtin" }, { it.modifiedMs }))
    }

    /** Recordings saved by this app's recorder, read from its own directory. */
    private fun scanAppRecordings(): List<FoundFile> {
        val dir = AppCallRecorder.directory(context)
        return (dir.listFiles { f -> f.isFile && f.name.endsWith(".m4a") } ?: emptyArray())
            .filter { it.length() > 0 }
            .map { f ->
                FoundFile(
                    key = "app/${f.name}:${f.length()}",
                    path = f.absolutePath,
                    name = f.name,
                    mimeType = "audio/mp4",
                    sizeBytes = f.length(),
                    modifiedMs = f.lastModified(),
                    durationMs = audioLengthMs(f),
                    origin = "app",
                )
            }
    }

    /** Decoded play length of a file in ms, or null when it can't be read. */
    private fun audioLengthMs(file: File): Long? = runCatching {
        val retriever = MediaMetadataRetriever()
        try {
            retriever.setDataSource(file.absolutePath)
            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull()
        } finally {
            retriever.release()
        }
    }.getOrNull()

    private fun scanMediaStore(sinceMs: Long): List<FoundFile> {
        val collection = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL)
        } else {
            MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
        }
        val hasRelativePath = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
        val pathColumn = if (hasRelativePath) MediaStore.Audio.Media.RELATIVE_PATH else MediaStore.Audio.Media.DATA

        val projection = buildList {
            add(MediaStore.Audio.Media._ID)
            add(MediaStore.Audio.Media.DISPLAY_NAME)
            add(MediaStore.Audio.Media.SIZE)
            add(MediaStore.Audio.Media.DATE_MODIFIED)
            add(MediaStore.Audio.Media.MIME_TYPE)
            add(MediaStore.Audio.Media.DURATION)
            add(pathColumn)
        }.toTypedArray()

        val now = System.currentTimeMillis()
        val results = mutableListOf<FoundFile>()
        context.contentResolver.query(
            collection,
            projection,
            "${MediaStore.Audio.Media.DATE_MODIFIED} >= ?",
            arrayOf((sinceMs / 1000 - 1).toString()),
            "${MediaStore.Audio.Media.DATE_MODIFIED} ASC",
        )?.use { cursor ->
            val idCol = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID)
            val nameCol = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DISPLAY_NAME)
            val sizeCol = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.SIZE)
            val modCol = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATE_MODIFIED)
            val mimeCol = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.MIME_TYPE)
            val durCol = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION)
            val pathCol = cursor.getColumnIndexOrThrow(pathColumn)

            while (cursor.moveToNext()) {
                val name = cursor.getString(nameCol) ?: continue
                val size = cursor.getLong(sizeCol)
                val modified = cursor.getLong(modCol) * 1000L
                if (size <= 0) continue
                if (modified > now - SETTLE_MS) continue

                // Before Q the column holds the absolute file path; reduce it to its folder
                // relative to the storage root.
                val rawFolder = cursor.getString(pathCol) ?: ""
                val folder = if (hasRelativePath) rawFolder else (File(rawFolder).parent ?: "").relativeFolderOf()
                if (!looksLikeCallRecording(folder, name)) continue

                val id = cursor.getLong(idCol)
                val contentUri = ContentUris.withAppendedId(collection, id)
                results += FoundFile(
                    key = keyFor(folder, name, size),
                    path = contentUri.toString(),
                    name = name,
                    mimeType = cursor.getString(mimeCol) ?: mimeForExtension(name.substringAfterLast('.', "")),
                    sizeBytes = size,
                    modifiedMs = modified,
                    durationMs = if (cursor.isNull(durCol)) null else cursor.getLong(durCol).takeIf { it > 0 },
                )
            }
        }
        return results
    }

    private fun scanFolders(sinceMs: Long): List<FoundFile> {
        val root = Environment.getExternalStorageDirectory()
        val now = System.currentTimeMillis()
        val results = mutableListOf<FoundFile>()
        val seenPaths = HashSet<String>()

        for (relative in KNOWN_DIRS) {
            val dir = File(root, relative)
            if (!dir.isDirectory) continue
            dir.walkTopDown().maxDepth(3).forEach { file ->
                if (!file.isFile || !seenPaths.add(file.absolutePath)) return@forEach
                val ext = file.extension.lowercase()
                if (ext !in AUDIO_EXTENSIONS) return@forEach

                val modified = file.lastModified()
                val size = file.length()
                if (modified < sinceMs || modified > now - SETTLE_MS) return@forEach
                if (size <= 0) return@forEach

                val folder = (file.parent ?: "").relativeFolderOf()
                if (!looksLikeCallRecording(folder, file.name)) return@forEach

                results += FoundFile(
                    key = keyFor(folder, file.name, size),
                    path = file.absolutePath,
                    name = file.name,
                    mimeType = mimeForExtension(ext),
                    sizeBytes = size,
                    modifiedMs = modified,
                    durationMs = null,
                )
            }
        }
        return results
    }

    private fun String.relativeFolderOf(): String {
        val root = Environment.getExternalStorageDirectory().absolutePath
        return removePrefix(root).trim('/') + "/"
    }

    companion object {
        /** Skip files modified in the last few seconds — they may still be being written. */
        private const val SETTLE_MS = 8_000L

        private val AUDIO_EXTENSIONS = setOf("mp3", "m4a", "mp4", "aac", "amr", "3gp", "wav", "ogg", "opus", "awb")

        /** Known recorder folders, relative to the external storage root. */
        private val KNOWN_DIRS = listOf(
            "Recordings/Call", "Call", "Recordings",
            "Record/Call", "Record", "Recorder",
            "MIUI/sound_recorder/call_rec",
            "Music/Recordings/Call Recordings", "Music/Recordings",
            "Sounds/CallRecord", "Sounds", "CallRecordings",
            "Call Recordings", "PhoneRecord",
            "Documents/Recordings", "Download/Call Recordings",
        )

        fun looksLikeCallRecording(folderPath: String, fileName: String): Boolean {
            val folder = folderPath.lowercase()
            val name = fileName.lowercase()
            return "call" in folder ||
                name.startsWith("call") ||
                name.contains("call_rec") ||
                name.contains("callrecord")
        }

        fun mimeForExtension(ext: String): String = when (ext.lowercase()) {
            "mp3" -> "audio/mpeg"
            "m4a", "mp4" -> "audio/mp4"
            "aac" -> "audio/aac"
            "amr" -> "audio/amr"
            "3gp" -> "audio/3gpp"
            "wav" -> "audio/wav"
            "ogg", "opus" -> "audio/ogg"
            "awb" -> "audio/amr-wb"
            else -> "application/octet-stream"
        }

        private fun keyFor(folder: String, name: String, size: Long): String =
            "${folder.trim('/').lowercase()}/${name.lowercase()}:$size"
    }
}
