package com.obsatec.reactgrab

import android.content.Context
import kotlinx.coroutines.flow.MutableStateFlow
import org.json.JSONObject

/** A newer version of the app, found by the update check. */
object AppUpdates {
    data class Available(val version: String, val versionCode: Int, val page: String)

    /** This build's version code; only a higher one counts as newer. */
    const val VERSION_CODE = 20002

    val available = MutableStateFlow<Available?>(null)
    var apkUrl: String? = null

    fun download(context: Context) = ContextActions(context, 1).invoke()

    /** Shows again the newer version an earlier check found (Settings.setKnownNewer). */
    fun restore() {
        val parts = Settings.prefs.getString("known_newer", null)?.split('|') ?: return
        val code = parts.getOrNull(1)?.toIntOrNull() ?: return
        if (parts.size >= 3 && code > VERSION_CODE) {
            available.value = Available(parts[0], code, parts.drop(2).joinToString("|"))
        }
    }

    /** Reads the update document (version, versionCode, page, apk). Run off the main thread;
     *  a failed check changes nothing and says nothing. */
    fun check() {
        try {
            val url = System.getProperty("reactgrab.updates.url", "https://vendor.example/reactgrab-android.json")
            val json = JSONObject(Engine.fetch(null, url).orEmpty())
            val found = Available(json.getString("version"), json.getInt("versionCode"), json.optString("page"))
            if (found.versionCode <= VERSION_CODE) return
            apkUrl = json.optString("apk").ifEmpty { null }
            available.value = found
            Settings.setKnownNewer(found)
        } catch (e: Throwable) { /* no update shown */ }
    }
}
