/*
 * Checks that app start-up loads credits.csv into Grab.clips, newest first, and rebuilds
 * archive.txt only when it is missing. The file has a BOM, mixed CRLF and LF endings, and a quoted
 * title holding a comma, doubled quotes and a line break. It also has a two-cell row and a blank
 * line, neither of which may produce a clip, and rows with fewer than eight cells.
 */
package com.obsatec.reactgrab

import android.net.Uri
import com.obsatec.reactgrab.core.Credit
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class CreditsReaderTest {
    @Test
    fun savedLibraryIsReadNewestFirstAndArchiveBuiltWhenMissing() {
        val app = RuntimeEnvironment.getApplication() as ReactGrabApp
        val archive = File(app.filesDir, "archive.txt").apply { delete() }
        File(app.filesDir, "credits.csv").writeText(
            "\ufeffdate,source_url,platform,creator_handle,title,filename,content_uri,archive_id\r\n" +
                "d1,u1,tiktok,h1,\"a, \"\"b\"\"\r\nc\",H - id1.mp4,content://m/1,tiktok id1\r\n" +
                "short,row\n\n" +
                "d2,u2,youtube,h2,t2,T - yt2 (2).mp4,,\n" +
                "d3,u3,x,h3,t3,f3.mp4"
        )
        // The file's last row comes first. An empty content_uri gives a null Uri. The rebuilt
        // archive takes "tiktok id1" from its cell and derives "youtube yt2" from the file name;
        // d3 contributes no line.
        app.onCreate()
        assertEquals(listOf(
            Clip(Credit("d3", "u3", "x", "h3", "t3", "f3.mp4"), null, null),
            Clip(Credit("d2", "u2", "youtube", "h2", "t2", "T - yt2 (2).mp4"), null, null),
            Clip(Credit("d1", "u1", "tiktok", "h1", "a, \"b\"\r\nc", "H - id1.mp4"), Uri.parse("content://m/1"), "tiktok id1"),
        ), Grab.clips.value)
        assertEquals("tiktok id1\nyoutube yt2\n", archive.readText())

        // An existing archive is left unchanged by a later start.
        archive.writeText("kept\n")
        app.onCreate()
        assertEquals("kept\n", archive.readText())
    }
}
