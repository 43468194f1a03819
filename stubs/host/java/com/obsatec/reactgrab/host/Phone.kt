// Stand-in for the phone (host side, under Robolectric): puts the native files where the app
// looks for them, launches the app, keeps the main looper running in real time, and finds and
// taps what the stand-in Compose draws.
package com.obsatec.reactgrab.host

import android.app.Activity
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
import java.time.Duration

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

    /** Launches the app's launcher activity as the phone does, once the engine has started. */
    fun launch(intent: Intent? = null): ActivityController<MainActivity> {
        until { Engine.state.value !is Engine.State.Starting }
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
