// Stand-in for Compose's painterResource: the drawable resource shown by an ImageView.
package androidx.compose.ui.res

import android.widget.ImageView
import androidx.compose.ui.graphics.painter.Painter

class ResourcePainter(val id: Int) : Painter() {
    override fun paint(view: ImageView) {
        view.setImageResource(id)
        view.tag = view.resources.getResourceEntryName(id)
    }
}

fun painterResource(id: Int): Painter = ResourcePainter(id)
