/*
 * Loads the app's saved state at process start and prepares the background work. Stored settings
 * go into the Settings flows, saved update info is restored and a fresh update check runs on its
 * own thread. The library CSV is parsed into clips and published newest first. An archive id list
 * is written if there is none, and leftover cookies are deleted. Two notification channels are
 * created and the engine is started off the main thread.
 */
package com.obsatec.reactgrab

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.net.Uri
import com.obsatec.reactgrab.core.CREDIT_COLUMNS
import com.obsatec.reactgrab.core.Credit
import java.util.ArrayList
import kotlin.concurrent.thread

class ReactGrabApp : Application() {
    override fun onCreate() {
        super.onCreate()
        // Settings.prefs is lateinit, so it must be assigned before anything reads it; each flow
        // then takes the stored value or the same default Settings starts with.
        Settings.prefs = getSharedPreferences("settings", MODE_PRIVATE)
        Settings.delaySeconds.value = Settings.prefs.getInt("delay", 3)
        Settings.useLogins.value = Settings.prefs.getBoolean("use_logins", true)
        Settings.maxHeight.value = Settings.prefs.getInt("max_height", 0)
        Settings.wifiOnly.value = Settings.prefs.getBoolean("wifi_only", false)
        AppUpdates.restore()
        // restore runs synchronously first, and the network check then runs on its own thread so
        // launch is not blocked.
        thread(name = "update-check") { AppUpdates.check() }

        Library.app = applicationContext
        // The saved library is CSV with optionally quoted fields, one clip
        // per row; header rows are skipped.
        val saved: List<Clip> = if (!Library.file.exists()) {
            emptyList()
        } else {
            // A leading byte-order mark is dropped so it does not end up in the first field.
            val text = Library.file.readText().removePrefix("\ufeff")
            val rows = ArrayList<List<String>>()
            var row = ArrayList<String>()
            val field = StringBuilder()
            var quoted = false
            var i = 0
            // Commas and newlines split only outside quotes, and a stray '\r' is skipped, so CRLF
            // files parse like LF ones; for example a,"b,""c""" yields the fields a and b,"c".
            while (i < text.length) {
                val c = text[i]
                if (quoted) {
                    if (c == '"') {
                        // A doubled quote inside quotes is a literal quote.
                        if (i + 1 < text.length && text[i + 1] == '"') {
                            field.append('"')
                            i++
                        } else {
                            quoted = false
                        }
                    } else {
                        field.append(c)
                    }
                } else {
                    when (c) {
                        '\n' -> {
                            row.add(field.toString())
                            field.setLength(0)
                            rows.add(row)
                            row = ArrayList()
                        }
                        '\r' -> {}
                        '"' -> quoted = true
                        ',' -> {
                            row.add(field.toString())
                            field.setLength(0)
                        }
                        else -> field.append(c)
                    }
                }
                i++
            }
            // Keeps a last row that has no closing newline; a file ending in '\n' leaves both
            // empty, so no blank row is added.
            if (field.isNotEmpty() || row.isNotEmpty()) {
                row.add(field.toString())
                rows.add(row)
            }
            // Rows shorter than six fields are dropped; the optional 7th and 8th fields become
            // null when missing or empty, e.g. a 7-field row with an empty 7th gets no Uri and no
            // archive id.
            rows.filter { it.size >= 6 && it.take(6) != CREDIT_COLUMNS }.map { cols ->
                Clip(
                    Credit(cols[0], cols[1], cols[2], cols[3], cols[4], cols[5]),
                    cols.getOrNull(6)?.takeIf { it.isNotEmpty() }?.let { Uri.parse(it) },
                    cols.getOrNull(7)?.takeIf { it.isNotEmpty() },
                )
            }
        }
        // Reversed so the last row in the file is the first clip.
        Grab.clips.value = saved.reversed()
        // Written only when absent: one id per line, each ending in '\n'. A clip without a stored
        // id falls back to guessArchiveId and is skipped if that returns null; an empty library
        // gives an empty file.
        if (!Library.archive.exists()) {
            Library.archive.writeText(
                saved.mapNotNull { it.archiveId ?: Library.guessArchiveId(it.credit) }
                    .joinToString("") { "$it\n" }
            )
        }
        // Any cookie file left from an earlier run is removed at launch.
        Logins.cookieFile(this).delete()
        // "progress" is low importance and "done" default importance.
        getSystemService(NotificationManager::class.java).also {
            it.createNotificationChannel(
                NotificationChannel(
                    "progress",
                    "Downloads in progress",
                    NotificationManager.IMPORTANCE_LOW,
                )
            )
            it.createNotificationChannel(
                NotificationChannel(
                    "done",
                    "Finished downloads",
                    NotificationManager.IMPORTANCE_DEFAULT,
                )
            )
        }
        // Start the engine in the background at launch; the splash screen
        // waits on its state.
        thread(name = "engine-start") { Engine.ensureStarted(this) }
    }
}
