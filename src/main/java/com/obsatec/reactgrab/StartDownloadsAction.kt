/*
 * Acts as the start-downloads handler. It cleans the pasted links and shows a toast if none
 * remain. On Android 13 and later it asks for notification permission when that is missing. It
 * then starts DownloadService in the foreground with the links.
 */
package com.obsatec.reactgrab

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import androidx.core.content.ContextCompat
import com.obsatec.reactgrab.core.cleanUrls

class StartDownloadsAction(
    private val links: MutableState<String>,
    private val context: Context,
    private val askNotifications: ManagedActivityResultLauncher<String, Boolean>,
) : () -> Unit {
    override fun invoke() {
        val urls = cleanUrls(links.value)
        if (urls.isEmpty()) {
            toast(context, "Paste at least one link first.")
            return
        }
        // launch() does not wait for the answer, so the service starts straight after the request
        // either way.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS)
            != PackageManager.PERMISSION_GRANTED
        ) {
            // The download still starts whether or not this is granted.
            askNotifications.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
        // The links travel as an ArrayList under "urls", the same extra ShareActivity sends.
        context.startForegroundService(
            Intent(context, DownloadService::class.java)
                .putStringArrayListExtra("urls", ArrayList(urls))
        )
    }

}
