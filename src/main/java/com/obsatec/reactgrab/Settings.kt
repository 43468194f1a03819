/*
 * Holds the user settings as observable flows that are persisted in SharedPreferences under the
 * keys delay, use_logins, max_height and wifi_only. prefs must be assigned before reset or
 * setKnownNewer run.
 */
package com.obsatec.reactgrab

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.flow.MutableStateFlow

object Settings {
    lateinit var prefs: SharedPreferences
    val delaySeconds = MutableStateFlow(3)
    val useLogins = MutableStateFlow(true)
    val maxHeight = MutableStateFlow(0)
    val wifiOnly = MutableStateFlow(false)       // default: download on any network

    /** Every setting back to its default, in the flows and in prefs. */
    fun reset(context: Context) {
        delaySeconds.value = 3
        useLogins.value = true
        maxHeight.value = 0
        wifiOnly.value = false
        // The flows change at once, while apply() writes the prefs in the background.
        prefs.edit().putInt("delay", 3).putBoolean("use_logins", true)
            .putInt("max_height", 0).putBoolean("wifi_only", false).apply()
    }

    /**
     * Stores the three fields as one string, joined by '|'.
     */
    fun setKnownNewer(available: AppUpdates.Available) {
        prefs.edit()
            .putString("known_newer", "${available.version}|${available.versionCode}|${available.page}")
            .apply()
    }
}
