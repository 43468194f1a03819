/*
 * Derives a creator handle, a title and an .mp4 file name from a map of video metadata strings.
 * pickHandle tries the fields HANDLE_FIELDS lists for the platform, in order. pickTitle picks and
 * tidies the title, and clipFileName joins the two into a file-system-safe name.
 */
package com.obsatec.reactgrab.core

val HANDLE_FIELDS = mapOf(
    Platform.TIKTOK to listOf("uploader", "channel", "uploader_id"),
    Platform.INSTAGRAM to listOf("channel", "uploader_id", "uploader"),
    Platform.YOUTUBE to listOf("uploader_id", "channel", "uploader"),
    Platform.X to listOf("uploader_id", "uploader"), Platform.FACEBOOK to listOf("uploader", "channel", "uploader_id"),
    Platform.REDDIT to listOf("uploader", "uploader_id"),
    Platform.SNAPCHAT to listOf("uploader", "uploader_id", "channel"),
    Platform.OTHER to listOf("uploader_id", "uploader", "channel"),
)

val UNSAFE = Regex("[\\\\/:*?\"<>|\\x00-\\x1f]")

fun clipFileName(handle: String, title: String): String {
    fun clean(s: String): String =
        UNSAFE.replace(s, "_").trim().trim('.')

    val h = clean(handle).ifEmpty { "unknown" }
    val t = clean(title).ifEmpty { "video" }
    // Caps the stem at 146 characters, so the name is at most 150 with ".mp4"; an empty handle and
    // the title "a/b" give "unknown - a_b.mp4".
    return "$h - $t".take(146).trimEnd() + ".mp4"
}

// Prefers a handle that isn't all digits and has no spaces, then any that isn't all digits
fun pickHandle(info: Map<String, String>, platform: Platform): String {
    val fields = HANDLE_FIELDS.getValue(platform)
    val cands = fields.map { (info[it] ?: "").trim().trimStart('@') }
    // All-digit values fail both passes, so a handle made only of digits yields "unknown".
    return cands.firstOrNull { it.isNotEmpty() && it.any { c -> !c.isDigit() } && !it.contains(' ') }
        ?: cands.firstOrNull { it.isNotEmpty() && it.any { c -> !c.isDigit() } }
        ?: "unknown"
}

fun pickTitle(info: Map<String, String>): String {
    val raw = info["title"]?.takeIf { it.isNotBlank() } ?: info["description"] ?: ""
    val txt = raw.split(Regex("\\s+")).filter { it.isNotEmpty() }.joinToString(" ")
    return if (txt.length <= 200) txt else txt.take(199) + "\u2026"
}
