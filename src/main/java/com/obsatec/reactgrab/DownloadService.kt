package com.obsatec.reactgrab

import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import com.obsatec.reactgrab.core.Credit
import com.obsatec.reactgrab.core.Platform
import com.obsatec.reactgrab.core.clipFileName
import com.obsatec.reactgrab.core.detectPlatform
import com.obsatec.reactgrab.core.pickHandle
import com.obsatec.reactgrab.core.pickTitle
import com.obsatec.reactgrab.core.translateError
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.LinkedBlockingDeque
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread
import org.json.JSONObject

/**
 * Foreground service that works through the download queue: each URL is
 * fetched with yt-dlp, converted for editors if needed, saved and added to
 * the Library.
 */
class DownloadService : Service() {

    /**
     * What handling one clip came to. A clip that was already downloaded is
     * not the same as one that was saved, and the caller tells them apart.
     */
    sealed interface Outcome {
        data class Saved(val clip: Clip) : Outcome
        data object Skipped : Outcome
        data object Failed : Outcome
    }

    companion object {
        /** Everything asked for that hasn't been resolved yet, in order. */
        val queue: LinkedBlockingDeque<String> = LinkedBlockingDeque()

        /** The URL currently being downloaded, or null. */
        @Volatile var current: String? = null

        /** How many clips this run was asked for, for "2 of 5". */
        @Volatile var total: Int = 0

        @Volatile var worker: Thread? = null

        /** Cookies written when this run was queued, or null for none. */
        @Volatile var cookieFile: File? = null

        /**
         * Set by Cancel and read by everything that waits or loops, so the
         * worker stops instead of going on to the next clip.
         */
        val cancelled = AtomicBoolean(false)

        /**
         * Sleeps up to [ms], checking for a cancel every 100 ms.
         * Returns whether a cancel was seen.
         */
        fun sleepUnlessCancelled(ms: Long): Boolean {
            val deadline = System.currentTimeMillis() + ms
            while (System.currentTimeMillis() < deadline) {
                if (cancelled.get()) return true
                // The wait can run up to 100 ms past ms.
                Thread.sleep(100)
            }
            // A cancel that arrives during the last sleep is still reported.
            return cancelled.get()
        }

        val stamp = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Promote to the foreground before anything else, as a dataSync service.
        val note = progressNotification("Starting…", 0f)
        if (Build.VERSION.SDK_INT >= 34) {
            startForeground(1, note, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        } else {
            startForeground(1, note, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        }

        // Cancel arrives as a call to the service that is already running.
        if (intent?.action == "com.obsatec.reactgrab.CANCEL") {
            // Set and cleared under the same lock as the append below, so a cancel cannot land
            // between the duplicate check and addAll, and whatever is queued after it came later.
            synchronized(queue) { cancelled.set(true); queue.clear() }
            // Stop the running download too: the process and every process
            // below it, found by walking parent pids in /proc.
            if (current != null) {
                val p = Engine.running.remove("reactgrab-download")
                if (p != null) {
                    // The pid is read from the process object's private field.
                    fun pidOf(p: Process): Int? = try {
                        // Read through reflection. Any failure, such as no such field, gives null.
                        p.javaClass.getDeclaredField("pid")
                            .apply { isAccessible = true }.getInt(p)
                    } catch (e: Throwable) { null }

                    // With no pid, tree is empty and only destroyForcibly reaches the
                    // download.
                    val rootPid: Int? = pidOf(p)
                    val tree =
                        if (rootPid != null) {
                            // The whole tree is collected before anything is
                            // killed, so the set cannot change under the walk.
                            val parents = File("/proc").listFiles().orEmpty().mapNotNull { dir ->
                                val pid = dir.name.toIntOrNull() ?: return@mapNotNull null
                                // In /proc/<pid>/stat the name in parentheses may hold spaces, so
                                // fields are counted from the last ')': index 0 is the state and
                                // index 1 the parent pid.
                                val parent = try {
                                    File(dir, "stat").readText()
                                        .substringAfterLast(')').trim().split(' ')
                                        .getOrNull(1)?.toIntOrNull()
                                } catch (e: Throwable) { null }
                                if (parent == null) null else pid to parent
                            }
                            val found = mutableListOf<Int>()
                            var frontier = listOf(rootPid)
                            // Each round keeps the processes whose parent was found in the round
                            // before. Example: rootPid 100 with children 200 and 201 and grandchild
                            // 300 gives found [200, 201, 300]. The loop ends when a round finds no
                            // children.
                            while (frontier.isNotEmpty()) {
                                frontier = parents
                                    .filter { (_, ppid) -> ppid in frontier }
                                    .map { (pid, _) -> pid }
                                found += frontier
                            }
                            listOf(rootPid) + found
                        } else emptyList()
                    // The process itself goes first; its descendants were already listed, so they
                    // can still be signalled after it is gone.
                    p.destroyForcibly()
                    // The first entry is the process itself; the rest are its
                    // descendants, which destroying it does not reach.
                    for (child in tree.drop(1)) {
                        // Signal 9 is SIGKILL, which a process cannot catch or ignore.
                        android.os.Process.sendSignal(child, 9)
                    }
                }
            }
            // Only stop if there is no worker about to wind down on its own.
            val w = worker
            // A live worker sees cancelled, leaves its loop and stops the service itself.
            if (w == null || !w.isAlive) stopSelf()
            return START_NOT_STICKY
        }

        val urls = intent?.getStringArrayListExtra("urls") ?: emptyList()

        // Write a Netscape cookie file from the signed-in sites, valid for a
        // year, or none if no site has cookies.
        cookieFile = if (Settings.useLogins.value) {
            val f = Logins.cookieFile(this)
            // Expiry is in Unix seconds, as the cookie file format expects: now plus 86400 × 365 =
            // 31,536,000 seconds.
            val until = System.currentTimeMillis() / 1000 + 86400L * 365
            val lines = StringBuilder("# Netscape HTTP Cookie File\n")
            var any = false
            for (site in Logins.sites) {
                if (!Logins.signedIn(site)) continue
                for ((name, value) in Logins.cookiesFor(site)) {
                    // Fields in order: domain (the leading dot covers subdomains), subdomains
                    // flag, path, secure, expiry, name, value.
                    lines.append(".${site.domain}\tTRUE\t/\tTRUE\t$until\t$name\t$value\n")
                    any = true
                }
            }
            // With no cookies the file is deleted, so cookies written for an earlier run are not
            // passed on.
            if (any) { f.writeText(lines.toString()); f } else { f.delete(); null }
        } else null

        // Append, dropping anything already pending or being worked on — a
        // clip asked for twice would otherwise be fetched twice.
        synchronized(queue) {
            val fresh = urls.filter { it !in queue && it != current }
            queue.addAll(fresh)
            total += fresh.size
            fresh.forEach { Grab.log("queued   $it") }
            // Start a worker only if none is running.
            val w = worker
            if (w == null || !w.isAlive) {
                Grab.running.value = true
                cancelled.set(false)
                // Cancelled is reset only here, when a new worker starts, and below, when a worker
                // goes on to what was queued after the cancel, so a cancel stays in force for what
                // it was aimed at.
                worker = thread(name = "downloads") {
                    do {
                        while (true) {
                            // After a cancel nothing more is taken, so what was queued since is left
                            // for the check below rather than dropped.
                            val url = synchronized(queue) { if (cancelled.get()) null else queue.poll() } ?: break
                            // Checked after the poll, so on a cancel the URL just taken is dropped
                            // rather than put back.
                            if (cancelled.get()) break
                            // After the poll, queue.size counts only what is still pending, so with
                            // total 5 and four left this gives index 0, shown as "1 of 5".
                            val index = total - queue.size - 1
                            if (waitForWifi(index)) break
                            current = url

                            val outcomes = downloadOne(url, index)
                            current = null
                            // When a URL gives several clips, the notification actions act on the last
                            // one saved.
                            val clip = outcomes.filterIsInstance<Outcome.Saved>().lastOrNull()?.clip
                            notifyDone(
                                when {
                                    cancelled.get() -> "Stopped."
                                    outcomes.isEmpty() -> "Nothing happened."
                                    outcomes.all { it is Outcome.Failed } ->
                                        if (outcomes.size == 1) "That one didn't work."
                                        else "The rest didn't work."
                                    // Example: three outcomes with one failure gives "Got 2 of 3."
                                    outcomes.any { it is Outcome.Failed } ->
                                        "Got ${outcomes.count { it !is Outcome.Failed }} of ${outcomes.size}."
                                    else -> "Got ${if (outcomes.size == 1) "the clip" else "all ${outcomes.size} clips"}."
                                },
                                clip,
                            )
                            if (queue.isNotEmpty() && sleepUnlessCancelled(Settings.delaySeconds.value * 1000L)) break
                        }
                        // The loop ends on a cancel or an empty queue. A request made meanwhile
                        // found this worker alive and started none, so the worker ends only here,
                        // under the lock, once nothing is queued; what was queued after a cancel
                        // is a new run.
                    } while (synchronized(queue) {
                        if (queue.isEmpty()) {
                            worker = null
                            Grab.running.value = false
                            Grab.status.value = ""
                            Grab.progress.value = 0f
                            total = 0
                            stopForeground(STOP_FOREGROUND_REMOVE)
                            stopSelf()
                            false
                        } else {
                            cancelled.set(false)
                            total = queue.size
                            true
                        }
                    })
                }
            }
        }
        return START_NOT_STICKY
    }

    /** The notification that is up for the whole duration of a download. */
    fun progressNotification(text: String, fraction: Float): android.app.Notification {
        val cancel = android.app.PendingIntent.getService(
            this,
            1,
            Intent(this, DownloadService::class.java).setAction("com.obsatec.reactgrab.CANCEL"),
            android.app.PendingIntent.FLAG_IMMUTABLE,
        )
        return androidx.core.app.NotificationCompat
            .Builder(this, "progress")
            .setSmallIcon(com.obsatec.reactgrab.R.drawable.ic_notify)
            .setContentTitle("ReactGrab")
            .setContentText(text)
            .setProgress(1000, (fraction * 1000).toInt(), fraction <= 0f)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            // Tapping the notification opens the app.
            .setContentIntent(
                android.app.PendingIntent.getActivity(
                    this,
                    0,
                    Intent(this, MainActivity::class.java)
                        .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
                    android.app.PendingIntent.FLAG_IMMUTABLE,
                )
            )
            .addAction(0, "Cancel", cancel)
            .build()
    }

    var lastNotify = 0L

    /**
     * Progress for the screen and the notification at the same time.
     */
    fun status(text: String, fraction: Float) {
        Grab.status.value = text
        Grab.progress.value = fraction
        // Notification updates are throttled to one per 500 ms.
        val now = System.currentTimeMillis()
        // The screen values above change on every call. Only the notification is throttled.
        if (now - lastNotify > 500) {
            lastNotify = now
            getSystemService(android.app.NotificationManager::class.java)
                .notify(1, progressNotification(text, fraction))
        }
    }

    /** The status bar entry for "done" — and what to do with the clip. */
    fun notifyDone(text: String, clip: Clip?) {
        val n = androidx.core.app.NotificationCompat
            .Builder(this, "done")
            .setSmallIcon(com.obsatec.reactgrab.R.drawable.ic_notify)
            .setContentTitle("ReactGrab")
            .setContentText(text)
            .setAutoCancel(true)
            .setContentIntent(
                android.app.PendingIntent.getActivity(
                    this,
                    0,
                    Intent(this, MainActivity::class.java)
                        .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
                    android.app.PendingIntent.FLAG_IMMUTABLE,
                )
            )

        if (clip != null) {
            val uri = clip.uri
            if (uri != null) {
                // Each action has its own request code (10, 11, 12). FLAG_UPDATE_CURRENT makes a
                // reused code carry the newest clip's uri.
                fun pending(requestCode: Int, intent: Intent) =
                    android.app.PendingIntent.getActivity(
                        this,
                        requestCode,
                        intent,
                        android.app.PendingIntent.FLAG_IMMUTABLE or
                            android.app.PendingIntent.FLAG_UPDATE_CURRENT,
                    )

                // Straight to a player.
                val play = Intent(Intent.ACTION_VIEW)
                    .setDataAndType(uri, "video/mp4")
                    .addFlags(
                        Intent.FLAG_GRANT_READ_URI_PERMISSION or
                            Intent.FLAG_ACTIVITY_NEW_TASK
                    )
                n.addAction(0, "Play", pending(10, play))

                // The share picker rather than any one app.
                val send = Intent(Intent.ACTION_SEND)
                    .setType("video/mp4")
                    .putExtra(Intent.EXTRA_STREAM, uri)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                // The clip data carries the read grant for the stream to the
                // receiving app.
                send.clipData = android.content.ClipData.newRawUri(null, uri)
                val share = Intent.createChooser(send, "Send the clip to")
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                n.addAction(0, "Share", pending(11, share))

                // Only offered when some app can handle the edit.
                if (editIntent(uri).resolveActivity(packageManager) != null) {
                    n.addAction(0, "Edit", pending(12, editIntent(uri)))
                }
            }
        }

        // Id 2 keeps this apart from the progress notification (id 1), which stopForeground
        // removes. A later "done" replaces the earlier one.
        getSystemService(android.app.NotificationManager::class.java).notify(2, n.build())
    }

    /**
     * Waits while Wi-Fi only is on and the network is metered, rather than
     * failing. Returns whether the run was cancelled.
     */
    fun waitForWifi(index: Int): Boolean {
        val cm = getSystemService(android.net.ConnectivityManager::class.java)
        var announced = false
        while (Settings.wifiOnly.value) {
            val metered = cm.isActiveNetworkMetered
            if (!metered) break
            if (!announced) {
                Grab.log("Waiting for Wi-Fi (Wi-Fi only is on in Settings).")
                announced = true
            }
            // Index 1 of total 4 shows as 0.25 while waiting.
            status("Waiting for Wi-Fi…", index.toFloat() / total)
            if (sleepUnlessCancelled(2000)) return true
        }
        return cancelled.get()
    }

    /**
     * Gets one asked-for URL to done, with one retry. A URL can give several
     * clips, and each is its own conversion, file and Library entry.
     */
    fun downloadOne(url: String, index: Int): List<Outcome> {
        val platform = detectPlatform(url)
        val which = "${index + 1} of $total"

        // A fresh work directory for every URL, removed again when done.
        val workDir = File(cacheDir, "work").apply { deleteRecursively(); mkdirs() }

        try {
            var fetchError = ""
            // Two attempts at most. A return from inside the loop ends it early.
            for (attempt in 0..1) {
                if (attempt == 1) {
                    Grab.log("  Retrying once…")
                    // The retry starts from an empty directory, so nothing left by the failed
                    // attempt is picked up.
                    workDir.deleteRecursively(); workDir.mkdirs()
                    if (sleepUnlessCancelled(3000)) return emptyList()
                }

                try {
                    status("Downloading $which…", index.toFloat() / total)
                    Grab.log("[$which] downloading $url")

                    val output = synchronized(Engine.lock) {
                        // Checked again after waiting for Engine.lock, so a cancel made meanwhile
                        // starts no download.
                        if (cancelled.get()) return emptyList()
                        (Engine.state.value as? Engine.State.Failed)
                            ?.let { error(it.message) }

                        // The cookies written when this run was queued, if
                        // they are still there.
                        val cookies = cookieFile?.takeIf { it.exists() }

                        Engine.download(url, workDir, cookies, archiveCopy(workDir), Settings.maxHeight.value) { f ->
                            status("Downloading $which… ${(f * 100).toInt()}%", (index + f) / total)
                        }
                    }
                    return finish(url, platform, workDir, which, output)
                } catch (e: Engine.Cancelled) {
                    return emptyList()
                } catch (e: Exception) {
                    // After a cancel, the killed download shows up as an
                    // error; it is neither reported nor retried.
                    if (cancelled.get()) return emptyList()
                    val raw = e.message ?: e.toString()
                    fetchError = translateError(raw, platform)
                    // Private, removed, not a video — none of these are going
                    // to change by trying again.
                    if (
                        "private" in fetchError ||
                        "removed" in fetchError ||
                        "isn't a video" in fetchError ||
                        "signed in" in fetchError
                    ) break
                }
            }

            Grab.log("[$which] failed   $fetchError")
            return listOf(Outcome.Failed)
        } finally {
            // Runs on every return as well, including the cancel returns.
            workDir.deleteRecursively()
        }
    }

    /**
     * Everything that happens to the clips after yt-dlp has them on disk:
     * conversion for editors, saving, and the Library entry. [output] is what
     * yt-dlp printed.
     */
    fun finish(
        url: String,
        platform: Platform,
        workDir: File,
        which: String,
        output: String,
    ): List<Outcome> {
        // What yt-dlp wrote about each item.
        val infos = workDir.listFiles { f -> f.name.endsWith(".info.json") }
            .orEmpty().map { JSONObject(it.readText()) }
        // Playlist entries describe the container, not a clip.
        val videos = infos.filter { it.optString("_type", "video") != "playlist" }

        val outcomes = mutableListOf<Outcome>()
        for (result in videos) {
            val id = result.optString("id")
            // yt-dlp names the media file "<id>.<ext>". The .json files and unfinished .part files
            // are left out. An entry with no media file adds no outcome.
            val src = workDir.listFiles { f ->
                f.name.startsWith("$id.") &&
                    !f.name.endsWith(".json") &&
                    !f.name.endsWith(".part")
            }?.firstOrNull() ?: continue

            try {
                status("Checking the clip opens in editors ($which)…", Grab.progress.value)
                val (converted, how) = Engine.makeEditorFriendly(src) { cancelled.get() }
                if (how != "already H.264/AAC") Grab.log("  Converted for editors: $how")

                // Empty fields and a literal "null" count as missing.
                val fields = listOf("uploader", "uploader_id", "channel", "title", "description")
                    .associateWith { key ->
                        result.optString(key).takeIf { it.isNotEmpty() && it != "null" } ?: ""
                    }
                val handle = pickHandle(fields, platform)

                val (uri, name) = Library.saveVideo(converted, clipFileName(handle, id))!!
                // With several clips, each is credited to its own page, falling back to the
                // asked-for URL.
                val sourceUrl = if (videos.size > 1) {
                    result.optString("webpage_url").ifEmpty { url }
                } else url

                val clip = Clip(
                    credit = Credit(
                        date = stamp.format(Date()),
                        sourceUrl = sourceUrl,
                        platform = platform.label,
                        handle = handle,
                        title = pickTitle(fields),
                        filename = name,
                    ),
                    uri = uri,
                    archiveId = result.optString("extractor_key").lowercase().ifEmpty { null }
                        ?.let { "$it $id" },
                )
                Library.add(clip)
                Grab.log("[$which] done     @$handle → Movies/ReactGrab/$name")
                outcomes += Outcome.Saved(clip)
            } catch (e: Engine.Cancelled) {
                // Rethrown so a cancel stops the remaining clips and downloadOne returns no
                // outcomes.
                throw e
            } catch (e: Exception) {
                Grab.log("[$which] failed   ${translateError(e.message ?: e.toString(), platform)}")
                outcomes += Outcome.Failed
            }
        }

        // Reached when no entry had a media file on disk.
        if (outcomes.isEmpty()) {
            // Nothing was saved: either yt-dlp skipped it as already in the
            // archive, or there was no video; in that case the tail of its
            // output is logged.
            if ("has already been recorded in the archive" in output) {
                Grab.log("[$which] skipped  Already downloaded (it's in Downloaded clips).")
                return listOf(Outcome.Skipped)
            }
            Grab.log("[$which] failed   That post has no video in it.")
            // Only the last 8 non-blank lines go to the log, each cut to 300 characters.
            output.lines().filter { it.isNotBlank() }.takeLast(8)
                .forEach { Grab.log("  ${it.take(300)}") }
            outcomes += Outcome.Failed
        }
        return outcomes
    }

    /**
     * A copy of the Library's archive in the work directory, so yt-dlp skips
     * ids already downloaded.
     */
    private fun archiveCopy(dir: File): File = File(dir, "archive.txt").apply {
        synchronized(Library) {
            // copyTo does not overwrite and would throw if the file existed. The work directory is
            // emptied before each attempt, so it never does.
            if (Library.archive.exists()) Library.archive.copyTo(this)
            else writeText("")
        }
    }
}
