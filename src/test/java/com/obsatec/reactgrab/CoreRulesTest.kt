/*
 * Unit tests for the pure rules: link extraction, platform detection, error translation, CSV
 * cells, handle, title and file-name picking, and archive-id guessing. Each test compares exact
 * outputs, so changing a message, a limit or a character rule in those functions means changing
 * the expected strings here as well.
 */
package com.obsatec.reactgrab

import com.obsatec.reactgrab.core.Credit
import com.obsatec.reactgrab.core.Platform
import com.obsatec.reactgrab.core.Platform.*
import com.obsatec.reactgrab.core.clipFileName
import com.obsatec.reactgrab.core.cleanUrls
import com.obsatec.reactgrab.core.csvLine
import com.obsatec.reactgrab.core.detectPlatform
import com.obsatec.reactgrab.core.extractUrls
import com.obsatec.reactgrab.core.pickHandle
import com.obsatec.reactgrab.core.pickTitle
import com.obsatec.reactgrab.core.translateError
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class CoreRulesTest {
    @Test
    fun linksArePickedOnceWithoutTrailingPunctuation() {
        assertEquals(
            listOf("https://x.com/a/1", "HTTP://youtu.be/b?t=1"),
            extractUrls("see (https://x.com/a/1), \"HTTP://youtu.be/b?t=1\". https://x.com/a/1! ftp://c https://.")
        )
        // The blank line and the line with no link yield nothing, and the final distinct removes
        // a.example, which appears again on a later line.
        assertEquals(listOf("https://a.example/1", "https://b.example/2"),
            cleanUrls("https://a.example/1\n\nno link\nhttps://b.example/2 https://a.example/1"))
    }

    @Test
    fun platformComesFromTheHostOnly() {
        // The host is lowercased and loses a trailing dot, and any user@ prefix and :port are
        // skipped. notyoutube.com does not end in ".youtube.com", youtube.com.evil.example belongs
        // to evil.example, and a link inside the query string is ignored because the host ends at
        // "/", "?" or "#".
        mapOf(
            "https://vm.tiktok.com/Z/" to TIKTOK, "HTTPS://WWW.Instagram.COM/reel/1" to INSTAGRAM,
            "https://youtu.be/a" to YOUTUBE, "https://m.youtube.com./watch?v=1" to YOUTUBE,
            "https://user@twitter.com:443/a" to X, "https://fb.watch/a" to FACEBOOK,
            "https://redd.it/a" to REDDIT, "https://t.snapchat.com/a" to SNAPCHAT,
            "https://notyoutube.com/a" to OTHER, "https://youtube.com.evil.example/" to OTHER,
            "https://evil.example/?u=https://x.com/" to OTHER,
        ).forEach { (url, p) -> assertEquals(url, p, detectPlatform(url)) }
    }

    @Test
    fun errorsTranslateByBranch() {
        // Only the beginning of the translation is compared; the full text is the assertion
        // message, so a failing case shows what was produced.
        fun starts(start: String, raw: String, p: Platform = OTHER) =
            translateError(raw, p).let { assertEquals(it, start, it.take(start.length)) }
        starts("ReactGrab's video tools didn't start", "ERROR: ffprobe not found")
        starts("This video is private", "ERROR: Private video. Sign in if granted access", INSTAGRAM)
        val signIn = "ERROR: [x] 1: content is not available, rate-limit reached or login required"
        // The same raw sign-in error gives a message naming Instagram for Instagram and a generic
        // one for YouTube.
        starts("Instagram wants you signed in", signIn, INSTAGRAM)
        starts("The site wants you signed in", signIn, YOUTUBE)
        starts("This video has been removed", "ERROR: [youtube] 1: Video unavailable")
        starts("That link isn't a video", "ERROR: Unsupported URL: https://a.example/")
        starts("The site is blocking", "ERROR: [tiktok] 1: Unexpected response from webpage request")
        starts("The site changed", "ERROR: [tiktok] 1: Unable to extract data; please report this issue")
        starts("Network problem", "ERROR: [reddit] 1: HTTP Error 503: Service Unavailable")
        assertEquals("Download failed: boom", translateError("ERROR: [generic] xyz: boom", OTHER))
        // With two ERROR lines, the expected message follows the later "Unable to find" line
        // rather than the earlier private-video one.
        starts("The site changed", "ERROR: Private video\nWARNING: w\nERROR: [a] 1: Unable to find x")
        assertEquals("Download failed: boom", translateError("\u001B[0;31mERROR:\u001B[0m [g] 1: boom\n", OTHER))
    }

    @Test
    fun csvCellsAreGuardedThenQuoted() {
        // Cells containing a comma, quote or line break are quoted, with inner quotes doubled.
        // Cells starting with =, @, -, a tab or CR get a leading apostrophe first, and the guarded
        // text is quoted afterwards if it still needs it ("=1,2" becomes "'=1,2" in quotes). An
        // empty cell stays empty, and the line ends with CRLF.
        assertEquals("plain,\"a,b\",\"say \"\"hi\"\"\",\"l1\nl2\",'=SUM(A1),'@x,\"'=1,2\",,'-5,'\tt,\"'\rr\"\r\n",
            csvLine(listOf("plain", "a,b", "say \"hi\"", "l1\nl2", "=SUM(A1)", "@x", "=1,2", "", "-5", "\tt", "\rr")))
    }

    @Test
    fun handlesTitlesAndFileNames() {
        val info = mapOf("uploader_id" to "12345", "channel" to "Some Name", "uploader" to " @real ")
        // " @real " is trimmed and its @ dropped. Without uploader, YouTube gives the channel
        // rather than the numeric uploader_id.
        assertEquals("real", pickHandle(info, YOUTUBE))
        assertEquals("Some Name", pickHandle(info - "uploader", YOUTUBE))
        // A purely numeric uploader on TikTok falls back to "unknown"; on Instagram, the channel
        // wins over uploader and uploader_id.
        assertEquals("unknown", pickHandle(mapOf("uploader" to "42"), TIKTOK))
        assertEquals("c", pickHandle(mapOf("uploader" to "u", "channel" to "c", "uploader_id" to "i"), INSTAGRAM))

        // A blank title falls back to the description, with its runs of whitespace collapsed to
        // single spaces. A 200-character title is kept as it is, while 201 characters become 199
        // plus an ellipsis, 200 in all.
        assertEquals("a b", pickTitle(mapOf("title" to " ", "description" to " a\n\tb ")))
        assertEquals("x".repeat(200), pickTitle(mapOf("title" to "x".repeat(200))))
        assertEquals("x".repeat(199) + "\u2026", pickTitle(mapOf("title" to "x".repeat(201))))

        // Slashes, colons and question marks become underscores, and edge dots and spaces are
        // trimmed. An empty handle becomes "unknown" and an empty title becomes "video". A
        // 300-character title is cut to 142, which makes the whole name 150 characters.
        assertEquals("a_b - x_y_.mp4", clipFileName(" a/b ", "..x:y?.."))
        assertEquals("unknown - video.mp4", clipFileName("..", " "))
        assertEquals("h - " + "t".repeat(142) + ".mp4", clipFileName("h", "t".repeat(300)))
    }

    @Test
    fun archiveIdIsGuessedFromTheFileName() {
        // The id is the last " - " part of the file name, without the " (2)" copy suffix, prefixed
        // by the platform. The x case and a name with no " - " part both give null.
        fun guess(platform: String, file: String) = Library.guessArchiveId(Credit("", "", platform, "", "", file))
        assertEquals("tiktok abc123", guess("tiktok", "A - b - abc123 (2).mp4"))
        assertNull(guess("x", "A - 1.mp4"))
        assertNull(guess("youtube", "abc.mp4"))
    }
}
