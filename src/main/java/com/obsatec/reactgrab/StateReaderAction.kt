/*
 * Reads a shared state's value in the form its kind asks for: kind 0 gives it as a Float, kinds 1
 * and 2 give it as an Offset, and every other kind reports whether the number is above zero. A
 * value of another type makes the cast throw.
 */
package com.obsatec.reactgrab

import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset

internal class StateReaderAction(private val state: State<Any?>, private val kind: Byte) : () -> Any? {
    override fun invoke(): Any? {
        when (kind.toInt()) {
            0 -> return (state.value as Number).toFloat()
            1 -> return state.value as Offset
            2 -> return state.value as Offset
            // For example, 0.5 gives true, while 0 or -1 gives false.
            3 -> return (state.value as Number).toFloat() > 0f
            else -> return (state.value as Number).toFloat() > 0f
        }
    }
}
