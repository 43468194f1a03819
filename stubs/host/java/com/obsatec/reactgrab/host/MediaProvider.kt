// Stand-in for the phone's media provider (authority "media"): rows in SQLite, files really written under the shared storage folder.
package com.obsatec.reactgrab.host

import android.app.PendingIntent
import android.content.ClipData
import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.os.ParcelFileDescriptor
import java.io.File
import java.io.FileNotFoundException

class MediaProvider : ContentProvider() {
    /** Shared storage: Movies/, Download/ ... as on the phone. */
    val root: File get() = Environment.getExternalStorageDirectory()

    private val db: SQLiteDatabase by lazy {
        root.mkdirs()
        SQLiteDatabase.openOrCreateDatabase(File(root, ".media.db"), null).apply {
            execSQL("CREATE TABLE IF NOT EXISTS files (_id INTEGER PRIMARY KEY AUTOINCREMENT, kind TEXT, " +
                "_display_name TEXT, relative_path TEXT, mime_type TEXT, is_pending INTEGER DEFAULT 0, " +
                "_data TEXT, _size INTEGER, duration INTEGER)")
        }
    }

    override fun onCreate() = true

    /** content://media/<volume>/video/media[/id], .../downloads[/id]: the kind and the row id. */
    private fun kind(uri: Uri) = uri.pathSegments.getOrNull(1) ?: "file"
    private fun id(uri: Uri) = uri.pathSegments.getOrNull(if (kind(uri) in setOf("video", "audio", "images")) 3 else 2)

    private fun where(uri: Uri, selection: String?, args: Array<String>?): Pair<String, Array<String>> {
        val parts = listOfNotNull("kind = ?", id(uri)?.let { "_id = ?" }, selection?.let { "($it)" })
        return parts.joinToString(" AND ") to (listOf(kind(uri)) + listOfNotNull(id(uri)) + args.orEmpty()).toTypedArray()
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        val v = ContentValues(values ?: ContentValues())
        val dir = File(root, v.getAsString("relative_path") ?: if (kind(uri) == "video") "Movies" else "Download")
        dir.mkdirs()
        // The phone keeps names unique in a folder: "name (1).mp4", "name (2).mp4" ...
        val wanted = v.getAsString("_display_name") ?: "file"
        val stem = wanted.substringBeforeLast('.')
        val ext = wanted.substringAfterLast('.', "").let { if (it.isEmpty()) "" else ".$it" }
        var name = wanted
        var n = 0
        while (File(dir, name).exists()) name = "$stem (${++n})$ext"
        File(dir, name).createNewFile()
        v.put("_display_name", name)
        v.put("_data", File(dir, name).path)
        v.put("kind", kind(uri))
        return ContentUris.withAppendedId(uri, db.insert("files", null, v))
    }

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?): Cursor {
        val (w, a) = where(uri, selection, args)
        return db.query("files", projection, w, a, null, null, order)
    }

    private fun files(uri: Uri, selection: String?, args: Array<String>?): List<Pair<Long, File>> {
        val (w, a) = where(uri, selection, args)
        return db.query("files", arrayOf("_id", "_data"), w, a, null, null, null).use { c ->
            generateSequence { if (c.moveToNext()) c.getLong(0) to File(c.getString(1)) else null }.toList()
        }
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?): Int {
        val rows = files(uri, selection, args)
        for ((id, file) in rows) {
            val v = ContentValues(values ?: ContentValues())
            // A file leaving the pending state is scanned, as the phone's media scanner does.
            if (v.getAsInteger("is_pending") == 0) {
                // Only the size, and the duration for video, are filled in here; the phone's
                // scanner also records columns such as a video's width and height.
                v.put("_size", file.length())
                if (kind(uri) == "video") durationMs(file)?.let { v.put("duration", it) }
            }
            db.update("files", v, "_id = ?", arrayOf(id.toString()))
        }
        return rows.size
    }

    /**
     * Rows and their files go whichever app inserted them; on the phone, under scoped storage,
     * deleting another app's item throws RecoverableSecurityException unless the user has allowed
     * it.
     */
    override fun delete(uri: Uri, selection: String?, args: Array<String>?): Int {
        val rows = files(uri, selection, args)
        for ((id, file) in rows) {
            file.delete()
            db.delete("files", "_id = ?", arrayOf(id.toString()))
        }
        return rows.size
    }

    override fun getType(uri: Uri): String? =
        query(uri, arrayOf("mime_type"), null, null, null).use { if (it.moveToFirst()) it.getString(0) else null }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        val file = files(uri, null, null).firstOrNull()?.second ?: throw FileNotFoundException("No item at $uri")
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode))
    }

    /** MediaStore.createDeleteRequest: a PendingIntent for the system's "Allow deleting?" dialog,
     *  which the host answers (Phone.answerDeleteRequest). */
    override fun call(method: String, arg: String?, extras: Bundle?): Bundle? {
        if (method != "create_delete_request") return null
        val clip = extras?.getParcelable("clip_data", ClipData::class.java) ?: return null
        val dialog = Intent(DELETE_REQUEST).setPackage("com.android.providers.media").apply { clipData = clip }
        val pending = PendingIntent.getActivity(context, clip.hashCode(), dialog, PendingIntent.FLAG_IMMUTABLE)
        return Bundle().apply { putParcelable("result", pending) }
    }

    companion object {
        const val DELETE_REQUEST = "android.provider.action.DELETE_REQUEST"

        /** The clip's length as ffprobe reads it, in milliseconds. */
        fun durationMs(file: File): Long? = try {
            val p = ProcessBuilder("ffprobe", "-v", "error", "-show_entries", "format=duration", "-of", "csv=p=0", file.path)
                .redirectErrorStream(true).start()
            val out = p.inputStream.bufferedReader().readText().trim()
            if (p.waitFor() == 0) (out.toDouble() * 1000).toLong() else null
        } catch (e: Exception) { null }
    }
}
