// Stand-in for Compose foundation's BasicTextContextMenuProvider: declarations only (the ContextMenu member the app calls).
package androidx.compose.foundation.text.contextmenu.provider

class BasicTextContextMenuProvider {
    fun ContextMenu(closeMenu: () -> Unit) {}
}
