/*
 * Fills a column with a prompt about missing permission entries, plus buttons to request them or
 * dismiss the prompt. It reads the missing list state to show up to three lines of muted text,
 * then emits a row layout node holding two weighted buttons. Download launches the activity-result
 * requester with every missing entry, and its flag argument is false while the engine state is
 * Failed. No thanks clears the shared missing list. Both click handlers are stored in the
 * composition and rebuilt only when their captured inputs change.
 */
package com.obsatec.reactgrab

import android.content.Context

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.`Arrangement$$ExternalSyntheticLambda0`
import androidx.compose.foundation.layout.ColumnScopeInstance
import androidx.compose.foundation.layout.RowKt
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.TextKt
import androidx.compose.runtime.Composer
import androidx.compose.runtime.GapComposer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.Updater
import androidx.compose.ui.AbsoluteAlignment
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.node.ComposeUiNode
import androidx.compose.ui.node.LayoutNode
import androidx.core.os.BundleKt

import com.obsatec.reactgrab.ui.ThemeKt

import kotlin.jvm.functions.Function0
import kotlin.jvm.functions.Function3

internal class MissingPermissionsPrompt(val missing: MutableState<List<String>>, val context: Context, val requester: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>, val engineState: State<Engine.State>) : Function3<Any?, Any?, Any?, Any?> {
    override operator fun invoke(p1: Any?, p2: Any?, p3: Any?): Any? {
        return invoke(p1 as ColumnScopeInstance, p2 as GapComposer, p3 as Int)
    }

    operator fun invoke(columnScope: ColumnScopeInstance, composer: GapComposer, changed: Int) {
        // Skips only when no parameter changed and bit 0 (force) is clear, e.g. changed = 0x10.
        if (composer.shouldExecute(changed and 0x1, (changed and 0x11) != 0x10)) {
            // A replace group wraps the variable number of Text calls so the slot table treats
            // them as one unit when the list length changes; end(false) below closes it.
            composer.startReplaceGroup(-421826470)
            // Show at most the first three missing entries
            missing.value.take(3).forEach { m ->
                TextKt.Text_Nvy7gAk(m, null, ThemeKt.MUTED, BundleKt.getSp(13), null, null, 0L, null, 0L, 2, false, 1, 0, null, composer, 0x6000, 0x6180, 0x3AFEA)
            }
            composer.end(false)
            // Row children are spaced 10 apart and aligned to the top.
            val rowMeasurePolicy = RowKt.rowMeasurePolicy(Arrangement.SpacedAligned(10.0f, `Arrangement$$ExternalSyntheticLambda0`(0.toByte())), Alignment.Top, composer, 0x6)
            val compositeKeyHashCode = composer.compositeKeyHashCode.hashCode()
            val scope = composer.currentCompositionLocalScope()
            val modifier = AbsoluteAlignment.materializeModifier(composer, Modifier)
            // Opens the row's layout node: a new LayoutNode is created on first insertion,
            // otherwise the existing one is reused, and then its policy, locals, key hash and
            // modifier are written.
            composer.startReusableNode()
            val factory = LayoutNode.Constructor
            if (composer.inserting) {
                composer.createNode(factory)
            } else {
                composer.useNode()
            }
            Updater.set_impl(composer, rowMeasurePolicy, ComposeUiNode.SetMeasurePolicy)
            Updater.set_impl(composer, scope, ComposeUiNode.SetResolvedCompositionLocals)
            Updater.set_impl(composer, compositeKeyHashCode, ComposeUiNode.SetCompositeKeyHash)
            Updater.reconcile_impl(composer)
            Updater.set_impl(composer, modifier, ComposeUiNode.SetModifier)
            // The non-short-circuit or runs every check, so each records its slot in the same
            // order on every recomposition.
            val inputsChanged = composer.changedInstance(context) or composer.changedInstance(requester) or composer.changed(missing)
            var onDownload = composer.rememberedValue()
            // Composer.Empty means no handler has been stored at this slot yet.
            if (inputsChanged || onDownload === Composer.Empty) {
                onDownload = object : Function0<Unit> {
                    override operator fun invoke() {
                        // missing.value is read at click time, so the current list is sent, not
                        // the one seen during composition.
                        requester.launch(missing.value.toTypedArray())
                    }
                }
                composer.updateRememberedValue(onDownload)
            }
            MainActivityKt.RgButton_uDo3WH8("Download", onDownload as Function0<Unit>, RowScope.`weight$default`(), ThemeKt.BLUE, engineState.value !is Engine.State.Failed, composer, 0x6, 0x0)
            val missingChanged = composer.changed(missing)
            var onNoThanks = composer.rememberedValue()
            // Same caching as Download, keyed only on the missing state.
            if (missingChanged || onNoThanks === Composer.Empty) {
                onNoThanks = object : Function0<Unit> {
                    override operator fun invoke() {
                        // With an empty list the text loop above emits nothing.
                        missing.value = emptyList()
                    }
                }
                composer.updateRememberedValue(onNoThanks)
            }
            MainActivityKt.RgButton_uDo3WH8("No thanks", onNoThanks as Function0<Unit>, RowScope.`weight$default`(), 0L, false, composer, 0x6, 0x18)
            // Closes the row node opened by startReusableNode.
            composer.end(true)
        } else {
            // Nothing changed and no force bit was set, so the texts and row emitted earlier are
            // kept.
            composer.skipToGroupEnd()
        }
    }
}
