// Stand-in for Compose's layout nodes in the compiled form: the measure policy sets a node's
// direction, the modifier is applied to its view.
package androidx.compose.ui.node

import android.view.View
import android.widget.LinearLayout
import androidx.compose.foundation.layout.MeasurePolicy
import androidx.compose.ui.Modifier

interface ComposeUiNode {
    companion object {
        val SetMeasurePolicy: (View, Any?) -> Unit = { view, policy ->
            (view as LinearLayout).orientation =
                if (policy == MeasurePolicy.Row) LinearLayout.HORIZONTAL else LinearLayout.VERTICAL
        }
        val SetResolvedCompositionLocals: (View, Any?) -> Unit = { _, _ -> }
        val SetCompositeKeyHash: (View, Any?) -> Unit = { _, _ -> }
        val SetModifier: (View, Any?) -> Unit = { view, modifier -> Modifier.applyAll(modifier, view) }
    }
}

class LayoutNode {
    companion object {
        val Constructor = Any()
    }
}
