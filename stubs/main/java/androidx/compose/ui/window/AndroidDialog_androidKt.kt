// Stand-in for Compose's dialog layout in the compiled form: runs the dialog's content.
package androidx.compose.ui.window

import androidx.compose.runtime.GapComposer
import androidx.compose.ui.Modifier

object AndroidDialog_androidKt {
    @JvmStatic
    fun DialogLayout(modifier: Modifier, content: Function<*>, composer: GapComposer, changed: Int) {
        (content as (Any?, Any?) -> Any?)(composer, changed)
    }
}
