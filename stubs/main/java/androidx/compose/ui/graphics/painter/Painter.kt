// Stand-in for Compose's painters: a drawable resource or a bitmap an ImageView shows.
package androidx.compose.ui.graphics.painter

import android.widget.ImageView
import androidx.compose.ui.graphics.ImageBitmap

abstract class Painter {
    abstract fun paint(view: ImageView)
}

class BitmapPainter(private val image: ImageBitmap) : Painter() {
    override fun paint(view: ImageView) = view.setImageBitmap(image.bitmap)
}
