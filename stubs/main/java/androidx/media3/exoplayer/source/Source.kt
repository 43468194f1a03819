// Stand-in for media3 exoplayer's MediaSource.MediaPeriodId and MediaLoadData: declarations only.
package androidx.media3.exoplayer.source

interface MediaSource {
    class MediaPeriodId
}

class MediaLoadData
