// Stand-in for Compose's layout types.
package androidx.compose.ui.layout

import android.widget.ImageView
import androidx.compose.ui.Modifier
import androidx.compose.ui.element

/**
 * onGloballyPositioned passes empty coordinates, unlike Compose's measured ones.
 */
class ContentScale(val scale: ImageView.ScaleType) {
    companion object {
        val Crop = ContentScale(ImageView.ScaleType.CENTER_CROP)
    }
}

interface LayoutCoordinates

fun Modifier.onGloballyPositioned(onPositioned: (LayoutCoordinates) -> Unit): Modifier =
    element { view -> view.post { onPositioned(object : LayoutCoordinates {}) } }
