/*
 * Composable that passes its text and muted value unchanged to Muted.
 */
package com.obsatec.reactgrab

import androidx.compose.runtime.Composable

@Composable
fun MutedLabel(text: String, muted: Int) {
    Muted(text, muted)
}
