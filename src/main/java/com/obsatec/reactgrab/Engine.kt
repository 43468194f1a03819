/*
 * Runs yt-dlp through a bundled Python interpreter, plus a bundled ffmpeg, as child processes, and
 * publishes the outcome of starting them in state. ensureStarted sets app and must run first,
 * because every path property and process launch reads it; startup unpacks the Python home and
 * yt-dlp, checks both tools, then sets Ready or Failed. download, update and version all go
 * through run, which builds the interpreter command and environment and streams the merged output
 * line by line. update and ensureStarted share lock, and running maps job ids to processes; run
 * treats a removed or replaced entry as a stop.
 */
package com.obsatec.reactgrab

import android.annotation.SuppressLint
import android.content.Context
import android.media.MediaExtractor
import android.net.Uri
import android.os.Handler
import android.os.HandlerThread
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.transformer.Composition
import androidx.media3.transformer.ExportException
import androidx.media3.transformer.ExportResult
import androidx.media3.transformer.Transformer
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.zip.ZipInputStream
import kotlinx.coroutines.flow.MutableStateFlow

/** Runs the bundled Python and yt-dlp as child processes. */
@SuppressLint("StaticFieldLeak")
object Engine {
    /**
     * Starting lasts until ensureStarted finishes; Ready carries the version line yt-dlp printed,
     * and Failed carries a message ready to show the user.
     */
    sealed class State {
        object Starting : State()
        class Ready(val version: String) : State()
        class Failed(val message: String) : State()
    }

    /**
     * Exit code plus everything the process printed, with stdout and stderr merged and each line
     * ending in a newline.
     */
    class Run(val exitCode: Int, val output: String)

    /**
     * Thrown by run when a registered job's entry in running no longer points at its process, and
     * by makeEditorFriendly when its canceled callback returns true.
     */
    class Cancelled : Exception()

    lateinit var app: Context
    /**
     * Set by ensureStarted, and set again by update after a newer yt-dlp is put in place.
     */
    val state = MutableStateFlow<State>(State.Starting)
    /**
     * Shared monitor for ensureStarted and update, so unpacking and replacing yt-dlp never
     * overlap.
     */
    val lock = Any()
    // The download and convert processes, by id, so a job can be stopped.
    val running = ConcurrentHashMap<String, Process>()
    /**
     * Matches yt-dlp's progress lines printed under --newline; for "[download]  42.5% of 10MiB"
     * group 1 is "42.5", which download turns into 0.425.
     */
    val PROGRESS = Regex("^\\[download]\\s+(\\d+(?:\\.\\d+)?)%")

    /**
     * Rebuilt by unpack from the system certificate store and handed to the interpreter as
     * SSL_CERT_FILE.
     */
    val certs: File get() = File(app.noBackupFilesDir, "cacerts.pem")
    /**
     * ffmpeg, the interpreter and QuickJS are all started from here as lib*.so files.
     */
    val nativeDir: File get() = File(app.applicationInfo.nativeLibraryDir)
    val pythonHome: File get() = File(app.noBackupFilesDir, "python")
    val updated: File get() = File(ytDir, "updated")
    val ytDir: File get() = File(app.noBackupFilesDir, "")
    /**
     * The downloaded copy wins whenever it exists; unpack deletes it once the bundled copy is the
     * same version or newer.
     */
    val ytdlp: File get() = if (updated.exists()) updated else File(ytDir, "bundled")
    /** Where update() fetches yt-dlp's latest release from. */
    val releases: String get() = System.getProperty("reactgrab.ytdlp.releases", "https://github.com/yt-dlp/yt-dlp/releases/latest/download")

    /**
     * Maps an Android track mime type to a short codec name for makeEditorFriendly's note; H.264
     * and AAC map to a blank name, which that method reads as "leave this track alone". Unlisted
     * types fall back to the part after the slash, so "video/x-foo" becomes "x-foo".
     */
    fun codecName(mime: String): String = when (mime) {
        "video/av01" -> "av1"
        "video/hevc" -> "hevc"
        "audio/vorbis" -> "vorbis"
        "audio/mp4a-latm" -> ""
        "video/avc" -> ""
        "audio/mpeg" -> "mp3"
        "audio/opus" -> "opus"
        "video/x-vnd.on2.vp8" -> "vp8"
        "video/x-vnd.on2.vp9" -> "vp9"
        else -> mime.substringAfter('/')
    }

    /** Bring the engine up in the background at launch; never throws. */
    fun ensureStarted(context: Context) {
        // Keeps the application context, so this long-lived object holds no activity.
        app = context.applicationContext
        // Holding the lock keeps downloads and updates waiting until the start is done.
        state.value = synchronized(lock) { start() }
    }

    /** Unpack the downloader, then ask it for its version and check ffmpeg. */
    fun start(): State {
        // Any exception, from unpack or from launching a process, becomes Failed, carrying the
        // exception's message or, when it has none, its class name.
        return try {
            unpack(false)
            val reply = version(ytdlp)
            // version() returns a blank string on a nonzero exit or any exception, so a blank
            // reply covers both a crash and silence.
            if (reply.isBlank()) {
                State.Failed("The downloader didn't start: yt-dlp gave no version.")
            } else if (!ffmpegWorks()) {
                State.Failed("The downloader didn't start: ffmpeg didn't run.")
            } else {
                State.Ready(reply)
            }
        } catch (t: Throwable) {
            val msg = t.message ?: t::class.java.simpleName
            State.Failed("The downloader didn't start: $msg")
        }
    }

    /** Stops the running downloads (the service's Cancel). */
    fun cancel(context: Context) = ContextActions(context, 2).invoke()

    /**
     * Extracts the Python home from the zip shipped as a native library and copies the bundled
     * yt-dlp out of assets, but only when forced or when the recorded stamp no longer matches; the
     * certificate file below is rebuilt on every call.
     */
    fun unpack(force: Boolean) {
        val marker = File(app.noBackupFilesDir, "unpacked.txt")
        val source = File(nativeDir, "libpyhome.zip.so")
        // Pairs the app version code with the zip's byte size, so either an app update or a
        // different archive triggers a fresh extraction, e.g. "42 18350221".
        val stamp = "${AppUpdates.VERSION_CODE} ${source.length()}"
        // A missing lib directory also forces extraction, which covers a home that was partly
        // deleted.
        if (force || !marker.exists() || marker.readText() != stamp || !File(pythonHome, "lib").isDirectory) {
            // The marker is deleted first, so an extraction cut short leaves no marker and is
            // redone next time.
            marker.delete()
            pythonHome.deleteRecursively()
            ZipInputStream(source.inputStream().buffered()).use { stream ->
                val home = pythonHome
                val base = home.canonicalPath + File.separator
                while (true) {
                    val entry = stream.nextEntry ?: break
                    val out = File(home, entry.name)
                    // Skips any entry whose resolved path falls outside pythonHome, such as a name
                    // containing "../".
                    if (!out.canonicalPath.startsWith(base)) continue
                    if (entry.isDirectory) {
                        out.mkdirs()
                    } else {
                        out.parentFile?.mkdirs()
                        out.outputStream().use { stream.copyTo(it) }
                    }
                }
            }
            ytDir.mkdirs()
            app.assets.open("yt-dlp").use { input ->
                File(ytDir, "bundled").outputStream().use { input.copyTo(it) }
            }
            // Drop a downloaded copy if the bundled one is now the same or newer.
            if (updated.exists() && !isNewer(version(updated), version(File(ytDir, "bundled")))) updated.delete()
            // Written last, only after every step above has succeeded.
            marker.writeText(stamp)
        }
        // Gathers the system's CA certificates into one file for SSL_CERT_FILE.
        val system = listOf(File("/apex/com.android.conscrypt/cacerts"), File("/system/etc/security/cacerts"))
            .firstOrNull { it.isDirectory && !it.list().isNullOrEmpty() } ?: return
        // Writing to a temporary file and renaming it means readers of certs never see a
        // half-written bundle.
        val temp = File(certs.path + ".tmp")
        temp.outputStream().buffered().use { out ->
            for (cert in (system.listFiles() ?: emptyArray()).sortedBy { it.name }) {
                try {
                    out.write(cert.readBytes())
                    out.write('\n'.code)
                } catch (e: Throwable) { /* skip an unreadable certificate */ }
            }
        }
        temp.renameTo(certs)
    }

    /**
     * Runs the binary with --version and returns the last output line, or a blank string on a
     * nonzero exit or any exception; it passes no id, so it isn't registered in running.
     */
    fun version(binary: File): String = try {
        val result = run(binary, listOf("--version"), null) {}
        if (result.exitCode != 0) "" else result.output.trim().lines().lastOrNull() ?: ""
    } catch (e: Throwable) { "" }

    /**
     * Compares dotted versions numerically, field by field, treating missing fields as 0 and
     * dropping non-numeric ones; "2024.10.07" against "2024.9.1" first differs at 10 versus 9, so
     * the result is true. Equal versions give false.
     */
    fun isNewer(candidate: String, current: String): Boolean {
        val a = candidate.split('.').mapNotNull { it.toIntOrNull() }
        val b = current.split('.').mapNotNull { it.toIntOrNull() }
        for (i in 0 until maxOf(a.size, b.size)) {
            val diff = a.getOrElse(i) { 0 } - b.getOrElse(i) { 0 }
            if (diff != 0) return diff > 0
        }
        return false
    }

    /** Downloads the newest yt-dlp when it has one, then keeps whichever downloader is newer. Run off the main thread. */
    fun update(): String = synchronized(lock) {   // one at a time
        // A failed start leaves nothing to update, so its message becomes the result.
        if (state.value is State.Failed) return (state.value as State.Failed).message
        try {
            // Picks the checksum line "<hash> yt-dlp" with exactly two fields; lines for the
            // release's other files are ignored.
            val sums = fetch(null, "$releases/SHA2-256SUMS")
                .orEmpty().lines().map { it.trim().split(Regex("\\s+")) }
                .firstOrNull { it.size == 2 && it[1] == "yt-dlp" }
                ?: error("the release has no checksum for yt-dlp")
            val expected = sums[0]
            // The check time is saved once the checksum list arrives, whether or not a download
            // follows.
            Settings.prefs.edit().putLong("last_update_check", System.currentTimeMillis()).apply()
            // Equal hashes mean the active copy already is the latest release, so nothing is
            // downloaded.
            if (sha256(ytdlp) == expected) return "The downloader is up to date (version ${version(ytdlp)})."
            val temp = File(ytDir, "download.tmp")
            try {
                fetch(temp, "$releases/yt-dlp")
                // A mismatch throws, and the outer catch turns that into the "Couldn't update"
                // message.
                if (sha256(temp) != expected) error("the download was damaged")
                val found = version(temp)
                if (found.isBlank()) return "The new downloader didn't work, so ReactGrab kept the one it has. Try Update Downloader again later."
                // A download that isn't strictly newer than the active copy is discarded, so an
                // older release never replaces a newer bundled one.
                if (!isNewer(found, version(ytdlp))) return "The downloader is up to date (version ${version(ytdlp)})."
                if (!temp.renameTo(updated)) error("couldn't save it")
            } finally { temp.delete() }
            val v = version(ytdlp)
            // ytdlp now resolves to the updated file, so this version is read from the new copy.
            state.value = State.Ready(v)
            "Updated the downloader to version $v."
        } catch (e: Throwable) {
            "Couldn't update the downloader: ${e.message ?: e}. Check your internet connection and try again."
        }
    }

    /** Runs yt-dlp on [url], passing each output line to [notify]. Returns the whole output,
     *  or throws with yt-dlp's error lines when it fails. */
    fun download(url: String, destDir: File?, cookiesFile: File?, archive: File,
                 maxHeight: Int, notify: (Float) -> Unit): String {
        // Runs under the id "reactgrab-download", so the process is registered in running and can
        // be stopped while it works.
        val result = run(ytdlp, buildList {
            add("-o")
            // Names each file by the video's id and final extension inside destDir.
            add(File(destDir, "%(id)s.%(ext)s").absolutePath)
            add("-S")
            // Favors H.264/AAC, up to maxHeight when one is set.
            add("vcodec:h264,acodec:aac," + if (maxHeight > 0) "res:$maxHeight" else "res")
            // Records finished downloads so a rerun skips them.
            add("--download-archive"); add(archive.absolutePath)
            add("--merge-output-format"); add("mp4")
            add("--no-playlist")
            add("--write-info-json"); add("--no-write-playlist-metafiles")
            add("--no-mtime")
            add("--newline")
            add("--socket-timeout"); add("30")
            // Points yt-dlp straight at the ffmpeg shipped in the native library directory.
            add("--ffmpeg-location"); add(File(nativeDir, "libffmpeg.so").path)
            add("--js-runtimes"); add("quickjs:" + File(nativeDir, "libqjs.so").path)
            // Limits ffmpeg's inputs to local files and common containers.
            for (stage in listOf("Merger", "FixupM3u8", "FixupM4a", "FixupTimestamp",
                                 "FixupDuplicateMoov", "FixupStretched")) {
                add("--postprocessor-args")
                add("$stage+ffmpeg_i:-protocol_whitelist file " +
                    "-format_whitelist mov,matroska,webm,mpegts,flv,aac,mp3,ogg,wav")
            }
            if (cookiesFile != null) { add("--cookies"); add(cookiesFile.absolutePath) }
            // "--" ends option parsing, so a url that starts with a dash is still read as the url.
            add("--"); add(url)
        }, "reactgrab-download") { line ->
            PROGRESS.find(line)?.let { notify(it.groupValues[1].toFloat() / 100f) }
        }
        if (result.exitCode != 0) {
            // On failure, yt-dlp's ERROR: lines form the exception message; when there are none,
            // the last three output lines are used.
            val errors = result.output.lines().filter { it.startsWith("ERROR:") }
            throw RuntimeException(errors.joinToString("\n").ifEmpty { result.output.trim().lines().takeLast(3).joinToString("\n") })
        }
        return result.output
    }

    /** Converts [file] with media3 when its video or audio codec needs it, and otherwise
     *  remuxes it to MP4. [canceled] is polled while the conversion runs. Returns the file
     *  to use and a note on what was changed. */
    @Throws(Cancelled::class, IOException::class, InterruptedException::class)
    fun makeEditorFriendly(file: File, canceled: () -> Boolean): Pair<File, String> {
        // Only the first video track and the first audio track are read; tracks without a mime are
        // skipped.
        val extractor = MediaExtractor()
        var video: String? = null
        var audio: String? = null
        try {
            extractor.setDataSource(file.absolutePath)
            for (i in 0 until extractor.trackCount) {
                val mime = extractor.getTrackFormat(i).getString("mime") ?: continue
                if (mime.startsWith("video/")) {
                    if (video == null) video = codecName(mime)
                } else if (mime.startsWith("audio/") && audio == null) {
                    audio = codecName(mime)
                }
            }
        } finally {
            // Released in finally, so a file the extractor can't open still frees it before the
            // exception propagates.
            extractor.release()
        }
        val convertVideo = video != null && video != ""
        val convertAudio = audio != null && audio != ""
        // A file is returned untouched only when neither track needs converting and it already has
        // an mp4 extension; otherwise it goes through Transformer with H.264 and AAC as targets.
        if (!convertVideo && !convertAudio && file.extension.lowercase() == "mp4") {
            return file to "already H.264/AAC"
        }
        // Leftover output from an earlier attempt is deleted first.
        val out = File(file.parentFile, file.nameWithoutExtension + ".converted.mp4")
        out.delete()
        // Transformer is created, started and cancelled on this thread's looper, and its listener
        // callbacks arrive there; the calling thread only waits and polls.
        val thread = HandlerThread("convert")
        thread.start()
        val handler = Handler(thread.looper)
        // Counted down once by either listener callback; error is set before the countdown, so it
        // is visible once await returns.
        val latch = CountDownLatch(1)
        var error: ExportException? = null
        var transformer: Transformer? = null
        handler.post {
            val t = Transformer.Builder(app)
                .setLooper(thread.looper)
                .setVideoMimeType(MimeTypes.VIDEO_H264)
                .setAudioMimeType(MimeTypes.AUDIO_AAC)
                .addListener(object : Transformer.Listener {
                    override fun onCompleted(composition: Composition, exportResult: ExportResult) {
                        latch.countDown()
                    }

                    override fun onError(composition: Composition, exportResult: ExportResult,
                                         exportException: ExportException) {
                        error = exportException
                        latch.countDown()
                    }
                })
                .build()
            transformer = t
            t.start(MediaItem.fromUri(Uri.fromFile(file)), out.absolutePath)
        }
        try {
            // Wakes every 200 ms to poll canceled, so a cancel takes effect within about that
            // time.
            while (!latch.await(200L, TimeUnit.MILLISECONDS)) {
                if (canceled()) {
                    // The cancel is posted because the transformer belongs to the handler thread;
                    // transformer can still be null if the start hasn't run yet.
                    handler.post { transformer?.cancel() }
                    out.delete()
                    throw Cancelled()
                }
            }
        } finally {
            // quitSafely lets work already posted, including a cancel, run before the looper
            // stops.
            thread.quitSafely()
        }
        error?.let {
            out.delete()
            val message = it.message
            // Throws an IllegalStateException with media3's error code name and message, after the
            // partial output is removed.
            error("couldn't convert the file: ${it.errorCodeName}" + if (message != null) " ($message)" else "")
        }
        // On success the original is deleted and the caller gets the converted file in its place.
        file.delete()
        // A VP9/Opus webm gives "video vp9, audio opus"; an H.264/AAC mkv gives "remuxed to MP4".
        val note = listOfNotNull(
            if (convertVideo) "video $video" else null,
            if (convertAudio) "audio $audio" else null,
        ).joinToString(", ").ifEmpty { "remuxed to MP4" }
        return out to note
    }

    /** Fetches [url]: into [target] when one is given (returning null), otherwise as text. */
    fun fetch(target: File?, url: String): String? {
        // Connecting waits at most 20 s, and each read at most 60 s.
        val connection = URL(url).openConnection() as HttpURLConnection
        connection.connectTimeout = 20_000
        connection.readTimeout = 60_000
        connection.setRequestProperty("User-Agent", "ReactGrab-Android/0.2.0.2")
        try {
            // Any status other than 200 throws, with the status code in the message.
            if (connection.responseCode != 200)
                error("the download site answered ${connection.responseCode}")
            // With no target, the whole body is read into memory as text, as for the checksum
            // list.
            if (target == null) return connection.inputStream.bufferedReader().readText()
            connection.inputStream.use { input -> target.outputStream().use { input.copyTo(it) } }
            return null
        } finally { connection.disconnect() }
    }

    /**
     * Runs ffmpeg with -version and reads its output to the end before waitFor, so a full pipe
     * can't stall the process; any exception counts as not working.
     */
    fun ffmpegWorks(): Boolean = try {
        val process = tool(listOf("-version"), File(app.cacheDir, "ffmpeg-check.txt"))
        process.inputStream.readBytes()
        process.waitFor() == 0
    } catch (e: Throwable) { false }

    /** Runs [binary] through the bundled interpreter with the environment it needs,
     *  passing each output line to [onLine]. With an [id], the process is registered
     *  in [running] so it can be stopped; a stopped job throws [Cancelled]. */
    fun run(binary: File, args: List<String>, id: String?, onLine: (String) -> Unit): Run {
        // The interpreter runs binary as a script, with args after it.
        val command = listOf(File(nativeDir, "libpython.so").path, binary.path) + args
        // Runs in cacheDir with stderr merged, so onLine and the returned output both see yt-dlp's
        // error lines.
        val builder = ProcessBuilder(command).directory(app.cacheDir).redirectErrorStream(true)
        builder.environment().apply {
            put("PYTHONHOME", pythonHome.path)
            put("LD_LIBRARY_PATH", nativeDir.path)
            put("REACTGRAB_LIBS", nativeDir.path)
            put("HOME", app.filesDir.path)
            put("TMPDIR", app.cacheDir.path)
            put("SSL_CERT_FILE", certs.path)
            put("LANG", "C.UTF-8")
            put("PYTHONIOENCODING", "utf-8")
            // Unbuffered output makes progress lines arrive as they are printed, not in blocks.
            put("PYTHONUNBUFFERED", "1")
        }
        val process = builder.start()
        if (id != null) running[id] = process
        try {
            val output = StringBuilder()
            // Reads lines until the process closes its output; only then does waitFor collect the
            // exit code.
            process.inputStream.bufferedReader().useLines { lines ->
                for (line in lines) {
                    output.append(line)
                    output.append('\n')
                    onLine(line)
                }
            }
            val exitCode = process.waitFor()
            // A registered job whose entry was removed or replaced while it ran is treated as
            // stopped, whatever its exit code.
            if (id != null && running[id] !== process) throw Cancelled()
            return Run(exitCode, output.toString())
        } finally {
            // Removes the entry only while it still maps to this process, so a newer job under the
            // same id keeps its registration.
            if (id != null) running.remove(id, process)
        }
    }

    fun sha256(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        FileInputStream(file).use { stream ->
            val buffer = ByteArray(65536)
            while (true) {
                val read = stream.read(buffer)
                if (read < 0) break
                digest.update(buffer, 0, read)
            }
        }
        // Lowercase hex with two digits per byte, compared as-is with the release checksum in
        // update().
        return digest.digest().joinToString("") { String.format("%02x", it) }
    }

    /** Starts the bundled ffmpeg with [args]; its stderr goes to [log]. */
    fun tool(args: List<String>, log: File): Process =
        ProcessBuilder(listOf(File(app.applicationInfo.nativeLibraryDir, "libffmpeg.so").absolutePath) + args)
            .redirectOutput(ProcessBuilder.Redirect.PIPE)
            .redirectError(log)
            .start()
}
