/*
 * Shows four buttons in a flow row: update the downloader, help for failing downloads, terms and
 * licences. The update button's label and enabled state come from the updating, running and
 * engineState fields. Its click passes context and updating to updateDownloader. Terms and
 * Licences only set their flags to true, leaving the display to whatever reads those flags.
 */
package com.obsatec.reactgrab

import android.content.Context
import androidx.compose.foundation.layout.FlowRowScopeInstance
import androidx.compose.runtime.Composer
import androidx.compose.runtime.GapComposer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

/**
 * A row of buttons: update the downloader, help for failing
 * downloads, and the terms and licences.
 */
class FooterButtonsLambda(
    @JvmField val context: Context,
    @JvmField val updating: MutableState<Boolean>,
    running: MutableState<Boolean>,
    engineState: MutableState<Engine.State>,
    @JvmField val termsState: MutableState<Boolean>,
    @JvmField val licencesState: MutableState<Boolean>
) : Function3<FlowRowScopeInstance, GapComposer, Int, Unit> {
    /**
     * Read-only; while this is true, the update button is disabled.
     */
    @JvmField
    val running: State<Boolean> = running

    /**
     * Update is enabled only while this holds Engine.State.Ready.
     */
    @JvmField
    val engineState: State<Engine.State> = engineState

    override operator fun invoke(flowRowScope: FlowRowScopeInstance, composer: GapComposer, changed: Int) {
        if (composer.shouldExecute(changed and 1, (changed and 0x11) != 16)) {
            // The label reads "Updating…" while updating is true, and the same flag also disables
            // the button.
            val label = if (updating.value) "Updating…" else "Update Downloader"
            val changedContext = composer.changedInstance(context)
            var onUpdate = composer.rememberedValue()
            val empty = Composer.Empty
            // Rebuilt whenever context is a different instance, so the callback uses the current
            // context.
            if (changedContext || onUpdate === empty) {
                onUpdate = { updateDownloader(context, updating) }
                composer.updateRememberedValue(onUpdate)
            }
            // Updating is only offered while idle and once the engine is ready.
            MainActivityKt.RgButton_uDo3WH8(
                label, onUpdate as () -> Unit, null, 0L,
                !updating.value && !running.value && engineState.value is Engine.State.Ready,
                composer, 0, 12
            )
            val changedHelpContext = composer.changedInstance(context)
            var onHelp = composer.rememberedValue()
            if (changedHelpContext || onHelp === empty) {
                onHelp = { context.failingHelp() }
                composer.updateRememberedValue(onHelp)
            }
            MainActivityKt.RgButton_uDo3WH8("Downloads failing?", onHelp as () -> Unit, null, 0L, false, composer, 6, 28)
            // Remembered without a key, so the callback created on the first composition is kept
            // on later passes; the same holds for Licences below.
            var onTerms = composer.rememberedValue()
            if (onTerms === empty) {
                onTerms = { termsState.value = true }
                composer.updateRememberedValue(onTerms)
            }
            MainActivityKt.RgButton_uDo3WH8("Terms", onTerms as () -> Unit, null, 0L, false, composer, 54, 28)
            var onLicences = composer.rememberedValue()
            if (onLicences === empty) {
                onLicences = { licencesState.value = true }
                composer.updateRememberedValue(onLicences)
            }
            MainActivityKt.RgButton_uDo3WH8("Licences", onLicences as () -> Unit, null, 0L, false, composer, 54, 28)
        } else {
            // Inputs were unchanged, so the earlier buttons are kept.
            composer.skipToGroupEnd()
        }
    }
}
