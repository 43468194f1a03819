/*
 * Runs one of five menu actions, chosen by kind: opening the site, opening an update link,
 * cancelling a running download, opening the troubleshooting page, or saving credits.csv.
 */
package com.obsatec.reactgrab

import android.content.Context
import android.content.Intent

internal class ContextActions(private val context: Context, private val kind: Byte) : () -> Unit {
    override fun invoke() {
        when (kind.toInt()) {
            0 -> openUrl(context, "https://vendor.example")
            1 -> {
                // The direct APK link is preferred, then the page of the available update, then a
                // fixed fallback page.
                openUrl(context, AppUpdates.apkUrl ?: AppUpdates.available.value?.page ?: "https://vendor.example/sdk.html")
                // The download toast is shown only when a direct APK link exists.
                if (AppUpdates.apkUrl != null) {
                    toast(context, "Downloading the update. When it's done, tap it to install.")
                }
            }
            2 -> {
                // The cancel intent is sent only while Grab.running is true; otherwise nothing
                // happens.
                if (Grab.running.value) context.startService(
                    Intent(context, DownloadService::class.java).setAction("com.obsatec.reactgrab.CANCEL")
                )
            }
            3 -> openUrl(context, "https://vendor.example/reactgrab-android.html#troubleshooting")
            else -> try { toast(context, "Saved to ${Library.saveCreditsCsv()}") } catch (e: Exception) { toast(context, "Couldn't save credits.csv: ${e.message}") }
        }
    }
}
