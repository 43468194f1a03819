// Stand-in for Compose foundation: Image, Canvas and the click, background and scroll modifiers,
// built as Android views.
package androidx.compose.foundation

import android.content.res.ColorStateList
import android.graphics.Paint
import android.view.View
import android.widget.ImageView
import androidx.compose.runtime.Composable
import androidx.compose.runtime.currentComposer
import androidx.compose.ui.Modifier
import androidx.compose.ui.element
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.layout.ContentScale

annotation class ExperimentalFoundationApi

@Composable
fun Image(painter: Painter, contentDescription: String?, modifier: Modifier = Modifier, contentScale: ContentScale? = null) {
    val view = ImageView(currentComposer.context)
    painter.paint(view)
    view.contentDescription = contentDescription
    contentScale?.let { view.scaleType = it.scale }
    currentComposer.emit(view, modifier)
}

class Size(val width: Float, val height: Float)

class DrawScope(val size: Size, private val canvas: android.graphics.Canvas) {
    fun drawPath(path: Path, color: Long) =
        canvas.drawPath(path.path, Paint(Paint.ANTI_ALIAS_FLAG).apply { this.color = Color.toArgb(color, 0) })
}

@Composable
fun Canvas(modifier: Modifier, onDraw: DrawScope.() -> Unit) {
    val view = object : View(currentComposer.context) {
        override fun onDraw(canvas: android.graphics.Canvas) {
            val density = resources.displayMetrics.density
            canvas.save()
            canvas.scale(density, density)
            // Size and drawing are in dp here because the canvas is scaled by density, while
            // Compose's DrawScope works in pixels.
            DrawScope(Size(width / density, height / density), canvas).onDraw()
            canvas.restore()
        }
    }
    currentComposer.emit(view, modifier)
}

/**
 * The shape argument is ignored here, while Compose fills the background in that shape.
 */
fun Modifier.background(color: Long, shape: Any? = null): Modifier =
    element { it.backgroundTintList = null; it.setBackgroundColor(Color.toArgb(color, 0)) }

/**
 * Draws no border and ignores width, color and shape, unlike Compose, which draws one.
 */
fun Modifier.border(width: Float, color: Long, shape: Any?): Modifier = this

fun Modifier.clickable(onClick: () -> Unit): Modifier = element { it.setOnClickListener { onClick() } }

fun Modifier.combinedClickable(onLongClick: (() -> Unit)? = null, onClick: () -> Unit): Modifier = element { view ->
    view.setOnClickListener { onClick() }
    onLongClick?.let { view.setOnLongClickListener { _ -> it(); true } }
}

class ScrollState

@Composable
fun rememberScrollState() = ScrollState()

/** Marks a column whose content scrolls: the column goes into a ScrollView. */
class VerticalScroll(val inner: Modifier) : Modifier by inner {
    override fun then(other: Modifier): Modifier = VerticalScroll(inner.then(other))
}

fun Modifier.verticalScroll(state: ScrollState): Modifier = VerticalScroll(this)
