package com.obsatec.reactgrab

import android.content.Context
import android.os.Environment
import com.chaquo.python.Python
import com.chaquo.python.android.AndroidPlatform
import kotlinx.coroutines.CompletableDeferred
import java.io.File

/**
 * The bundled Python engine that does the grabbing, running inside the app.
 * This owns its lifecycle: it boots Python once, hands the engine the storage
 * and cookie paths it needs, and lets waiting work proceed once it is up.
 */
class Engine(private val ctx: Context) {

    sealed interface State {
        data object Starting : State
        data class Ready(val version: String) : State
        data class Off(val error: String) : State
    }

    private val module = "codesign.server"

    /**
     * Python.start may run only once per process, so every use goes through this check and
     * whichever call comes first boots it.
     */
    private val python: Python
        get() {
            if (!Python.isStarted()) {
                Python.start(AndroidPlatform(ctx))
            }
            return Python.getInstance()
        }

    /** Bring the engine up: cert, videos folder, cookies, then ask for its version. */
    fun start(): State {
        return try {
            val py = python

            // Copy the bundled certificate out of the APK.
            val cert = File(ctx.filesDir, "codesign.crt")
            // The copy is rewritten on every start, so it always matches the certificate bundled
            // with the app.
            ctx.assets.open("codesign.crt").use { cert.writeBytes(it.readBytes()) }

            // MP4s land in the public Movies folder.
            val out = File(Environment.getExternalStorageDirectory(), "Movies/codesign")
            out.mkdirs()

            val reply = py.getModule(module).callAttr(
                "start",
                ctx.filesDir.absolutePath,
                cert.absolutePath,
                out.absolutePath,
                Logins.cookieFile(ctx).absolutePath,
            ).toString()

            // The engine reports failure as a reply starting with "ERROR". In that case ready
            // stays incomplete, so grab() callers keep waiting.
            if (reply.startsWith("ERROR")) {
                Sisy.log(reply)
                State.Off(reply.removePrefix("ERROR "))
            } else {
                // A second complete() on an already completed deferred does nothing, so calling
                // start() again after success is harmless.
                ready.complete(Unit)   // anything that was waiting can proceed.
                Sisy.log("Sisy online ($reply)")
                State.Ready(reply)
            }
        } catch (t: Throwable) {
            // A Throwable may carry no message, so the class name is used instead.
            val msg = t.message ?: t::class.java.simpleName
            Sisy.log("Sisy offline: $msg")
            State.Off(msg)
        }
    }

    // Anything that needs the engine waits here until start() succeeds.
    val ready = CompletableDeferred<Unit>()

    /** Fetch whatever the shared link unwrapped to. */
    suspend fun grab(url: String): String {
        // This suspends until a start() succeeds. If none ever does, it never returns.
        ready.await()
        return python.getModule(module).callAttr("grab", url).toString()
    }

    /** Wipe the MP4 folder on disk. */
    fun clear() {
        // This does not wait for ready, and any failure is ignored.
        runCatching { python.getModule(module).callAttr("clear") }
    }
}
