// Stand-in for a Compose foundation gestures compiled lambda the app names: declarations only.
package androidx.compose.foundation.gestures

import androidx.compose.foundation.text.input.internal.CursorAnimationState
import kotlin.coroutines.Continuation
import kotlinx.coroutines.Job

class `TapGestureDetectorKt$processTapGesture$6`(
    job: Job?, state: CursorAnimationState, continuation: Continuation<*>?, kind: Byte
) : (Any?, Any?) -> Any? {
    override fun invoke(p0: Any?, p1: Any?): Any? = throw UnsupportedOperationException()
}
