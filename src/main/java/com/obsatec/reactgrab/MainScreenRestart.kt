/*
 * Re-invokes MainScreen with the same links state, copied-links state and saved-login count,
 * turning the untyped two-argument call into a typed one that ignores the incoming changed flags.
 */
package com.obsatec.reactgrab

import androidx.compose.runtime.GapComposer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.Updater

import kotlin.Unit
import kotlin.jvm.functions.Function2

internal class MainScreenRestart(val links: MutableState<String>, val copiedLinks: MutableState<List<String>>, val savedLogins: Int) : Function2<Any?, Any?, Any?> {
    override operator fun invoke(p1: Any?, p2: Any?): Any? {
        invoke(p1 as GapComposer, p2 as Int)
        return Unit
    }

    operator fun invoke(composer: GapComposer, changed: Int) {
        // The caller's changed value is dropped and a fixed flag of 0x1 is passed through
        // updateChangedFlags instead.
        MainActivityKt.MainScreen(links, copiedLinks, savedLogins, composer, Updater.updateChangedFlags(0x1))
    }
}
