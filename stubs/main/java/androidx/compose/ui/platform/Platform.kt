// Stand-in for Compose's LocalContext: the context of the composition running now.
package androidx.compose.ui.platform

import android.content.Context
import androidx.compose.runtime.currentComposer

object LocalContext {
    val current: Context get() = currentComposer.context
}
