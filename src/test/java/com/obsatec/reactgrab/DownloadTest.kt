/*
 * End-to-end download tests under Robolectric. A local HttpServer serves real clips that ffmpeg
 * makes once per class; Grab.start queues links, Phone runs the service, and each test waits for
 * Grab.running to turn false. The tests then check the saved files, Grab.clips, credits.csv, the
 * archive, the log and the result notification. The server records when each file was requested
 * and when its response finished, so wait times and retry counts can be measured. ffmpeg and
 * ffprobe must be on the PATH.
 */
package com.obsatec.reactgrab

import android.app.NotificationManager
import android.net.Uri
import android.os.Environment
import com.obsatec.reactgrab.host.Phone
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.nio.file.Files
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The whole download path as the app joins it, against clips served from 127.0.0.1. */
@RunWith(RobolectricTestRunner::class)
class DownloadTest {
    /**
     * The lazy map is built on first use and shared by every test in the class. check fails the
     * run if ffmpeg exits non-zero.
     */
    companion object {
        /** 1.5 s clips made with ffmpeg: H.264/AAC in MP4 and VP9/Opus in WebM. */
        val clips: Map<String, File> by lazy {
            val dir = Files.createTempDirectory("clips").toFile().apply { deleteOnExit() }
            mapOf("mp4" to listOf("libx264", "aac"), "webm" to listOf("libvpx-vp9", "libopus")).mapValues { (ext, codecs) ->
                File(dir, "clip.$ext").also {
                    it.deleteOnExit()
                    // Two lavfi inputs, a test pattern and a sine tone, are encoded with the pair
                    // of codecs for each extension. inheritIO passes ffmpeg's error output to the
                    // test log.
                    val p = ProcessBuilder("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", "testsrc=size=160x120:rate=15:duration=1.5",
                        "-f", "lavfi", "-i", "sine=duration=1.5", "-c:v", codecs[0], "-c:a", codecs[1], "-pix_fmt", "yuv420p", it.path)
                        .inheritIO().start()
                    check(p.waitFor() == 0) { "ffmpeg couldn't make the $ext clip" }
                }
            }
        }
    }

    /** Request start times and response end times, by file name. */
    private val asked = ConcurrentHashMap<String, MutableList<Long>>()
    /**
     * The time the last full response ended, per name. A later fetch of the same name overwrites
     * it.
     */
    private val served = ConcurrentHashMap<String, Long>()
    /**
     * Slow responses block on this latch. stop() counts it down so that their handler threads can
     * finish.
     */
    private val release = CountDownLatch(1)

    /** "gone*" answers 404; "slow*" sends half the clip and waits for [release]. */
    private val threads = Executors.newCachedThreadPool()
    /**
     * Port 0 takes any free port, and url() reads the chosen one back from the server address.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        executor = threads
        createContext("/") { ex ->
            val name = ex.requestURI.path.substringAfterLast('/')
            asked.getOrPut(name) { CopyOnWriteArrayList() } += System.currentTimeMillis()
            // The extension picks the clip, so any base name serves the same file. An extension
            // with no clip answers 404, just as a "gone" name does.
            val clip = clips[name.substringAfterLast('.')]
            if (name.startsWith("gone") || clip == null) {
                ex.sendResponseHeaders(404, -1)
            } else try {
                val bytes = clip.readBytes()
                ex.responseHeaders.add("Content-Type", "video/${clip.extension}")
                // The declared length is always the full size, even for slow names, so the client
                // keeps waiting for the second half instead of seeing the end of the body.
                ex.sendResponseHeaders(200, bytes.size.toLong())
                val half = if (name.startsWith("slow")) bytes.size / 2 else bytes.size
                ex.responseBody.write(bytes, 0, half)
                ex.responseBody.flush()
                // The handler waits up to 60 s for the release. If the client has hung up by then,
                // the write throws and the catch swallows it.
                if (half < bytes.size) { release.await(60, TimeUnit.SECONDS); ex.responseBody.write(bytes, half, bytes.size - half) }
                // served is recorded only after the whole body has been written.
                served[name] = System.currentTimeMillis()
            } catch (e: Exception) { /* the downloader hung up */ }
            ex.close()
        }
        start()
    }

    private fun url(name: String) = "http://127.0.0.1:${server.address.port}/$name"

    @Before fun boot() {
        // Grab.log is a single shared object, so it is emptied here, and assertions on its text
        // see only this test's lines.
        Grab.log.value = ""
        Phone.boot()
    }

    /**
     * The release comes first so that blocked handlers can return; then the server stops and its
     * threads are interrupted.
     */
    @After fun stop() {
        release.countDown()
        server.stop(0)
        threads.shutdownNow()
    }

    /** Starts the links as the screen's Download does, runs the service and waits for the worker to end. */
    private fun grab(vararg names: String) {
        // The names are joined one per line, as the Links field holds them.
        Grab.start(Phone.app, names.joinToString("\n") { url(it) })
        Phone.services()
        // The worker must already be running after the service has run once. The wait is capped at
        // 120 s, and the log text is the failure message.
        assertTrue(Grab.running.value)
        assertTrue(Grab.log.value, Phone.until(120_000) { !Grab.running.value })
    }

    /**
     * The _data column of the MediaStore row holds the file path behind the content Uri.
     */
    private fun path(uri: Uri?): File = Phone.app.contentResolver.query(uri!!, arrayOf("_data"), null, null, null)!!
        .use { it.moveToFirst(); File(it.getString(0)) }

    /**
     * ffprobe prints one codec name per stream, one per line; these are joined with commas, for
     * example "h264,aac".
     */
    private fun codecs(file: File): String = ProcessBuilder("ffprobe", "-v", "error", "-show_entries", "stream=codec_name",
        "-of", "csv=p=0", file.path).start().inputStream.bufferedReader().readText().trim().replace("\n", ",")

    private fun done(): String {
        // The result is read from notification id 2: its text, followed by each action title in
        // brackets.
        val n = shadowOf(Phone.app.getSystemService(NotificationManager::class.java)).getNotification(2)
        return n.extras.getCharSequence("android.text").toString() + n.actions.orEmpty().joinToString("") { " [${it.title}]" }
    }

    @Test fun twoLinksAreSavedWithCreditsAfterTheSetWait() {
        // Destructuring takes the newest clip first, so a, the second link given, becomes the
        // first value.
        waitBetweenDownloadsSeconds = 2
        grab("b.webm", "a.mp4")
        val (a, b) = Grab.clips.value
        assertEquals(listOf("unknown - a.mp4", "unknown - b.mp4"), listOf(a.credit.filename, b.credit.filename))
        // The WebM comes out as H.264/AAC in MP4; both are in Movies/ReactGrab.
        assertEquals("h264,aac", codecs(path(b.uri)))
        assertEquals("h264,aac", codecs(path(a.uri)))
        assertEquals(File(Environment.getExternalStorageDirectory(), "Movies/ReactGrab/unknown - b.mp4"), path(b.uri))
        assertTrue(Grab.log.value, "  Converted for editors: video vp9, audio opus" in Grab.log.value)
        val rows = Library.file.readLines()
        // The header plus two rows make three lines. rows[2] is a, the later download, and
        // substringAfter drops its date cell.
        assertEquals(3, rows.size)
        assertEquals("${url("a.mp4")},other,unknown,a,unknown - a.mp4,${a.uri},generic a", rows[2].substringAfter(','))
        // The archive lists the ids in download order.
        assertEquals("generic b\ngeneric a\n", Library.archive.readText())
        assertEquals("Got the clip. [Play] [Share]", done())
        // The second link starts no sooner than the set wait after the first one was fetched.
        assertTrue(asked.getValue("a.mp4").first() - served.getValue("b.webm") >= 2000)
    }

    /**
     * The second grab is skipped because of the archive entry. gone.mp4 is requested exactly once,
     * so a 404 leads to no retry.
     */
    @Test fun theSameLinkAgainIsSkippedAndAMissingOneIsNotRetried() {
        grab("a.mp4")
        grab("a.mp4")
        assertEquals(1, Grab.clips.value.size)
        assertTrue(Grab.log.value, "[1 of 1] skipped  Already downloaded (it's in Downloaded clips)." in Grab.log.value)
        grab("gone.mp4")
        assertTrue(Grab.log.value, Grab.log.value.endsWith("[1 of 1] failed   This video has been removed or isn't available any more."))
        assertFalse(Grab.log.value, "Retrying" in Grab.log.value)
        assertEquals(1, asked.getValue("gone.mp4").size)
        assertEquals("That one didn't work.", done())
    }

    /** Starts a link that stalls halfway and cancels it once it is downloading, as the notification's Cancel does. */
    private fun cancelAStalledDownload() {
        Grab.start(Phone.app, url("slow.mp4"))
        Phone.services()
        // A percent sign in the status means bytes are arriving while the server holds back the
        // second half.
        assertTrue(Phone.until { "%" in Grab.status.value })
        // The service is run again after the cancel, just as it was after the start.
        Engine.cancel(Phone.app)
        Phone.services()
    }

    @Test fun cancelDuringADownloadLeavesNoClipAndStopsTheWorker() {
        cancelAStalledDownload()
        assertTrue(Phone.until { !Grab.running.value })
        assertEquals("Stopped.", done())
        assertEquals(emptyList<Clip>(), Grab.clips.value)
        // Neither a file in Movies/ReactGrab nor the work folder in the cache may remain.
        assertEquals(emptyList<String>(), File(Environment.getExternalStorageDirectory(), "Movies/ReactGrab").list().orEmpty().toList())
        assertFalse(File(Phone.app.cacheDir, "work").exists())
    }

    /**
     * A start that comes right after a cancel, while the first worker may still be ending, must
     * still be fetched.
     */
    @Test fun aLinkSharedWhileACancelledDownloadWindsDownIsStillFetched() {
        cancelAStalledDownload()
        grab("a.mp4")
        assertEquals(listOf("unknown - a.mp4"), Grab.clips.value.map { it.credit.filename })
        assertEquals("Got the clip. [Play] [Share]", done())
    }

    @Test fun theEngineSaysWhyWhenTheDownloaderCantRun() {
        val broken = Files.createTempDirectory("native").toFile()
        // Every native file except libpython.so is copied into a new folder and made executable,
        // and nativeLibraryDir is pointed there, so yt-dlp gives no version. The folder is deleted
        // once the start has been tried.
        Phone.nativeDir.listFiles()!!.filter { it.name != "libpython.so" }.forEach { it.copyTo(File(broken, it.name)).setExecutable(true) }
        Phone.app.applicationInfo.nativeLibraryDir = broken.path
        Engine.ensureStarted(Phone.app)
        broken.deleteRecursively()
        assertEquals("The downloader didn't start: yt-dlp gave no version.", (Engine.state.value as Engine.State.Failed).message)
    }
}
