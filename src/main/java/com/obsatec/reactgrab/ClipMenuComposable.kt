/*
 * Implements a composable two-argument function object that draws one of two pieces of UI, chosen
 * by kind; both arguments are ignored. Kind 0 draws a "Delete from device" text button in the
 * error colour, and its click runs a DeleteOrPopupAction built from the captured context,
 * launcher, clip and the two clip states. Kind 1 lays out cut/copy content and the text context
 * menu in a Box, and reports that Box's layout coordinates into a shared state. Each constructor
 * packs its arguments into five generic slots, and invoke casts them back by slot position, so
 * both must keep the same order.
 */
package com.obsatec.reactgrab

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.activity.result.IntentSenderRequest
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.text.contextmenu.provider.BasicTextContextMenuProvider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned

internal class ClipMenuComposable private constructor(
    private val kind: Byte,
    private val first: Any?,
    private val second: Any?,
    private val third: Any?,
    private val fourth: Any?,
    private val fifth: Any?,
) : (Any?, Any?) -> Any? {
    /**
     * Kind 0 slot order is context, deleteFile, clip, menuClip, deleteAfterRetry, which differs
     * from the parameter order.
     */
    constructor(context: Context, deleteFile: ManagedActivityResultLauncher<IntentSenderRequest, ActivityResult>, menuClip: MutableState<Clip?>, deleteAfterRetry: MutableState<Clip?>, clip: Clip) : this( 0,  context, deleteFile, clip, menuClip, deleteAfterRetry)

    /**
     * Kind 1 slot order is fill, cutOrCopy, provider, selectionLayout, closeMenu.
     */
    constructor(fill: Modifier, selectionLayout: MutableState<LayoutCoordinates?>, cutOrCopy: @Composable () -> Unit, provider: BasicTextContextMenuProvider, closeMenu: () -> Unit) : this( 1,  fill, cutOrCopy, provider, selectionLayout, closeMenu)

    @Composable
    override fun invoke(arg1: Any?, arg2: Any?) {
        // Any kind other than 0 takes the Box branch.
        when (kind.toInt()) {
            0 -> {
                val context = first as Context
                val deleteFile = second as ManagedActivityResultLauncher<IntentSenderRequest, ActivityResult>
                val clip = third as Clip
                val menuClip = fourth as MutableState<Clip?>
                val deleteAfterRetry = fifth as MutableState<Clip?>
                // The click action is remembered with only context, deleteFile and clip as keys,
                // so a recomposition that passes only new state holders keeps the action built
                // with the earlier ones.
                TextButton(onClick = remember(context, deleteFile, clip) { DeleteOrPopupAction(context, deleteFile, menuClip, deleteAfterRetry, clip) }, content = { Text("Delete from device", color = MaterialTheme.colorScheme.error) })
            }
            else -> {
                val fill = first as Modifier
                val cutOrCopy = second as @Composable () -> Unit
                val provider = third as BasicTextContextMenuProvider
                val selectionLayout = fourth as MutableState<LayoutCoordinates?>
                val closeMenu = fifth as () -> Unit
                // The coordinates are written each time layout reports a position, and
                // propagateMinConstraints passes the Box's minimum size on to its children.
                Box(fill.onGloballyPositioned { c -> selectionLayout.value = c }, Alignment.TopStart, propagateMinConstraints = true) {
                    cutOrCopy()
                    // The menu is drawn after the cut/copy content, so it sits above it in the
                    // Box.
                    provider.ContextMenu(closeMenu)
                }
            }
        }
    }
}
