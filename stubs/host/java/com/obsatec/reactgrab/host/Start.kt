// Stand-in for the phone a person holds (host side, under Robolectric): the start the README
// runs. It launches the app as the launcher does, reads typed commands on standard input and
// prints the screen after each; it runs the services and activities the app starts, answers
// the system's dialogs and results as a user would, and keeps the main looper running in real
// time in between. Not a test: `mvn -q -B test-compile exec:exec@start` runs main().
package com.obsatec.reactgrab.host

import android.app.Activity
import android.app.NotificationManager
import android.content.ClipData
import android.content.ClipboardManager
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Canvas
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.widget.Button
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.SeekBar
import android.widget.TextView
import androidx.activity.ComponentActivity
import com.obsatec.reactgrab.Logins
import com.obsatec.reactgrab.MainActivity
import com.obsatec.reactgrab.ReactGrabApp
import com.obsatec.reactgrab.ShareActivity
import com.obsatec.reactgrab.ui.ThemeKt
import androidx.compose.ui.graphics.Color
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import java.util.IdentityHashMap
import java.util.concurrent.LinkedBlockingQueue
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class Start {
    private val app get() = Phone.app
    private val stack = ArrayList<ActivityController<out Activity>>()
    private val answered = IdentityHashMap<Any, Boolean>()
    private val paused = IdentityHashMap<Any, Boolean>()
    private var toasts = 0
    private val top: Activity? get() = stack.lastOrNull()?.get()

    @Test
    fun run() {
        val input = LinkedBlockingQueue<String>()
        thread(isDaemon = true, name = "stdin") {
            System.`in`.bufferedReader().forEachLine { input.put(it) }
            input.put("quit")
        }
        installEditor()
        stack += Phone.launch()
        settle()
        println("ReactGrab is running. Commands: screen, tap, longtap, type, slide, share, clipboard, " +
            "notifications, notification, cookie, wait, back, restart, quit.")
        show()
        while (true) {
            // While no command comes, the main looper runs in step with real time.
            val line = input.poll()?.trim()
            if (line == null) { Phone.idle(100); settle(); continue }
            if (line.isEmpty() || line.startsWith("#")) continue
            println("> $line")
            if (line == "quit") break
            try {
                command(line.substringBefore(' '), line.substringAfter(' ', "").trim())
            } catch (t: Throwable) {
                println("error: $t")
            }
            settle()
            show()
        }
    }

    private fun command(name: String, rest: String) {
        val a = top
        when (name) {
            "screen" -> {}
            "tap" -> tap(a ?: return noScreen(), rest)
            "longtap" -> {
                val v = find(a ?: return noScreen(), rest) { up(it) { v -> v.isLongClickable } != null } ?: return println("no \"$rest\" on the screen")
                (up(v) { it.isLongClickable } ?: return println("\"$rest\" has no long press")).performLongClick()
            }
            "type" -> {
                val words = rest.split(' ')
                val fields = Phone.views(scope(a ?: return noScreen())).filter { it.isShown && it is EditText }.map { it as EditText }
                for (i in words.size downTo 1) {
                    val hint = words.take(i).joinToString(" ")
                    val field = fields.firstOrNull { it.hint?.toString().equals(hint, true) } ?: continue
                    return field.setText(words.drop(i).joinToString(" "))
                }
                println("no field named like \"$rest\"; fields: ${fields.map { it.hint }}")
            }
            "slide" -> (Phone.views(scope(a ?: return noScreen())).firstOrNull { it.isShown && it is SeekBar } as SeekBar?)
                ?.let { it.progress = rest.toInt() } ?: println("no slider on the screen")
            "share" -> open(Intent(Intent.ACTION_SEND).setClass(app, ShareActivity::class.java)
                .setType("text/plain").putExtra(Intent.EXTRA_TEXT, rest))
            "clipboard" -> {
                app.getSystemService(ClipboardManager::class.java).setPrimaryClip(ClipData.newPlainText("copied", rest))
                // comeForward only pauses and resumes the top activity, whereas on the phone,
                // leaving for another app also stops the activity and restarts it on return.
                comeForward()
            }
            "notifications" -> notes().forEachIndexed { i, n ->
                val e = n.extras
                val progress = if (e.getInt("android.progressMax") > 0) " (${e.getInt("android.progress")}/${e.getInt("android.progressMax")})" else ""
                println("${i + 1}. ${e.getCharSequence("android.title")} - ${e.getCharSequence("android.text")}$progress" +
                    (n.actions ?: emptyArray()).joinToString("") { "  [${it.title}]" })
            }.also { if (notes().isEmpty()) println("(no notifications)") }
            "notification" -> {
                val n = notes().getOrNull((rest.substringBefore(' ').toIntOrNull() ?: 0) - 1) ?: return println("no notification \"$rest\"")
                val label = rest.substringAfter(' ', "")
                val intent = if (label.isEmpty()) n.contentIntent else n.actions?.firstOrNull { it.title.toString().equals(label, true) }?.actionIntent
                (intent ?: return println("no \"$label\" on that notification")).send()
            }
            "cookie" -> {
                val site = Logins.sites.firstOrNull { it.name.equals(rest.substringBefore(' '), true) }
                    ?: return println("no site \"${rest.substringBefore(' ')}\"; sites: ${Logins.sites.map { it.name }}")
                CookieManager.getInstance().setCookie("https://www.${site.domain}/", rest.substringAfter(' '))
                CookieManager.getInstance().flush()
                comeForward()
            }
            "wait" -> Phone.until((rest.toDouble() * 1000).toLong()) { settle(); false }
            "back" -> (a as? ComponentActivity)?.onBackPressedDispatcher?.onBackPressed() ?: a?.onBackPressed() ?: noScreen()
            "restart" -> {
                // Android would start a new process with a new Application; here the same
                // Application object gets onCreate again, so its fields and static state carry
                // over.
                stack.reversed().forEach { close(it) }
                shadowOf(app).clearStartedServices()
                shadowOf(app).clearNextStartedActivities()
                (app as ReactGrabApp).onCreate()
                stack += Phone.launch()
            }
            else -> println("unknown command \"$name\"")
        }
    }

    /** A video editor, as a phone a person holds has: it opens ACTION_EDIT for video/mp4. */
    private fun installEditor() {
        val editor = ComponentName("com.example.editor", "com.example.editor.Edit")
        val pm = shadowOf(app.packageManager)
        pm.addActivityIfNotPresent(editor)
        pm.addIntentFilterForActivity(editor, IntentFilter(Intent.ACTION_EDIT).apply {
            addCategory(Intent.CATEGORY_DEFAULT)
            addDataScheme("content")
            addDataType("video/mp4")
        })
    }

    private fun noScreen() = println("(no screen: the app is closed; 'restart' opens it)")

    /** The activity comes back to the front (after the user was in another app). */
    private fun comeForward() { stack.lastOrNull()?.pause()?.resume() }

    private fun tap(a: Activity, label: String) {
        val v = find(a, label) { it.hasOnClickListeners() || it is EditText } ?: return println("no \"$label\" on the screen")
        // A switch's row: its texts and a Switch side by side; tapping a text toggles it.
        val row = generateSequence(v.parent as? ViewGroup) { it.parent as? ViewGroup }.take(3)
            .map { g -> Phone.views(g).filterIsInstance<CompoundButton>() }.firstOrNull { it.isNotEmpty() }
        val target = v as? CompoundButton
            ?: row?.singleOrNull()?.takeIf { !v.hasOnClickListeners() }
            ?: up(v) { it.hasOnClickListeners() }
            ?: return println("\"$label\" can't be tapped")
        if (!target.isEnabled) return println("\"$label\" is disabled")
        target.performClick()
    }

    private fun up(v: View, ok: (View) -> Boolean): View? {
        var at: View? = v
        while (at != null && !ok(at)) at = at.parent as? View
        return at
    }

    private fun isDialog(v: View) = v is FrameLayout && v.isClickable && (v.background as? ColorDrawable)?.color == 0x99000000.toInt()

    /** An open dialog covers the screen: only it can be touched. */
    private fun scope(a: Activity): View = Phone.views(Phone.root(a)).lastOrNull { it.isShown && isDialog(it) } ?: Phone.root(a)

    /** The sign a button with no word carries: ▶ for the triangle its canvas draws, ✎ for the ic_edit picture. */
    private fun sign(v: View): String? = when {
        v is ImageView -> "✎".takeIf { v.tag == "ic_edit" }
        v is ViewGroup || v is TextView || v is ProgressBar -> null
        else -> "▶".takeIf { runCatching { v.javaClass.getDeclaredMethod("onDraw", Canvas::class.java) }.isSuccess }
    }

    private fun label(v: View): String? = sign(v) ?: when (v) {
        is EditText -> v.hint?.toString()
        is TextView -> v.text?.toString()
        else -> v.contentDescription?.toString()
    }

    /** The view labelled [label] (exactly, else ignoring case, else containing it); "label #n" is the n-th one; else the first that [prefer]s. */
    private fun find(a: Activity, label: String, prefer: (View) -> Boolean): View? {
        val n = Regex(" #(\\d+)$").find(label)?.groupValues?.get(1)?.toInt() ?: 1
        val text = label.substringBeforeLast(" #$n")
        val shown = Phone.views(scope(a)).filter { it.isShown }
        for (match in listOf<(String) -> Boolean>({ it == text }, { it.equals(text, true) }, { it.contains(text, true) })) {
            val hits = shown.filter { v -> label(v)?.let(match) == true }
            if (hits.isEmpty()) continue
            return if (n == 1) hits.firstOrNull(prefer) ?: hits.first() else hits.getOrNull(n - 1)
        }
        return null
    }

    private fun describe(v: View): String? = sign(v)?.takeIf { up(v) { it.hasOnClickListeners() } != null }?.let { "[$it]" } ?: when (v) {
        is CompoundButton -> (v.text?.toString()?.takeIf { it.isNotEmpty() }?.plus(" ") ?: "") + if (v.isChecked) "(on)" else "(off)"
        is EditText -> "<${v.hint ?: ""}: ${v.text}>"
        is Button -> "[${v.text}]" + (if (v.backgroundTintList?.getColorForState(v.drawableState, 0) == blue) " (blue)" else "") +
            if (v.isEnabled) "" else " (disabled)"
        is TextView -> v.text?.toString()?.takeIf { it.isNotBlank() }
        is SeekBar -> "<slider: ${v.progress} of 0..${v.max}>"
        is ProgressBar -> if (v.isIndeterminate) "(working...)" else "(progress ${v.progress * 100 / v.max.coerceAtLeast(1)}%)"
        is ImageView -> v.contentDescription?.takeIf { v.hasOnClickListeners() }?.let { "[$it]" }
        else -> null
    }

    private fun lines(v: View, out: MutableList<String>) {
        if (!v.isShown) return
        if (isDialog(v)) out += "--- dialog ---"
        val g = v as? ViewGroup
        if (g == null) return describe(v)?.let { out += it } ?: Unit
        val kids = (0 until g.childCount).map { g.getChildAt(it) }.filter { it.isShown }
        // A row of plain items (a label and its switch, buttons side by side) prints as one line.
        if (g is LinearLayout && g.orientation == LinearLayout.HORIZONTAL && kids.none { it is ViewGroup }) {
            kids.mapNotNull { describe(it) }.takeIf { it.isNotEmpty() }?.let { out += it.joinToString("  ") }
        } else kids.forEach { lines(it, out) }
    }

    private fun show() {
        val a = top
        val out = ArrayList<String>()
        if (a == null) out += "(no screen: the app is closed)" else lines(Phone.root(a), out)
        if (ShadowToast.shownToastCount() != toasts) {
            toasts = ShadowToast.shownToastCount()
            out += "toast: ${ShadowToast.getTextOfLatestToast()}"
        }
        println(out.joinToString("\n", postfix = "\n"))
        System.out.flush()
    }

    private fun notes() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    /** Starts an activity as Android would: singleTop reuse, else on top of the others. */
    private fun open(intent: Intent) {
        // Intents for other apps are only printed and nothing is launched, where Android would
        // start the matching app or fail to find one.
        val name = intent.component?.takeIf { it.packageName == app.packageName }?.className
            ?: return println("(opens outside the app: ${intent.action} ${intent.data ?: ""} ${intent.type ?: ""})")
        // Any activity of the same class in the stack is reused and those above it are closed,
        // whatever the intent's flags or the launch mode; by default Android puts a new instance
        // of a standard activity on top.
        val i = stack.indexOfFirst { it.get().javaClass.name == name }
        if (i >= 0) {
            stack.drop(i + 1).reversed().forEach { close(it) }
            if (paused.remove(stack[i]) == null) stack[i].pause()
            stack[i].newIntent(intent).resume()
        } else {
            // The covered activity is only paused, whereas Android also stops an activity that a
            // full-screen one hides.
            stack.lastOrNull()?.let { paused[it] = true; it.pause() }
            @Suppress("UNCHECKED_CAST")
            stack += if (name == MainActivity::class.java.name) Phone.launch(intent)
            else Robolectric.buildActivity(Class.forName(name) as Class<Activity>, intent).setup()
        }
    }

    private fun close(c: ActivityController<out Activity>) {
        stack.remove(c)
        runCatching { if (paused.remove(c) == null) c.pause(); c.stop().destroy() }
    }

    /** What Android does between the app's steps: start, stop, answer and close what it asked for. */
    private fun settle() {
        val sa = shadowOf(app)
        Phone.services()
        // The system's own dialogs (permission, delete) are answered below.
        generateSequence { sa.nextStartedActivity }.filter { it.action != MediaProvider.DELETE_REQUEST && it.action != PERMISSIONS }.forEach { open(it) }
        for (c in stack.toList()) {
            val a = c.get()
            val s = shadowOf(a)
            // Every permission request is granted at once, where the phone shows a dialog the user
            // may deny.
            s.lastRequestedPermission?.takeIf { answered.put(it, true) == null }?.let { p ->
                sa.grantPermissions(*p.requestedPermissions)
                println("(system: allowed ${p.requestedPermissions.joinToString { it.substringAfterLast('.') }})")
                a.onRequestPermissionsResult(p.requestCode, p.requestedPermissions, IntArray(p.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })
            }
            // Every delete request is answered Allow, where the user could refuse it on the phone.
            s.lastIntentSenderRequest?.takeIf { answered.put(it, true) == null }?.let {
                println("(system: asked to delete, answered Allow)")
                Phone.answerDeleteRequest(a, true)
            }
        }
        // A finished activity leaves; the one below it comes back.
        val before = stack.lastOrNull()
        stack.filter { it.get().isFinishing }.forEach { close(it) }
        stack.lastOrNull()?.takeIf { it !== before && paused.remove(it) != null }?.resume()
        Phone.idle()
    }

    companion object {
        private const val PERMISSIONS = "android.content.pm.action.REQUEST_PERMISSIONS"
        private val blue = Color.toArgb(ThemeKt.BLUE, 0)

        @JvmStatic
        fun main(args: Array<String>) {
            val result = JUnitCore.runClasses(Start::class.java)
            result.failures.forEach { System.err.println(it.trace) }
            System.exit(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
