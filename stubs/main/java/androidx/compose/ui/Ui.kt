// Stand-in for Compose UI's Modifier and Alignment: each modifier element sets what it can on the
// view it is applied to; elements nothing can observe do nothing.
package androidx.compose.ui

import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.compose.runtime.GapComposer

interface Modifier {
    fun then(other: Modifier): Modifier = if (other === Modifier) this else Chain(this, other)

    fun applyTo(view: View) {}

    companion object : Modifier {
        override fun then(other: Modifier) = other

        fun applyAll(modifier: Any?, view: View) = (modifier as? Modifier)?.applyTo(view)
    }
}

private class Chain(val outer: Modifier, val inner: Modifier) : Modifier {
    override fun applyTo(view: View) {
        outer.applyTo(view)
        inner.applyTo(view)
    }
}

/** One modifier element: [action] runs on the view once it is in its parent. */
class Element(private val action: (View) -> Unit) : Modifier {
    override fun applyTo(view: View) = action(view)
}

fun Modifier.element(action: (View) -> Unit): Modifier = then(Element(action))

/** Changes the view's layout parameters in place. */
fun Modifier.layout(change: (ViewGroup.LayoutParams, Float) -> Unit): Modifier = element { view ->
    view.layoutParams?.let {
        change(it, view.resources.displayMetrics.density)
        view.layoutParams = it
    }
}

class Alignment(val gravity: Int) {
    companion object {
        @JvmField val Start = Alignment(Gravity.START)
        @JvmField val Top = Alignment(Gravity.TOP)
        @JvmField val TopStart = Alignment(Gravity.TOP or Gravity.START)
        @JvmField val Center = Alignment(Gravity.CENTER)
        @JvmField val CenterVertically = Alignment(Gravity.CENTER_VERTICAL)
        @JvmField val CenterHorizontally = Alignment(Gravity.CENTER_HORIZONTAL)
        @JvmField val BottomCenter = Alignment(Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL)
    }
}

/** Places the view in its FrameLayout or LinearLayout parent. */
fun Modifier.alignIn(alignment: Alignment): Modifier = layout { params, _ ->
    when (params) {
        is FrameLayout.LayoutParams -> params.gravity = alignment.gravity
        is LinearLayout.LayoutParams -> params.gravity = alignment.gravity
    }
}

object AbsoluteAlignment {
    @JvmStatic
    fun materializeModifier(composer: GapComposer, modifier: Modifier): Modifier = modifier
}
