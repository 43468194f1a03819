// Stand-in for media3 exoplayer's MediaPeriodQueue and MediaSourceList: declarations only, fields as the app reads them.
package androidx.media3.exoplayer

import androidx.media3.exoplayer.analytics.DefaultAnalyticsCollector

class MediaPeriodQueue(@JvmField val analyticsCollector: DefaultAnalyticsCollector)

class MediaSourceList(@JvmField val eventListener: DefaultAnalyticsCollector) {
    class ForwardingEventListener(@JvmField val `this$0`: MediaSourceList)
}
