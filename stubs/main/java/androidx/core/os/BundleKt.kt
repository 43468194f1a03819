// Stand-in for the compiled-form helpers the app reaches under androidx.core.os: getSp packs a
// TextUnit in sp as Compose does; create (an emoji font config) has no font provider here.
package androidx.core.os

import android.content.Context
import androidx.compose.ui.unit.sp
import androidx.emoji2.text.FontRequestEmojiCompatConfig

object BundleKt {
    @JvmStatic
    fun getSp(value: Int): Long = value.sp

    @JvmStatic
    fun create(context: Context): FontRequestEmojiCompatConfig? = null
}
