// Stand-in for the phone (host side, under Robolectric): puts the native files where the app
// looks for them, installs the media provider, launches the app, runs the services it starts,
// answers the system's delete dialog, keeps the main looper running in real time, and finds and
// taps what the stand-in Compose draws.
package com.obsatec.reactgrab.host

import android.app.Activity
import android.app.Service
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import com.obsatec.reactgrab.Engine
import com.obsatec.reactgrab.MainActivity
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.fakes.RoboIntentSender
import java.io.File
import java.nio.file.Files
import java.time.Duration
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

object Phone {
    val app: android.app.Application get() = RuntimeEnvironment.getApplication()

    /** Runs the main looper, its clock in step with real time, for [ms]. */
    fun idle(ms: Long = 0) {
        val end = System.currentTimeMillis() + ms
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            if (ms > 0) Thread.sleep(20)
        } while (System.currentTimeMillis() < end)
    }

    /** Idles until [done] holds, at most [ms]; returns whether it did. */
    fun until(ms: Long = 60_000, done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + ms
        while (!done()) {
            if (System.currentTimeMillis() > end) return false
            idle(50)
        }
        return true
    }

    /** The app's native files as the phone installs them: the interpreter (the machine's python3,
     *  where pip's yt-dlp lives), ffmpeg, and the Python home zip. */
    val nativeDir: File by lazy {
        val dir = Files.createTempDirectory("phone-native").toFile()
        Runtime.getRuntime().addShutdownHook(Thread { dir.deleteRecursively() })
        fun script(name: String, body: String) =
            File(dir, name).apply { writeText("#!/bin/sh\n$body\n"); setExecutable(true) }
        script("libpython.so", "unset PYTHONHOME; exec python3 \"$@\"")
        script("libffmpeg.so", "exec ffmpeg \"$@\"")
        ZipOutputStream(File(dir, "libpyhome.zip.so").outputStream()).use { it.putNextEntry(ZipEntry("lib/")) }
        dir
    }

    /** Puts the phone's parts in place for the app Robolectric made: the native files, the media
     *  provider; then starts the engine again, once the app's own try (made at launch, before the
     *  native files were there) is over. */
    fun boot() {
        Thread.getAllStackTraces().keys.filter { it.name == "engine-start" }.forEach { it.join() }
        app.applicationInfo.nativeLibraryDir = nativeDir.path
        Robolectric.setupContentProvider(MediaProvider::class.java, "media")
        Engine.ensureStarted(app)
    }

    private val services = HashMap<Class<*>, ServiceController<out Service>>()
    private var startId = 0

    /** Runs the services the app started (startService / startForegroundService) as Android does:
     *  one instance per service, each start an onStartCommand, a new instance once it stopped itself. */
    fun services() {
        services.values.removeAll { it.get().application !== app }
        services.values.removeAll { c -> shadowOf(c.get()).isStoppedBySelf.also { if (it) c.destroy() } }
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: break
            val type = Class.forName(intent.component!!.className).asSubclass(Service::class.java)
            val controller = services.getOrPut(type) { Robolectric.buildService(type, intent).create() }
            controller.withIntent(intent).startCommand(0, ++startId)
        }
    }

    /** Answers the system's delete dialog the app opened with MediaStore.createDeleteRequest, as the
     *  user would: on yes the phone deletes the items; then the app gets the result. */
    fun answerDeleteRequest(activity: Activity, yes: Boolean) {
        val request = shadowOf(activity).lastIntentSenderRequest ?: error("no system dialog is open")
        val dialog = shadowOf((request.intentSender as RoboIntentSender).pendingIntent).savedIntent
        check(dialog.action == MediaProvider.DELETE_REQUEST) { "not a delete request: $dialog" }
        val items = dialog.clipData!!
        if (yes) for (i in 0 until items.itemCount) app.contentResolver.delete(items.getItemAt(i).uri, null, null)
        shadowOf(activity).callOnActivityResult(request.requestCode, if (yes) Activity.RESULT_OK else Activity.RESULT_CANCELED, null)
        idle()
    }

    /** Launches the app's launcher activity as the phone does, once the engine has started. */
    fun launch(intent: Intent? = null): ActivityController<MainActivity> {
        boot()
        val controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        idle()
        return controller
    }

    fun views(root: View): List<View> =
        listOf(root) + ((root as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    fun root(activity: Activity): View = activity.window.decorView

    /** The shown view whose text (or a field's hint) is [text]. */
    fun find(activity: Activity, text: String): View? = views(root(activity)).lastOrNull {
        it.isShown && ((it as? TextView)?.text?.toString() == text || (it as? EditText)?.hint?.toString() == text)
    }

    fun texts(activity: Activity): List<String> =
        views(root(activity)).filter { it.isShown }.mapNotNull { (it as? TextView)?.text?.toString() }

    fun tap(activity: Activity, label: String) {
        val view = find(activity, label) ?: error("no \"$label\" on the screen: ${texts(activity)}")
        check(view.isEnabled) { "\"$label\" is disabled" }
        view.performClick()
        idle()
    }
}
