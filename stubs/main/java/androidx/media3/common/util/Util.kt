// Stand-in for media3 common util's Log and ListenerSet: declarations the app's compiled pieces name.
package androidx.media3.common.util

object Log {
    @JvmStatic
    fun e(tag: String, message: String, throwable: Throwable?) {
        android.util.Log.e(tag, message, throwable)
    }
}

class ListenerSet {
    fun queueEvent(eventFlag: Int, event: Any) {}
    fun flushEvents() {}
}
