/*
 * Drives the app under Robolectric against a local HTTP server to check four flows: sharing text
 * into the app, signing in to a site and the cookie file the download service writes, updating the
 * downloader with checksum checks, and offering an app update. The server answers each request
 * with the bytes stored in files under the request path, or 404, so each test fills that map
 * before it triggers the step it checks. The share and update helpers reset toasts first, so the
 * latest toast is that action's message. mainScreen stores terms version 2 before launching; the
 * first test shows that without it, a shared link opens an activity instead of starting the
 * download service.
 */
package com.obsatec.reactgrab

import android.app.Activity
import android.content.Intent
import android.webkit.CookieManager
import com.obsatec.reactgrab.host.Phone
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.net.InetSocketAddress
import java.security.MessageDigest

@RunWith(RobolectricTestRunner::class)
class ShareSignInUpdateTest {
    private val files = HashMap<String, ByteArray>()
    /**
     * Port 0 lets the system pick a free port, which base reads back from server.address.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { ex ->
            val body = files[ex.requestURI.path]
            // A length of -1 tells HttpServer that no body follows, which suits the 404 case.
            ex.sendResponseHeaders(if (body == null) 404 else 200, if (body == null) -1 else body.size.toLong())
            body?.let { ex.responseBody.write(it) }
            ex.close()
        }
        start()
    }
    private val base = "http://127.0.0.1:${server.address.port}"

    /**
     * JUnit makes a new instance for each test, so each test gets its own server and files map,
     * and this stops that server at once.
     */
    @After
    fun stop() = server.stop(0)

    private fun toast() = ShadowToast.getTextOfLatestToast()
    /**
     * Lowercase hex, two digits per byte, in the form that the SHA2-256SUMS lines below pair with
     * a file name ("hash  yt-dlp").
     */
    private fun sha(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

    private fun share(text: String) {
        ShadowToast.reset()
        Robolectric.buildActivity(ShareActivity::class.java, Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)).setup()
    }

    private fun mainScreen(): Activity {
        Settings.prefs.edit().putString("terms_version", "2").commit()
        return Phone.launch().get().also { Phone.idle(3200) }
    }

    @Test
    fun shareWithoutALinkAKnownPlatformOrAnother() {
        Phone.boot()
        // Text with no URL gives a toast and starts nothing.
        share("nothing here")
        assertEquals("ReactGrab didn't find a link in what was shared.", toast())
        assertNull(shadowOf(Phone.app).nextStartedActivity)
        // Phone.boot never stores a terms version, so the link goes to an activity as its "links"
        // extra, and the terms stay unaccepted.
        share("watch https://www.tiktok.com/@a/video/1")
        assertEquals(Settings.prefs.getString("terms_version", null), null)
        assertEquals("https://www.tiktok.com/@a/video/1", shadowOf(Phone.app).nextStartedActivity.getStringExtra("links"))
        Settings.prefs.edit().putString("terms_version", "2").commit()
        // Once the terms are accepted, both links go straight to the service as "urls", and the
        // toast counts them.
        share("https://www.tiktok.com/@a/video/1 https://youtu.be/x")
        assertEquals("ReactGrab is downloading 2 clips.", toast())
        assertEquals(listOf("https://www.tiktok.com/@a/video/1", "https://youtu.be/x"), shadowOf(Phone.app).nextStartedService.getStringArrayListExtra("urls"))
        // Even with the terms accepted, a plain file link outside those sites still goes to an
        // activity.
        share("https://example.org/clip.mp4")
        assertEquals("https://example.org/clip.mp4", shadowOf(Phone.app).nextStartedActivity.getStringExtra("links"))
    }

    @Test
    fun signInStatusSignOutAndTheCookieFile() {
        val activity = mainScreen()
        Phone.tap(activity, "Sign in") // the last site's: X
        val login = shadowOf(Phone.app).nextStartedActivity
        assertEquals(LoginActivity::class.java.name to "X", login.component!!.className to login.getStringExtra("site"))
        val screen = Robolectric.buildActivity(LoginActivity::class.java, login).setup().get()
        assertEquals("https://x.com/i/flow/login", shadowOf(screen.web).lastLoadedUrl)
        Phone.tap(screen, "Done")
        assertTrue(screen.isFinishing)
        // This cookie stands in for what the web sign-in would leave behind; the fresh launch then
        // shows the site as signed in.
        CookieManager.getInstance().setCookie("https://www.x.com/", "auth_token=s1")
        val main = Phone.launch().get().also { Phone.idle(3200) }
        assertTrue(Phone.find(main, "Signed in") != null)
        // An empty url list still makes the service write the cookie file, which uses the Netscape
        // cookies.txt columns: domain, subdomains flag, path, secure flag, expiry, name, value.
        Phone.app.startService(Intent(Phone.app, DownloadService::class.java).putStringArrayListExtra("urls", arrayListOf()))
        Phone.services()
        assertTrue(Logins.cookieFile(Phone.app).readText().contains(".x.com\tTRUE\t/\tTRUE\t"))
        assertTrue(Logins.cookieFile(Phone.app).readText().contains("\tauth_token\ts1\n"))
        Phone.tap(main, "Sign out")
        assertFalse(Logins.signedIn(Logins.sites.last()))
        assertTrue(Phone.find(main, "Signed in") == null)
        // With sign-ins turned off, a fresh cookie no longer reaches the service, and a stale file
        // is deleted when the app is created again.
        setUseSignIns(false)
        CookieManager.getInstance().setCookie("https://www.x.com/", "auth_token=s2")
        Phone.app.startService(Intent(Phone.app, DownloadService::class.java).putStringArrayListExtra("urls", arrayListOf()))
        Phone.services()
        assertNull(DownloadService.cookieFile)
        Logins.cookieFile(Phone.app).writeText("left over")
        (Phone.app as ReactGrabApp).onCreate()
        assertFalse(Logins.cookieFile(Phone.app).exists())
    }

    @Test
    fun updateDownloaderUpToDateNewerDamagedOrOffline() {
        val activity = mainScreen()
        // Points the release lookup at the local server.
        System.setProperty("reactgrab.ytdlp.releases", base)
        fun update(): String {
            ShadowToast.reset()
            Phone.tap(activity, "Update Downloader")
            // Waits up to Phone.until's default of 60 seconds for the result toast.
            Phone.until { toast() != null }
            return toast()
        }
        // The button stays disabled while a grab runs.
        Grab.running.value = true
        Phone.idle()
        assertFalse(Phone.find(activity, "Update Downloader")!!.isEnabled)
        Grab.running.value = false
        Phone.idle()
        val current = Engine.version(Engine.ytdlp)
        // The published checksum matches the installed binary, so no /yt-dlp file needs to be
        // served.
        files["/SHA2-256SUMS"] = "${sha(Engine.ytdlp.readBytes())}  yt-dlp\n".toByteArray()
        assertEquals("The downloader is up to date (version $current).", update())
        val damaged = "print('2099.01.01')\n".toByteArray()
        files["/yt-dlp"] = damaged
        // A checksum mismatch must be reported, and Engine.updated must not be left behind.
        files["/SHA2-256SUMS"] = "${sha("other".toByteArray())}  yt-dlp\n".toByteArray()
        assertTrue(update().startsWith("Couldn't update the downloader: the download was damaged"))
        assertFalse(Engine.updated.exists())
        files["/SHA2-256SUMS"] = "${sha(damaged)}  yt-dlp\n".toByteArray()
        // Once the checksum matches, the served script is accepted, and the version it prints
        // shows in the toast, the log and the version line.
        assertEquals("Updated the downloader to version 2099.01.01.", update())
        assertTrue(Grab.log.value.contains("Updated the downloader to version 2099.01.01."))
        assertTrue(Phone.texts(activity).contains("Version 0.2.0.2 \u00b7 Downloader 2099.01.01"))
        // With the server stopped, the update fails with a connection error.
        server.stop(0)
        assertTrue(update().startsWith("Couldn't update the downloader: "))
    }

    @Test
    fun appUpdateOfferedForANewerVersionCodeAndRestored() {
        Phone.boot()
        System.setProperty("reactgrab.updates.url", "$base/app.json")
        files["/app.json"] = """{"version":"0.2.0.2","versionCode":20002,"page":"$base/p","apk":"$base/a.apk"}""".toByteArray()
        AppUpdates.check()
        assertNull(AppUpdates.available.value)
        files["/app.json"] = """{"version":"0.3.0","versionCode":20003,"page":"$base/p","apk":"$base/a.apk"}""".toByteArray()
        AppUpdates.check()
        val activity = mainScreen()
        Phone.tap(activity, "Version 0.3.0 Available")
        assertEquals("$base/a.apk", shadowOf(Phone.app).nextStartedActivity.dataString)
        assertTrue(toast().startsWith("Downloading the update"))
        // The value is cleared and the server serves nothing, so onCreate must restore the offer
        // from what the app stored.
        AppUpdates.available.value = null
        files.clear()
        (Phone.app as ReactGrabApp).onCreate()
        assertEquals("0.3.0", AppUpdates.available.value?.version)
    }
}
