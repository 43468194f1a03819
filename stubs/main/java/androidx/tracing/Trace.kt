// Stand-in for androidx.tracing's Trace (artifact excluded): the one member the app calls.
package androidx.tracing

class Trace {
    fun onFailed(throwable: Throwable) {}
}
