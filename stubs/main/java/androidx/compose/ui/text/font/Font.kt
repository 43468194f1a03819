// Stand-in for Compose's font family and weight.
package androidx.compose.ui.text.font

import android.graphics.Typeface

/**
 * Wraps Android typefaces and weight numbers.
 */
class FontFamily(val typeface: Typeface) {
    companion object {
        val Monospace = FontFamily(Typeface.MONOSPACE)
    }
}

class FontWeight(val weight: Int) {
    companion object {
        @JvmField val SemiBold = FontWeight(600)
        @JvmField val Bold = FontWeight(700)
    }
}
