/*
 * Supplies the composable content for several dialog slots as one Function2 that takes a composer
 * and an int of change flags, and picks its body by classId. Four of the five bodies draw a
 * TextButton labelled okButtonLabel whose click handler is a CloseDialogAction built from the
 * shared state and a selector byte. classId 1 instead lays out the dialog with semantics from a
 * DialogSemantics and uses the composable held in state.value as its content. Each body remembers
 * its handler or semantics object in the composer, so the object is built once per slot and reused
 * on recomposition.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package com.obsatec.reactgrab

import androidx.compose.material3.ButtonKt
import androidx.compose.runtime.Composer
import androidx.compose.runtime.GapComposer
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.window.AndroidDialog_androidKt

import kotlin.jvm.functions.Function0
import kotlin.jvm.functions.Function2

/**
 * state is shared by every branch: the button handlers receive it, and branch 1 reads its value as
 * the dialog content, so that value must be a Function2 or the cast fails.
 */
class DialogParts(
    @JvmField val state: MutableState<*>,
    @JvmField val classId: Byte
) : Function2<Any?, Any?, Any?> {

    /**
     * p0 must be a GapComposer and p1 a boxed Int, or the casts throw; classId 0 to 3 have their
     * own bodies and any other value takes the last branch.
     */
    override fun invoke(p0: Any?, p1: Any?): Any? {
        val empty = Composer.Empty
        when (classId.toInt()) {
            0 -> {
                val composer = p0 as GapComposer
                val changed = p1 as Int
                // The body runs only when shouldExecute allows it, given bit 0 of changed and
                // whether the low two bits differ from 2; for example changed = 2 passes 0 and
                // false, while changed = 3 passes 1 and true.
                if (composer.shouldExecute(changed and 1, (changed and 3) != 2)) {
                    var onClick = composer.rememberedValue()
                    // Composer.Empty marks a slot with nothing stored yet, so the handler is
                    // created and stored on the first pass and later passes reuse that same
                    // instance.
                    if (onClick === empty) {
                        // The button branches differ only in the selector byte given to the
                        // handler.
                        onClick = CloseDialogAction(state, 16.toByte())
                        composer.updateRememberedValue(onClick)
                    }
                    // The remembered value is cast to Function0, so this slot must hold the
                    // handler stored above.
                    ButtonKt.TextButton(
                        onClick as Function0<*>, null, false, null, null, null,
                        okButtonLabel, composer, 805306374
                    )
                } else {
                    // When execution is not needed, skipToGroupEnd keeps the previously emitted
                    // button instead of rebuilding it.
                    composer.skipToGroupEnd()
                }
            }
            1 -> {
                val composer = p0 as GapComposer
                val changed = p1 as Int
                if (composer.shouldExecute(1 and changed, (changed and 3) != 2)) {
                    var properties = composer.rememberedValue()
                    if (properties === empty) {
                        // DialogSemantics gets only the selector byte 18, and it is remembered
                        // like the click handlers, so the semantics lambda keeps one instance
                        // across recompositions.
                        properties = DialogSemantics(18.toByte())
                        composer.updateRememberedValue(properties)
                    }
                    val function = properties as SemanticsPropertyReceiver.() -> Unit
                    // state.value is read each time this body runs, so a new content composable
                    // placed in state is used on the next composition.
                    AndroidDialog_androidKt.DialogLayout(
                        Modifier.semantics(false, function),
                        state.value as Function2<Any?, Any?, Any?>,
                        composer,
                        0
                    )
                } else {
                    composer.skipToGroupEnd()
                }
            }
            2 -> {
                val composer = p0 as GapComposer
                val changed = p1 as Int
                if (composer.shouldExecute(changed and 1, (changed and 3) != 2)) {
                    var onClick = composer.rememberedValue()
                    if (onClick === empty) {
                        onClick = CloseDialogAction(state, 10.toByte())
                        composer.updateRememberedValue(onClick)
                    }
                    ButtonKt.TextButton(
                        onClick as Function0<*>, null, false, null, null, null,
                        okButtonLabel, composer, 805306374
                    )
                } else {
                    composer.skipToGroupEnd()
                }
            }
            3 -> {
                val composer = p0 as GapComposer
                val changed = p1 as Int
                if (composer.shouldExecute(changed and 1, (changed and 3) != 2)) {
                    var onClick = composer.rememberedValue()
                    if (onClick === empty) {
                        onClick = CloseDialogAction(state, 7.toByte())
                        composer.updateRememberedValue(onClick)
                    }
                    ButtonKt.TextButton(
                        onClick as Function0<*>, null, false, null, null, null,
                        okButtonLabel, composer, 805306374
                    )
                } else {
                    composer.skipToGroupEnd()
                }
            }
            else -> {
                val composer = p0 as GapComposer
                val changed = p1 as Int
                if (composer.shouldExecute(changed and 1, (changed and 3) != 2)) {
                    var onClick = composer.rememberedValue()
                    if (onClick === empty) {
                        onClick = CloseDialogAction(state, 9.toByte())
                        composer.updateRememberedValue(onClick)
                    }
                    ButtonKt.TextButton(
                        onClick as Function0<*>, null, false, null, null, null,
                        okButtonLabel, composer, 805306374
                    )
                } else {
                    composer.skipToGroupEnd()
                }
            }
        }
        // Function2 must return a value, and each branch ends here with Unit.
        return Unit
    }
}
