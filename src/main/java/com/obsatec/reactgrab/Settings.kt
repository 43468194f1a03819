package com.obsatec.reactgrab

import android.content.SharedPreferences
import kotlinx.coroutines.flow.MutableStateFlow

object Settings {
    /**
     * Set in ReactGrabApp.onCreate; reading it before then throws.
     */
    lateinit var prefs: android.content.SharedPreferences
    val delaySeconds = MutableStateFlow(3)
    val useLogins = MutableStateFlow(true)
    val maxHeight = MutableStateFlow(0)
    val wifiOnly = MutableStateFlow(false)       // default: download on any network

    fun setKnownNewer(available: AppUpdates.Available) {
        // Saved as one pipe-joined string: version|versionCode|page.
        prefs.edit()
            .putString("known_newer", "${available.version}|${available.versionCode}|${available.page}")
            .apply()
    }
}
