// Stand-in for Compose foundation's text context menu toolbar internals: declarations only, members as the app calls them.
package androidx.compose.foundation.text.contextmenu.internal

import android.view.ActionMode
import android.view.Menu
import android.view.MenuItem
import android.view.View

class AndroidTextContextMenuToolbarProvider(@JvmField val view: View) {
    @JvmField var actionMode: ActionMode? = null

    class TextActionModeCallbackImpl

    class TextContextMenuSessionImpl {
        fun close() {}
    }
}

/**
 * Ignores its callback, and returning false from onCreateActionMode cancels any action mode.
 */
class FloatingTextActionModeCallback(
    callback: AndroidTextContextMenuToolbarProvider.TextActionModeCallbackImpl
) : ActionMode.Callback2() {
    override fun onCreateActionMode(mode: ActionMode, menu: Menu) = false
    override fun onPrepareActionMode(mode: ActionMode, menu: Menu) = false
    override fun onActionItemClicked(mode: ActionMode, item: MenuItem) = false
    override fun onDestroyActionMode(mode: ActionMode) {}
}
