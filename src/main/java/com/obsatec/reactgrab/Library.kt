package com.obsatec.reactgrab

import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.provider.MediaStore
import com.obsatec.reactgrab.core.CREDIT_COLUMNS
import com.obsatec.reactgrab.core.Credit
import com.obsatec.reactgrab.core.csvLine
import java.io.File
import java.io.IOException

object Library {

    /** Must be set before anything else reads the library. */
    lateinit var app: Context

    val file: File get() = File(app.filesDir, "credits.csv")
    val archive: File get() = File(app.filesDir, "archive.txt")

    /** The clip's own credit fields, with the Downloads link + archive id tacked on. */
    val COLUMNS: List<String> = CREDIT_COLUMNS + "content_uri" + "archive_id"

    /** Rebuild a download-archive id ("<platform> <id>") from the clip's
     *  filename ("Title - <id>.mp4"). Only a guess, so a miss just means
     *  the clip has no archive id. */
    fun guessArchiveId(credit: Credit): String? {
        // Other platforms never get a guessed id.
        if (credit.platform !in setOf("tiktok", "youtube", "instagram")) return null
        // For example, "Clip - abc123 (2).mp4" becomes the stem "Clip - abc123", then the id
        // "abc123", giving "tiktok abc123". A name with no " - " yields null.
        val stem = credit.filename
            .removeSuffix(".mp4")
            .replace(Regex(""" \(\d+\)$"""), "") // downloader collision suffix, " (2)"
        val videoId = stem.substringAfterLast(" - ", "")
        if (videoId.isEmpty()) return null
        return "${credit.platform} $videoId"
    }

    fun row(clip: Clip): String {
        val c = clip.credit
        val values = listOf(c.date, c.sourceUrl, c.platform, c.handle, c.title, c.filename)
        // The first half's trailing "\r\n" is dropped so both halves join into one record. A null
        // uri or archive id becomes an empty field.
        return csvLine(values).removeSuffix("\r\n") + "," +
            csvLine(listOf(clip.uri?.toString().orEmpty(), clip.archiveId ?: ""))
    }

    @Synchronized
    @Throws(IOException::class)
    fun add(clip: Clip) {
        // The header goes in only when the file is missing or empty, so appends never repeat it.
        val fresh = !file.exists() || file.length() == 0L
        file.appendText((if (fresh) csvLine(COLUMNS) else "") + row(clip))
        clip.archiveId?.let { archive.appendText("$it\n") }
        // The in-memory list is newest first while the file is oldest first. That is why remove()
        // and saveCreditsCsv() reverse it.
        Grab.clips.value = listOf(clip) + Grab.clips.value
    }

    /** Drop one clip from the library and rewrite the file to match. */
    @Synchronized
    fun remove(clip: Clip) {
        // Every clip equal to this one is dropped, not just the first match.
        val kept = Grab.clips.value.filterNot { it == clip }
        // The whole file is rebuilt from the in-memory list: the header, then the clips oldest
        // first.
        file.writeText(csvLine(COLUMNS) + kept.reversed().joinToString("") { row(it) })
        // Forget this clip's id too, so sharing it again re-downloads.
        val id = clip.archiveId ?: guessArchiveId(clip.credit)
        if (id != null && archive.exists()) {
            // Blank lines are dropped during the rewrite as well.
            archive.writeText(
                archive.readLines().filter { it.isNotBlank() && it != id }
                    .joinToString("") { "$it\n" }
            )
        }
        // The in-memory list changes only after both files are written. If a write throws, it
        // keeps the clip.
        Grab.clips.value = kept
    }

    /** Save every clip's credits as Download/ReactGrab/credits.csv, overwriting
     *  the copy saved last time when it can still be written. Returns where it
     *  landed. */
    fun saveCreditsCsv(): String? {
        val resolver = app.contentResolver
        // A UTF-8 byte order mark leads the file. Only the credit columns are exported, with no
        // content_uri or archive_id.
        val bytes = ("\ufeff" + csvLine(CREDIT_COLUMNS) +
            Grab.clips.value.reversed().joinToString("") { clip ->
                val c = clip.credit
                csvLine(listOf(c.date, c.sourceUrl, c.platform, c.handle, c.title, c.filename))
            }).toByteArray(Charsets.UTF_8)
        val saved = Settings.prefs.getString("saved_credits_uri", null)
        if (saved != null) {
            try {
                // The "wt" mode truncates first, so a shorter export leaves none of the old copy's
                // tail behind.
                val out = resolver.openOutputStream(Uri.parse(saved), "wt")
                if (out != null) {
                    out.use { it.write(bytes) }
                    return "Download/ReactGrab/credits.csv"
                }
            } catch (e: Exception) {
                // The old copy can't be written any more; save a new one below.
            }
        }
        val values = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, "credits.csv")
            put(MediaStore.MediaColumns.MIME_TYPE, "text/csv")
            put(MediaStore.MediaColumns.RELATIVE_PATH, "Download/ReactGrab")
        }
        // When the insert is refused this throws instead of returning null.
        val uri = resolver.insert(MediaStore.Downloads.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), values)
            ?: error("Android wouldn't let ReactGrab save the file")
        resolver.openOutputStream(uri)!!.use { it.write(bytes) }
        // The new uri is remembered so the next save overwrites this copy.
        Settings.prefs.edit().putString("saved_credits_uri", uri.toString()).apply()
        // The final on-disk name, after any collision-suffixing.
        val finalName = resolver.query(
            uri,
            arrayOf(MediaStore.MediaColumns.DISPLAY_NAME),
            null, null, null,
        )?.use { c -> if (c.moveToFirst()) c.getString(0) else null } ?: "credits.csv"
        return "Download/ReactGrab/$finalName"
    }

    /** Copy a video into Movies/ReactGrab; returns its uri and final display name. */
    fun saveVideo(source: File, displayName: String): Pair<Uri, String>? {
        val resolver = app.contentResolver
        val values = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, displayName)
            put(MediaStore.MediaColumns.MIME_TYPE, "video/mp4")
            put(MediaStore.MediaColumns.RELATIVE_PATH, "Movies/ReactGrab")
            // While IS_PENDING is 1 the entry stays hidden until the copy finishes.
            put(MediaStore.MediaColumns.IS_PENDING, 1)
        }
        val uri = resolver.insert(MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), values)
            ?: error("Android wouldn't let ReactGrab save the video")
        try {
            resolver.openOutputStream(uri)!!.use { out ->
                source.inputStream().use { it.copyTo(out) }
            }
            // Clear IS_PENDING so the gallery indexes it; a video still
            // flagged pending is invisible to other apps.
            resolver.update(
                uri,
                ContentValues().apply { put(MediaStore.MediaColumns.IS_PENDING, 0) },
                null,
                null,
            )
        } catch (err: Exception) {
            // Roll back a half-written pending file.
            resolver.delete(uri, null, null)
            // The error is rethrown after the cleanup, so callers still see the failure.
            throw err
        }
        // The final on-disk name, after any collision-suffixing.
        val finalName = resolver.query(
            uri,
            arrayOf(MediaStore.MediaColumns.DISPLAY_NAME),
            null, null, null,
        )?.use { c -> if (c.moveToFirst()) c.getString(0) else null } ?: displayName
        return uri to finalName
    }
}
