// Stand-in for Compose's text alignment and overflow.
package androidx.compose.ui.text.style

import android.view.Gravity

class TextAlign(val gravity: Int) {
    companion object {
        val Center = TextAlign(Gravity.CENTER_HORIZONTAL)
    }
}

enum class TextOverflow { Ellipsis }
