/*
 * Robolectric tests of the main screen. Before each test, mainScreen() saves terms version "2" and
 * idles past the splash. The tests then tap views by their text through Phone and check toasts,
 * the clipboard, started services and activities, Settings, and Library's files. Robolectric's
 * next-started calls remove the intent they return, so every helper call that uses one sees only
 * what was started since the previous call.
 */
package com.obsatec.reactgrab

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Switch
import com.obsatec.reactgrab.core.Credit
import com.obsatec.reactgrab.core.TermsKt
import com.obsatec.reactgrab.host.Phone
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ScreenTest {
    private lateinit var activity: Activity

    private fun clipboard(text: String) =
        Phone.app.getSystemService(ClipboardManager::class.java)!!.setPrimaryClip(ClipData.newPlainText("t", text))

    private fun clipboardText() =
        Phone.app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text.toString()

    private fun toast() = ShadowToast.getTextOfLatestToast()
    private fun shown(text: String) = Phone.find(activity, text) != null
    /**
     * The Links field is the first EditText in the view tree.
     */
    private fun field() = Phone.views(Phone.root(activity)).filterIsInstance<EditText>().first()
    /**
     * This gives null when no service has been started since the last call.
     */
    private fun startedUrls() = shadowOf(Phone.app).nextStartedService?.getStringArrayListExtra("urls")
    private fun startedActivity() = shadowOf(Phone.app).nextStartedActivity

    /** The switch in the same row as [label]. */
    private fun switchBeside(label: String): Switch {
        var row: View = Phone.find(activity, label)!!
        // The loop climbs from the label to each parent until the subtree holds a Switch; single()
        // then fails if that row holds more than one.
        while (Phone.views(row).none { it is Switch }) row = row.parent as ViewGroup
        return Phone.views(row).filterIsInstance<Switch>().single()
    }

    /**
     * The source URL, content Uri and archive id are all derived from id, so each clip in a test
     * is distinct.
     */
    private fun clip(name: String, id: String) =
        Clip(Credit("2026-12-21 10:00:00", "https://www.youtube.com/shorts/$id", "youtube", "someone", "t", name),
            Uri.parse("content://media/external/video/media/$id"), "youtube $id")

    @Before
    fun mainScreen() {
        Settings.prefs.edit().putString("terms_version", "2").commit()
        activity = Phone.launch().get()
        Phone.idle(3200)
    }

    @Test
    fun linksFieldDownloadPasteAndClear() {
        Phone.tap(activity, "Download")
        assertEquals("Paste at least one link first.", toast())
        assertNull(startedUrls())
        Phone.tap(activity, "Paste")
        assertEquals("There's nothing to paste.", toast())
        clipboard("look https://www.tiktok.com/@a/video/1")
        Phone.tap(activity, "Paste")
        assertEquals("look https://www.tiktok.com/@a/video/1", field().text.toString())
        assertFalse(Phone.find(activity, "Cancel")!!.isEnabled)
        Phone.tap(activity, "Download")
        assertEquals(listOf("https://www.tiktok.com/@a/video/1"), startedUrls())
        Phone.tap(activity, "Clear")
        assertEquals("", field().text.toString())
    }

    @Test
    fun copiedLinksAreOfferedWhenTheAppComesForward() {
        // A link copied before launch is offered on the first showing, and Not Now dismisses the
        // offer. After two links are copied, pause and resume bring the offer back with a count of
        // 2.
        clipboard("https://www.youtube.com/shorts/abc")
        val controller = Phone.launch()
        activity = controller.get()
        Phone.idle(3200)
        Phone.tap(activity, "Not Now")
        assertFalse(shown("Download the link you copied?"))
        clipboard("https://x.com/a/status/1 https://x.com/a/status/2")
        controller.pause().resume()
        Phone.idle()
        assertTrue(shown("Download the 2 links you copied?"))
        val prompt = Phone.find(activity, "Download the 2 links you copied?")!!.parent as ViewGroup
        // The Download button is looked up inside the prompt, because the screen has another one.
        Phone.views(prompt).first { it is android.widget.Button && (it as android.widget.Button).text == "Download" }.performClick()
        Phone.idle()
        assertEquals(listOf("https://x.com/a/status/1", "https://x.com/a/status/2"), startedUrls())
        assertFalse(shown("Download the 2 links you copied?"))
    }

    @Test
    fun clipRowsPlayRemoveClearAndComeBackAfterARestart() {
        Library.add(clip("someone - a.mp4", "a"))
        Library.add(clip("someone - b.mp4", "b"))
        // The content Uris point to no real file, so each row shows "Not on the phone any more";
        // the test waits up to 10 s for that text.
        assertTrue(Phone.until(10_000) { shown("Not on the phone any more") })
        assertTrue(shown("someone - a.mp4"))
        // Play is the row's first button (a drawn triangle).
        var row: View = Phone.find(activity, "someone - a.mp4")!!
        // The loop climbs to the long-clickable row. Play is its first clickable view other than
        // the row itself.
        while (!row.isLongClickable) row = row.parent as View
        Phone.views(row).first { it.hasOnClickListeners() && it !== row }.performClick()
        assertEquals(Intent.ACTION_VIEW, startedActivity().action)
        row.performLongClick()
        Phone.idle()
        Phone.tap(activity, "Remove from List")
        assertFalse(shown("someone - a.mp4"))
        // Removing a clip also drops its archive line, so the same link can be downloaded again.
        assertFalse(Library.archive.readText().contains("youtube a"))
        (Phone.app as ReactGrabApp).onCreate()
        // Running onCreate again reads the list back from the files, and only b remains.
        assertEquals(listOf("someone - b.mp4"), Grab.clips.value.map { it.credit.filename })
        Phone.idle()
        Phone.tap(activity, "Clear List")
        // Clear List first asks for confirmation, and only the dialog's Clear empties the list.
        assertTrue(shown("Saved files stay on the phone."))
        Phone.tap(activity, "Clear")
        assertTrue(shown("No clips yet."))
    }

    @Test
    fun creditsCopyAndSaveOverwriting() {
        Library.add(clip("someone - a.mp4", "a"))
        Phone.idle()
        Phone.tap(activity, "Copy Credits")
        // For this clip, the copied credits text equals its file name.
        assertEquals("someone - a.mp4", clipboardText())
        Phone.tap(activity, "Save credits.csv")
        assertEquals("Saved to Download/ReactGrab/credits.csv", toast())
        val saved = Settings.prefs.getString("saved_credits_uri", null)
        Phone.tap(activity, "Save credits.csv")
        assertEquals("Saved to Download/ReactGrab/credits.csv", toast())
        // A second save reuses the stored Uri, so it overwrites the same file instead of creating
        // another.
        assertEquals(saved, Settings.prefs.getString("saved_credits_uri", null))
        val text = Phone.app.contentResolver.openInputStream(Uri.parse(saved))!!.reader().readText()
        assertEquals("\ufeffdate,source_url,platform,creator_handle,title,filename", text.lines()[0].trim())
        // The header with its BOM plus a single row shows that the second save replaced the
        // content and did not append to it.
        assertEquals(2, text.trim().lines().size)
    }

    @Test
    fun settingsAreSavedReadBackAndReset() {
        // The progress is set directly on the SeekBar; the tap picks 720p, and both switches are
        // flipped from their defaults.
        Phone.views(Phone.root(activity)).filterIsInstance<SeekBar>().single().progress = 7
        Phone.tap(activity, "720p")
        switchBeside("Wi-Fi only").performClick()
        switchBeside("Use my sign-ins when downloading").performClick()
        Phone.idle()
        assertTrue(shown("Wait between downloads: 7 seconds"))
        // The in-memory delay is zeroed, so getting 7 back after onCreate proves the value was
        // read from prefs.
        Settings.delaySeconds.value = 0
        (Phone.app as ReactGrabApp).onCreate()
        assertEquals(listOf(7, 720, true, false),
            listOf(Settings.delaySeconds.value, Settings.maxHeight.value, Settings.wifiOnly.value, Settings.useLogins.value))
        // Reset takes two taps. It restores 3, 0, false and true, and it also rewrites "delay" in
        // prefs.
        Phone.tap(activity, "Reset Settings")
        Phone.tap(activity, "Tap Again to Reset")
        assertEquals("Settings reset.", toast())
        assertEquals(listOf(3, 0, false, true),
            listOf(Settings.delaySeconds.value, Settings.maxHeight.value, Settings.wifiOnly.value, Settings.useLogins.value))
        assertEquals(3, Settings.prefs.getInt("delay", -1))
        assertTrue(shown("Wait between downloads: 3 seconds"))
    }

    @Test
    fun logShowHideAndCopy() {
        // Invoking the log adds a line. Show and Hide toggle whether the whole log text is on
        // screen.
        Grab.log("queued   https://example.org/v")
        Phone.tap(activity, "Show")
        assertTrue(shown(Grab.log.value))
        Phone.tap(activity, "Copy")
        assertEquals(Grab.log.value, clipboardText())
        Phone.tap(activity, "Hide")
        assertFalse(shown(Grab.log.value))
    }

    @Test
    fun footerDialogsAndLinks() {
        // The Folder dialog closes with OK, the terms with Back, and the licences with OK.
        Phone.tap(activity, "Folder")
        assertTrue(shown("Clips are saved to Movies/ReactGrab on this phone."))
        Phone.tap(activity, "OK")
        Phone.tap(activity, "Terms")
        assertTrue(shown(TermsKt.TERMS_TEXT))
        activity.onBackPressed()
        Phone.idle()
        assertFalse(shown(TermsKt.TERMS_TEXT))
        Phone.tap(activity, "Licences")
        assertTrue(shown("FFmpeg 7.1.5"))
        assertTrue(shown("The Unlicense \u00b7 https://github.com/yt-dlp/yt-dlp"))
        Phone.tap(activity, "OK")
        Phone.tap(activity, "Downloads failing?")
        // The help link opens a view whose URL ends in #troubleshooting.
        assertTrue(startedActivity().dataString!!.endsWith("#troubleshooting"))
        Phone.tap(activity, "samplestudio.example")
        assertEquals("https://samplestudio.example", startedActivity().dataString)
    }

    @Test
    fun aSavedClipShowsItsLengthOpensInAnEditorAndIsDeletedOnceTheSystemAsks() {
        // ffmpeg makes a 2 s H.264 clip, and saveVideo returns the Uri and name it was saved
        // under.
        val made = File(Phone.app.cacheDir, "c.mp4")
        ProcessBuilder("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", "testsrc=d=2:s=64x48", "-c:v", "libx264",
            "-pix_fmt", "yuv420p", made.path).start().waitFor()
        val (uri, name) = Library.saveVideo(made, "someone - c.mp4")!!
        // A fake editor activity is registered for editIntent(uri), so the edit intent resolves.
        shadowOf(Phone.app.packageManager).addResolveInfoForIntent(editIntent(uri),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "editor"; this.name = "Edit" } })
        Library.add(Clip(Credit("d", "u", "youtube", "someone", "t", name), uri, "youtube c"))
        // The 2 s clip's length is shown as "0:02".
        assertTrue(Phone.until(10_000) { shown("0:02") })
        (Phone.views(Phone.root(activity)).single { it.tag == "ic_edit" }.parent as View).performClick()
        assertEquals(Intent.ACTION_EDIT, startedActivity().action)
        var row: View = Phone.views(Phone.root(activity)).first { (it as? TextView)?.text == name }
        while (!row.isLongClickable) row = row.parent as View
        row.performLongClick()
        Phone.idle()
        Phone.tap(activity, "Delete")
        // Phone answers the system's delete request as granted. After that, the toast appears, the
        // row is gone and the MediaStore query returns no rows.
        Phone.answerDeleteRequest(activity, true)
        assertEquals("Clip deleted.", toast())
        assertFalse(shown(name))
        assertEquals(0, Phone.app.contentResolver.query(uri, null, null, null, null)!!.count)
    }
}
