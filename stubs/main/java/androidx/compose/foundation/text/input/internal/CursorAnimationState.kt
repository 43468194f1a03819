// Stand-in for Compose foundation's CursorAnimationState: declarations only (the animation job slot the app uses).
package androidx.compose.foundation.text.input.internal

import java.util.concurrent.atomic.AtomicReference

class CursorAnimationState {
    @JvmField val animationJob = AtomicReference<Any?>(null)
}
