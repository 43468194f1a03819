package com.obsatec.reactgrab

import android.content.Context
import android.content.Intent
import com.obsatec.reactgrab.core.cleanUrls
import com.obsatec.reactgrab.core.csvLine
import kotlinx.coroutines.flow.MutableStateFlow

/** The log text the Log section shows; calling it adds a line. */
class LogFlow : MutableStateFlow<String> by MutableStateFlow("") {
    @Synchronized
    operator fun invoke(line: String) {
        value = if (value.isEmpty()) line else value + "\n" + line
    }
}

/** What the screen shows of the downloads: the clips, the log and the running job. */
object Grab {
    /** Newest first. */
    val clips = MutableStateFlow<List<Clip>>(emptyList())
    val log = LogFlow()
    val status = MutableStateFlow("")
    val progress = MutableStateFlow(0f)
    /** True while DownloadService's worker runs. */
    val running = MutableStateFlow(false)

    /** Starts DownloadService on the links in [text], one per line. */
    fun start(context: Context, text: String) {
        val urls = cleanUrls(text)
        if (urls.isEmpty()) {
            toast(context, "Paste at least one link first.")
            return
        }
        context.startForegroundService(
            Intent(context, DownloadService::class.java)
                .putStringArrayListExtra("urls", ArrayList(urls))
        )
    }

    /** Removes [clip] from the list; the saved file stays. */
    fun forget(clip: Clip) = Library.remove(clip)

    /** Empties the list, credits.csv (down to its header) and the download archive. */
    fun clearClips() = synchronized(Library) {
        Library.file.writeText(csvLine(Library.COLUMNS))
        Library.archive.writeText("")
        clips.value = emptyList()
    }
}
