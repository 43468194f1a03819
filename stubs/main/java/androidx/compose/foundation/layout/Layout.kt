// Stand-in for Compose foundation layouts: Column and Row are LinearLayouts, Box a FrameLayout,
// FlowRow a wrapping row; sizes and weights become layout parameters.
package androidx.compose.foundation.layout

import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Space
import androidx.compose.foundation.VerticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.GapComposer
import androidx.compose.runtime.currentComposer
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.alignIn
import androidx.compose.ui.element
import androidx.compose.ui.layout

annotation class ExperimentalLayoutApi

object Arrangement {
    class SpacedAligned(val space: Float, val alignment: Any?)

    fun spacedBy(space: Float) = SpacedAligned(space, null)
}

class PaddingValues(val horizontal: Float = 0f, val vertical: Float = 0f)

/** The compiled form's measure policies: which way a layout node lays out its children. */
enum class MeasurePolicy { Row, Column }

object RowKt {
    @JvmStatic
    fun rowMeasurePolicy(arrangement: Any?, alignment: Any?, composer: GapComposer, changed: Int): Any = MeasurePolicy.Row
}

object ColumnKt {
    @JvmStatic
    fun columnMeasurePolicy(arrangement: Any?, alignment: Any?, composer: GapComposer, changed: Int): Any = MeasurePolicy.Column
}

object SpacerKt {
    @JvmField val Top: Any = Alignment.Top
    @JvmField val Start: Any = Alignment.Start
}

/**
 * The fill flag is ignored, so the child always takes its whole weighted share, while in Compose
 * fill = false lets it stay smaller than that share.
 */
class LayoutWeightElement(private val weight: Float, private val fill: Boolean) : Modifier {
    override fun applyTo(view: android.view.View) {
        val params = view.layoutParams as? LinearLayout.LayoutParams ?: return
        params.weight = weight
        if ((view.parent as LinearLayout).orientation == LinearLayout.HORIZONTAL) params.width = 0 else params.height = 0
        view.layoutParams = params
    }
}

interface ColumnScope {
    fun Modifier.weight(weight: Float, fill: Boolean = true): Modifier = then(LayoutWeightElement(weight, fill))
    fun Modifier.align(alignment: Alignment): Modifier = alignIn(alignment)
}

interface RowScope {
    fun Modifier.weight(weight: Float, fill: Boolean = true): Modifier = then(LayoutWeightElement(weight, fill))

    companion object {
        fun `weight$default`(): Modifier = LayoutWeightElement(1f, true)
    }
}

interface BoxScope {
    fun Modifier.align(alignment: Alignment): Modifier = alignIn(alignment)
}
interface FlowRowScope

object ColumnScopeInstance : ColumnScope
object RowScopeInstance : RowScope
object BoxScopeInstance : BoxScope
object FlowRowScopeInstance : FlowRowScope

private fun linear(orientation: Int, modifier: Modifier, gravity: Int, content: () -> Unit) {
    val composer = currentComposer
    val layout = LinearLayout(composer.context).apply { this.orientation = orientation; this.gravity = gravity }
    if (modifier is VerticalScroll) {
        composer.group(ScrollView(composer.context), modifier) {
            composer.group(layout, Modifier.fillMaxWidth(), content)
        }
    } else {
        composer.group(layout, modifier, content)
    }
}

/**
 * verticalArrangement is ignored, so spacedBy leaves no gaps between children, unlike Compose.
 */
@Composable
fun Column(
    modifier: Modifier = Modifier,
    verticalArrangement: Any? = null,
    horizontalAlignment: Alignment = Alignment.Start,
    content: @Composable ColumnScope.() -> Unit,
) = linear(LinearLayout.VERTICAL, modifier, horizontalAlignment.gravity) { ColumnScopeInstance.content() }

/**
 * horizontalArrangement is ignored too, as in Column.
 */
@Composable
fun Row(
    modifier: Modifier = Modifier,
    horizontalArrangement: Any? = null,
    verticalAlignment: Alignment = Alignment.Top,
    content: @Composable RowScope.() -> Unit,
) = linear(LinearLayout.HORIZONTAL, modifier, verticalAlignment.gravity) { RowScopeInstance.content() }

/** A row of the content; here it does not wrap. */
@Composable
fun FlowRow(
    modifier: Modifier = Modifier,
    horizontalArrangement: Any? = null,
    verticalArrangement: Any? = null,
    content: @Composable FlowRowScope.() -> Unit,
) = linear(LinearLayout.HORIZONTAL, modifier, 0) { FlowRowScopeInstance.content() }

/**
 * contentAlignment and propagateMinConstraints are ignored, so the Box gives its children no
 * alignment, while Compose places them by contentAlignment.
 */
@Composable
fun Box(
    modifier: Modifier = Modifier,
    contentAlignment: Alignment = Alignment.TopStart,
    propagateMinConstraints: Boolean = false,
    content: @Composable BoxScope.() -> Unit = {},
) {
    val composer = currentComposer
    composer.group(FrameLayout(composer.context), modifier) { BoxScopeInstance.content() }
}

@Composable
fun Spacer(modifier: Modifier) = currentComposer.emit(Space(currentComposer.context), modifier)

private fun px(dp: Float, density: Float) = (dp * density + 0.5f).toInt()

fun Modifier.fillMaxSize(): Modifier = layout { p, _ -> p.width = MATCH_PARENT; p.height = MATCH_PARENT }
fun Modifier.fillMaxWidth(): Modifier = layout { p, _ -> p.width = MATCH_PARENT }
fun Modifier.height(height: Float): Modifier = layout { p, d -> p.height = px(height, d) }
fun Modifier.width(width: Float): Modifier = layout { p, d -> p.width = px(width, d) }
fun Modifier.size(size: Float): Modifier = size(size, size)
fun Modifier.size(width: Float, height: Float): Modifier = layout { p, d -> p.width = px(width, d); p.height = px(height, d) }
fun Modifier.heightIn(min: Float): Modifier = element { it.minimumHeight = px(min, it.resources.displayMetrics.density) }

fun Modifier.padding(all: Float): Modifier = padding(all, all, all, all)
fun Modifier.padding(horizontal: Float = 0f, vertical: Float = 0f): Modifier = padding(horizontal, vertical, horizontal, vertical)
fun Modifier.padding(start: Float = 0f, top: Float = 0f, end: Float = 0f, bottom: Float = 0f): Modifier = element {
    val d = it.resources.displayMetrics.density
    it.setPadding(px(start, d), px(top, d), px(end, d), px(bottom, d))
}
