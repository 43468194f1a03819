/*
 * Kind 0 puts its clip into the shared state; any other kind clears that state and then removes
 * the clip from Library.
 */
package com.obsatec.reactgrab

import androidx.compose.runtime.MutableState

internal class ClipStateAction(private val clip: Clip, private val state: MutableState<Clip?>, private val kind: Byte) : () -> Unit {
    override fun invoke() {
        when (kind.toInt()) {
            0 -> state.value = clip
            else -> {
                state.value = null
                Library.remove(clip)
            }
        }
    }
}
