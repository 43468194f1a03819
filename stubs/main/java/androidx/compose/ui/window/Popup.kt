// Stand-in for Compose ui's PopupLayout and PopupProperties: declarations only (the member the app calls).
package androidx.compose.ui.window

import androidx.compose.ui.unit.LayoutDirection

class PopupProperties

class PopupLayout {
    fun updateParameters(onDismissRequest: (() -> Unit)?, properties: PopupProperties, testTag: String, layoutDirection: LayoutDirection) {}
}
