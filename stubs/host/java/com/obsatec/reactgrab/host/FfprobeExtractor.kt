// Stand-in for the phone's MediaExtractor (a Robolectric shadow, listed in robolectric.properties): reads a file's real tracks with ffprobe.
package com.obsatec.reactgrab.host

import android.media.MediaExtractor
import android.media.MediaFormat
import java.io.IOException
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(MediaExtractor::class)
class FfprobeExtractor {
    private var tracks: List<MediaFormat> = emptyList()

    @Implementation
    fun setDataSource(path: String) {
        val p = ProcessBuilder("ffprobe", "-v", "error", "-show_entries", "stream=codec_type,codec_name", "-of", "compact=p=0", path)
            .redirectErrorStream(true).start()
        val out = p.inputStream.bufferedReader().readLines()
        if (p.waitFor() != 0) throw IOException("Failed to instantiate extractor.")
        // Each format here carries only KEY_MIME, whereas Android's MediaExtractor also fills in
        // keys such as duration, width and height, or sample rate and channel count.
        tracks = out.map { line -> line.split('|').associate { it.substringBefore('=') to it.substringAfter('=') } }
            .filter { it["codec_type"] == "video" || it["codec_type"] == "audio" }
            .map { MediaFormat().apply { setString(MediaFormat.KEY_MIME, mime(it["codec_type"]!!, it["codec_name"].orEmpty())) } }
    }

    @Implementation
    fun getTrackCount(): Int = tracks.size

    @Implementation
    fun getTrackFormat(index: Int): MediaFormat = tracks[index]

    /** The names Android gives ffprobe's codecs. */
    private fun mime(type: String, codec: String) = when (codec) {
        "h264" -> "video/avc"
        "hevc" -> "video/hevc"
        "vp9" -> "video/x-vnd.on2.vp9"
        "vp8" -> "video/x-vnd.on2.vp8"
        "av1" -> "video/av01"
        "aac" -> "audio/mp4a-latm"
        "opus" -> "audio/opus"
        "vorbis" -> "audio/vorbis"
        "mp3" -> "audio/mpeg"
        else -> "$type/$codec"
    }
}
