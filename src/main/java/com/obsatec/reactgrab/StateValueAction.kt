/*
 * Implements a one-argument action over a shared state holder. Kind 0 stores a String, and kinds
 * 3, 4 and every higher kind store LayoutCoordinates. Kind 1 calls a stored Float-to-Number
 * function, and kind 2 calls a stored Offset callback.
 */
package com.obsatec.reactgrab

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.layout.LayoutCoordinates

internal class StateValueAction(private val state: MutableState<Any?>, private val kind: Byte) : (Any?) -> Any? {
    override fun invoke(arg: Any?): Any? {
        when (kind.toInt()) {
            0 -> state.value = arg as String
            // A stored { it * 2 } called with 1.5f returns 3.0f.
            1 -> return (state.value as (Float) -> Number)(arg as Float).toFloat()
            2 -> (state.value as (Offset) -> Unit)(arg as Offset)
            3 -> state.value = arg as LayoutCoordinates
            4 -> state.value = arg as LayoutCoordinates
            else -> state.value = arg as LayoutCoordinates
        }
        // Every kind except 1 returns Unit.
        return Unit
    }
}
