// Stand-in for Compose's draw modifiers.
package androidx.compose.ui.draw

import androidx.compose.ui.Modifier
import androidx.compose.ui.element

fun Modifier.alpha(alpha: Float): Modifier = element { it.alpha = alpha }

fun Modifier.clip(shape: Any?): Modifier = this
