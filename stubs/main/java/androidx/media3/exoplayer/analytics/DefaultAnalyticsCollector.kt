// Stand-in for media3 exoplayer's DefaultAnalyticsCollector: declarations only, members as the app calls them.
package androidx.media3.exoplayer.analytics

import androidx.media3.common.Player
import androidx.media3.common.Timeline
import androidx.media3.exoplayer.source.MediaLoadData
import androidx.media3.exoplayer.source.MediaSource.MediaPeriodId
import com.google.common.collect.ImmutableList

/**
 * Holds fields only; its update callbacks do nothing.
 */
class DefaultAnalyticsCollector {
    @JvmField val mediaPeriodQueueTracker = MediaPeriodQueueTracker()
    @JvmField var player: Player? = null

    fun onDownstreamFormatChanged(windowIndex: Int, mediaPeriodId: MediaPeriodId?, mediaLoadData: MediaLoadData) {}

    class MediaPeriodQueueTracker {
        @JvmField val period = Timeline.Period()
        @JvmField var mediaPeriodQueue: ImmutableList<MediaPeriodId> = ImmutableList.of()
        @JvmField var playingMediaPeriod: MediaPeriodId? = null
        @JvmField var readingMediaPeriod: MediaPeriodId? = null
        @JvmField var currentPlayerMediaPeriod: MediaPeriodId? = null

        fun updateMediaPeriodTimelines(timeline: Timeline) {}

        companion object {
            /**
             * Always null, unlike media3, which searches the queue.
             */
            @JvmStatic
            fun findCurrentPlayerMediaPeriodInQueue(
                player: Player, queue: ImmutableList<MediaPeriodId>, playing: MediaPeriodId?, period: Timeline.Period
            ): MediaPeriodId? = null
        }
    }
}
