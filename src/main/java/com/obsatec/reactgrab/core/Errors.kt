/*
 * Turns raw downloader error output into one short, plain-English message for the user.
 * translateError strips terminal colour codes and keeps only the last line starting with "ERROR:"
 * when there is one. It then lowercases the text and runs a fixed chain of substring checks, where
 * the first group that matches decides the message, so the order of the checks matters. Text that
 * matches no group falls back to its last non-blank line with common prefixes removed.
 */
package com.obsatec.reactgrab.core

/**
 * Matches ANSI escape sequences such as ESC[0;31m, so colour codes never reach the user or the
 * matching.
 */
val ANSI = Regex("\u001B\\[[0-9;]*[A-Za-z]")

fun translateError(raw: String, platform: Platform): String {
    fun has(s: String, vararg needles: String): Boolean =
        needles.any { it in s }

    var txt = ANSI.replace(raw, "").trim()
    // Prefer the last "ERROR:" line when there is one
    val errLine = txt.lines().filter { it.startsWith("ERROR:") }.lastOrNull()
    if (errLine != null) txt = errLine
    // Every needle below is lowercase, so matching on the lowered text ignores case.
    val low = txt.lowercase()

    // A mention of ffmpeg or ffprobe returns nothing on its own; it needs a not-found phrase too,
    // otherwise the checks below carry on.
    if ("ffmpeg" in low || "ffprobe" in low) {
        if ("not found" in low || "not installed" in low || "could not find" in low) {
            return "ReactGrab's video tools didn't start. Close ReactGrab completely and open it again."
        }
    }
    // This is checked before the sign-in group, so "Private video. Sign in..." gives the private
    // message, not the sign-in one.
    if ("private" in low) {
        return "This video is private, so it can't be downloaded."
    }

    val blocked = listOf(
        "login required", "log in", "login", "sign in", "rate-limit", "rate limit",
        "cookies", "not a bot", "http error 429", "authentication",
    )
    if (has(low, *blocked.toTypedArray())) {
        // Only these four platforms get the site named; any other platform gets the generic
        // sign-in message below.
        val needsAuth = listOf(Platform.INSTAGRAM, Platform.REDDIT, Platform.FACEBOOK, Platform.X)
        if (platform in needsAuth) {
            val name = when (platform) {
                Platform.INSTAGRAM -> "Instagram"
                Platform.REDDIT -> "Reddit"
                Platform.FACEBOOK -> "Facebook"
                Platform.X -> "X"
                else -> ""
            }
            return "$name wants you signed in to see this. Sign in to the site in ReactGrab's settings, then try again."
        }
        return "The site wants you signed in, or is limiting downloads. Sign in to the site in ReactGrab's settings, then try again."
    }

    val gone = listOf(
        "removed", "deleted", "no longer available", "video unavailable", "does not exist",
        "http error 404", "not available",
    )
    if (has(low, *gone.toTypedArray())) {
        return "This video has been removed or isn't available any more."
    }

    if (has(low, "unsupported url")) {
        return "That link isn't a video ReactGrab knows how to download. Check you copied the whole link."
    }

    if (has(low, "unexpected response from webpage", "impersonat")) {
        return "The site is blocking automated downloads right now. Tap Update Downloader, wait a few minutes, or sign in to the site in ReactGrab's settings."
    }

    val extractor = listOf(
        "unable to extract", "unable to find", "please report this issue",
        "no video formats", "extractor",
    )
    if (has(low, *extractor.toTypedArray())) {
        return "The site changed and ReactGrab can't read this page yet. If the link works in the app, tap Update Downloader and try again."
    }

    val network = listOf(
        "unable to download webpage", "timed out", "timeout", "getaddrinfo",
        "name or service", "temporary failure in name resolution", "connection",
        "network is unreachable", "no route to host", "ssl", "http error 5",
    )
    // "http error 5" catches every 5xx code, while 429 was already taken by the blocked group
    // above.
    if (has(low, *network.toTypedArray())) {
        return "Network problem: couldn't reach the site. Check your internet connection and try again."
    }

    var last = txt.lines().lastOrNull { it.isNotBlank() } ?: "unknown error"
    // Strips an optional "ERROR:", one bracketed tag and one "word: " prefix, so "ERROR: [generic]
    // abc: Bad data" becomes "Bad data".
    last = last.replace(Regex("^(ERROR:\\s*)?(\\[[^\\]]+\\]\\s*)?([\\w-]+:\\s+)?"), "")
    return "Download failed: ${last.take(200).ifEmpty { "unknown error" }}"
}
