/*
 * Implements a no-argument action with three modes that share one state holder. Kind 0 appends
 * pasted clipboard text to a String state. Kind 1 sets the state to true, logs, and starts a
 * thread that runs a kind 2 copy of this action. Kind 2 calls Engine.update, logs its message,
 * then toasts it and sets the state to false on the main thread. Kinds 1 and 2 therefore use the
 * state as a Boolean busy flag.
 */
package com.obsatec.reactgrab

import android.content.ClipboardManager
import android.content.Context
import android.os.Handler
import androidx.compose.runtime.MutableState
import kotlin.concurrent.thread

internal class ClipboardAction(private val context: Context, private val state: MutableState<Any?>, private val kind: Byte) : () -> Unit {
    /**
     * This constructor always yields kind 1, with the first two arguments swapped.
     */
    constructor(state: MutableState<Any?>, context: Context) : this(context, state, 1)

    override fun invoke() {
        when (kind.toInt()) {
            0 -> {
                val clip = context.getSystemService(ClipboardManager::class.java).primaryClip
                // Only the first clipboard item is used; an empty clipboard or one with no items
                // gives null.
                val pasted = clip?.takeIf { it.itemCount > 0 }?.getItemAt(0)?.coerceToText(context)?.toString()
                // State "a \n" and clipboard " b " give "a\nb"; a blank state gives "\nb", which
                // trims to "b".
                if (!pasted.isNullOrBlank()) state.value = "${(state.value as String).trimEnd()}\n${pasted.trim()}".trim()
                else toast(context, "There's nothing to paste.")
            }
            1 -> {
                state.value = true
                Grab.log("Updating the downloader…")
                // The update itself runs off the main thread.
                thread(block = ClipboardAction(context, state, 2))
            }
            else -> {
                val msg = Engine.update()
                Grab.log(msg)
                // This branch runs on the worker thread, so the toast and the state write are
                // posted to the main looper.
                Handler(context.mainLooper).post { toast(context, msg); state.value = false }
            }
        }
    }
}
