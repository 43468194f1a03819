// Stand-in for Compose UI graphics: colours are packed longs as Compose packs them (sRGB ARGB in
// the high 32 bits; 16 = unspecified), bitmaps and paths wrap Android's.
package androidx.compose.ui.graphics

import android.graphics.Bitmap

class Color private constructor() {
    companion object {
        @JvmField val White: Long = ColorKt.Color(0xFFFFFFFFL)
        @JvmField val Unspecified: Long = 16L

        /** The Android ARGB int of a packed colour, or [fallback] when it is unspecified. */
        fun toArgb(color: Long, fallback: Int): Int = if (color == Unspecified || color == 0L) fallback else (color ushr 32).toInt()
    }
}

object ColorKt {
    @JvmStatic
    fun Color(argb: Long): Long = (argb and 0xFFFFFFFFL) shl 32
}

fun Long.copy(alpha: Float): Long {
    val argb = (this ushr 32).toInt()
    return ColorKt.Color(((alpha * 255 + 0.5f).toInt().toLong() shl 24) or (argb.toLong() and 0xFFFFFFL))
}

class ImageBitmap(val bitmap: Bitmap)

fun Bitmap.asImageBitmap() = ImageBitmap(this)

class Path {
    val path = android.graphics.Path()
    fun moveTo(x: Float, y: Float) = path.moveTo(x, y)
    fun lineTo(x: Float, y: Float) = path.lineTo(x, y)
    fun close() = path.close()
}
