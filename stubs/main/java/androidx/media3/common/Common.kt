// Stand-in for media3 common's MediaItem, MimeTypes, Format, Player and Timeline: only what the app calls.
package androidx.media3.common

import android.net.Uri

class MediaItem private constructor(@JvmField val uri: Uri) {
    companion object {
        @JvmStatic
        fun fromUri(uri: Uri) = MediaItem(uri)
    }
}

object MimeTypes {
    const val VIDEO_H264 = "video/avc"
    const val AUDIO_AAC = "audio/mp4a-latm"
}

class Format

interface Player {
    val currentTimeline: Timeline
}

class Timeline {
    class Period
}
