package com.obsatec.reactgrab

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import com.obsatec.reactgrab.core.Platform
import com.obsatec.reactgrab.core.detectPlatform
import com.obsatec.reactgrab.core.extractUrls
import java.util.ArrayList

/**
 * Where "Share to ReactGrab" lands — a bounce with no UI of its own:
 * the shared text is read, the link(s) picked out of it, and either the
 * downloads start in the background (terms already accepted and every
 * link on a known platform) or the main screen opens with them filled in.
 */
class ShareActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Text comes before subject; a missing extra is skipped.
        val shared = listOfNotNull(
            intent.getStringExtra(Intent.EXTRA_TEXT),
            intent.getStringExtra(Intent.EXTRA_SUBJECT),
        ).joinToString("\n")
        val urls = extractUrls(shared)
        // With no link found, only a toast is shown and nothing opens.
        if (urls.isEmpty()) {
            Toast.makeText(
                this,
                "ReactGrab didn't find a link in what was shared.",
                Toast.LENGTH_LONG,
            ).show()
        } else if (Settings.prefs.getString("terms_version", null) == "2" &&
            // A link on no known platform opens the main screen instead.
            // Terms pending always open it too.
            urls.none { detectPlatform(it) == Platform.OTHER }
        ) {
            startForegroundService(
                Intent(this, DownloadService::class.java)
                    .putStringArrayListExtra("urls", ArrayList(urls))
            )
            // Example: one link gives "1 clip.", three give "3 clips."
            Toast.makeText(
                this,
                "ReactGrab is downloading " +
                    if (urls.size == 1) "1 clip."
                    else "${urls.size} clips.",
                Toast.LENGTH_SHORT,
            ).show()
        } else {
            startActivity(
                Intent(this, MainActivity::class.java)
                    .putExtra("links", urls.joinToString("\n"))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        }
        // Runs in every branch, so this UI-less activity always closes after handing off.
        finish()
    }
}
