/*
 * Implements a no-argument action with two modes. Kind 0 closes the clip menu and deletes the
 * clip's media. A clip with no uri is only removed from Library. Otherwise it is deleted through
 * the ContentResolver, then removed from Library with a toast. If that delete throws
 * SecurityException, the user is asked for permission through an IntentSender launched by the
 * activity launcher. Kind 1 passes stored popup parameters to PopupLayout.updateParameters. Slots
 * are read back by position, so constructor order and cast order must match.
 */
package com.obsatec.reactgrab

import android.content.Context
import android.os.Build
import android.provider.MediaStore
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.activity.result.IntentSenderRequest
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.window.PopupLayout
import androidx.compose.ui.window.PopupProperties

internal class DeleteOrPopupAction private constructor(
    private val kind: Byte,
    private val first: Any?,
    private val second: Any?,
    private val third: Any?,
    private val fourth: Any?,
    private val fifth: Any?,
) : () -> Unit {
    /**
     * Kind 0 slot order is clip, menuClip, context, deleteFile, deleteAfterRetry.
     */
    constructor(context: Context, deleteFile: ManagedActivityResultLauncher<IntentSenderRequest, ActivityResult>, menuClip: MutableState<Clip?>, deleteAfterRetry: MutableState<Clip?>, clip: Clip) : this( 0, clip, menuClip, context, deleteFile, deleteAfterRetry)

    /**
     * Kind 1 slot order is layout, onDismissRequest, testTag, layoutDirection, properties, so
     * invoke reads properties from the fifth slot.
     */
    constructor(layout: PopupLayout, onDismissRequest: (() -> Unit)?, properties: PopupProperties, testTag: String, layoutDirection: LayoutDirection) : this( 1, layout, onDismissRequest, testTag, layoutDirection, properties)

    override fun invoke() {
        when (kind.toInt()) {
            0 -> {
                val clip = first as Clip
                val menuClip = second as MutableState<Clip?>
                val context = third as Context
                // The menu is closed before any delete is tried, whatever the outcome.
                menuClip.value = null
                val uri = clip.uri
                // Library.remove runs only if delete returns without throwing, so a refused delete
                // leaves the clip listed.
                if (null == uri) Library.remove(clip) else try {
                    context.contentResolver.delete(uri, null, null)
                    Library.remove(clip)
                    toast(context, "Deleted ${clip.credit.filename}.")
                } catch (e: SecurityException) {
                    // On API 30 and above a MediaStore delete request is built for the uri; below
                    // that only a RecoverableSecurityException supplies a user action, and any
                    // other exception gives null.
                    val deleteSender = if (Build.VERSION.SDK_INT >= 30) MediaStore.createDeleteRequest(context.contentResolver, listOf(uri)).intentSender
                    else ((e as? android.app.RecoverableSecurityException)?.userAction?.actionIntent)?.intentSender
                    // With no sender the user only gets a toast; otherwise the clip is stored in
                    // deleteAfterRetry before the launch, so it is already set when the result
                    // comes back.
                    if (null == deleteSender) toast(context, "Android wouldn't let ReactGrab delete it. Delete it in your gallery.")
                    else {
                        (fifth as MutableState<Clip?>).value = clip
                        (fourth as ManagedActivityResultLauncher<IntentSenderRequest, ActivityResult>).launch(IntentSenderRequest.Builder(deleteSender).build())
                    }
                }
            }
            else -> (first as PopupLayout).updateParameters(second as (() -> Unit)?, fifth as PopupProperties, third as String, fourth as LayoutDirection)
        }
    }
}
