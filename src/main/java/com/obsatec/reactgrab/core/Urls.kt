package com.obsatec.reactgrab.core

/** Every http(s) link, up to the first space or quote. */
private val LINK = Regex("https?://[^\\s<>\"]+", RegexOption.IGNORE_CASE)

/** The host of [url] decides the platform; a subdomain counts as its site. */
fun detectPlatform(url: String): Platform {
    val host = Regex("^[a-z][a-z0-9+.-]*://(?:[^/?#@]*@)?([^/?#:]+)", RegexOption.IGNORE_CASE)
        .find(url.trim())?.groupValues?.get(1)?.lowercase()?.trimEnd('.') ?: return Platform.OTHER
    fun on(vararg domains: String) = domains.any { host == it || host.endsWith(".$it") }
    return when {
        on("tiktok.com") -> Platform.TIKTOK
        on("instagram.com") -> Platform.INSTAGRAM
        on("youtube.com", "youtu.be") -> Platform.YOUTUBE
        on("x.com", "twitter.com") -> Platform.X
        on("facebook.com", "fb.watch") -> Platform.FACEBOOK
        on("reddit.com", "redd.it") -> Platform.REDDIT
        on("snapchat.com") -> Platform.SNAPCHAT
        else -> Platform.OTHER
    }
}

/** Every link in [text], in order and once each, without the punctuation that ends a sentence. */
fun extractUrls(text: String): List<String> =
    LINK.findAll(text)
        .map { it.value.trimEnd(')', ']', '.', ',', '!', '?', ';', ':', '\'', '"') }
        .filter { it.substringAfter("://").isNotEmpty() }
        .distinct()
        .toList()

/** The links in the Links field, one per line, each once. */
fun cleanUrls(text: String): List<String> = text.lines().flatMap { extractUrls(it) }.distinct()
