/*
 * Top-level actions called from the screen. Each of the three setters writes its Settings state
 * first, so the screen updates at once, and then stores the value in prefs with apply(), which
 * returns without waiting for the disk write. The other functions each build one action object
 * from their arguments and invoke it immediately.
 */
package com.obsatec.reactgrab

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

/** The wait between downloads, in seconds; saved as "delay". */
var waitBetweenDownloadsSeconds: Int
    get() = Settings.delaySeconds.value
    set(v) {
        // The state is set before the write to prefs, so a reader of delaySeconds sees the new
        // value even while the prefs write is still pending.
        Settings.delaySeconds.value = v
        Settings.prefs.edit().putInt("delay", v).apply()
    }

fun setQuality(q: Int) = MaxHeightAction(q).invoke()

fun setWifiOnly(b: Boolean) {
    Settings.wifiOnly.value = b
    Settings.prefs.edit().putBoolean("wifi_only", b).apply()
}

fun setUseSignIns(b: Boolean) {
    Settings.useLogins.value = b
    Settings.prefs.edit().putBoolean("use_logins", b).apply()
}

/**
 * MutableState is invariant in its type, so the Boolean state has to be cast to MutableState<Any?>
 * to fit the action's parameter; the cast is not checked at runtime.
 */
@Suppress("UNCHECKED_CAST")
fun updateDownloader(context: Context, state: MutableState<Boolean>) =
    ClipboardAction(state as MutableState<Any?>, context).invoke()

fun Context.failingHelp() = ContextActions(this, 3).invoke()

/**
 * The text goes into a new mutableStateOf, so the action gets its own state rather than one the
 * caller holds.
 */
fun download(text: String, context: Context, launcher: ManagedActivityResultLauncher<String, Boolean>) =
    StartDownloadsAction(mutableStateOf(text), context, launcher).invoke()

@Suppress("UNCHECKED_CAST")
fun pasteFromClipboard(context: Context, state: MutableState<String>) =
    ClipboardAction(context, state as MutableState<Any?>, 0).invoke()
