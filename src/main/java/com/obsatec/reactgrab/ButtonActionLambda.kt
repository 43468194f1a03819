package com.obsatec.reactgrab

import androidx.compose.runtime.GapComposer
import androidx.compose.runtime.Updater

/**
 * Recomposes the splash screen, edit button or play button, chosen by
 * [kind], with the given action.
 */
class ButtonActionLambda(
    @JvmField val action: Function0<Unit>,
    changed: Int,
    @JvmField val kind: Byte
) : Function2<GapComposer, Int, Unit> {
    /**
     * The incoming changed flags are ignored. Each child always receives flag 1, which forces it
     * to recompose instead of skipping.
     */
    override operator fun invoke(composer: GapComposer, changed: Int) {
        // Kind 0 gives the splash screen and 1 the edit button; any other value gives the play
        // button.
        when (kind.toInt()) {
            0 -> MainActivityKt.SplashScreen(action, composer, Updater.updateChangedFlags(1))
            1 -> MainActivityKt.EditButton(action, composer, Updater.updateChangedFlags(1))
            else -> MainActivityKt.PlayButton(action, composer, Updater.updateChangedFlags(1))
        }
    }
}
