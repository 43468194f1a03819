// Stand-in for Compose's Animatable: the value reaches the target once the animation's time has
// passed (no frames in between).
package androidx.compose.animation.core

import androidx.compose.runtime.mutableStateOf
import kotlinx.coroutines.delay

class TweenSpec(val durationMillis: Int)

fun tween(durationMillis: Int) = TweenSpec(durationMillis)

class Animatable<T, V>(initialValue: T, private val vector: V?) {
    private val state = mutableStateOf(initialValue)
    val value: T get() = state.value

    suspend fun animateTo(targetValue: T, animationSpec: TweenSpec = TweenSpec(300)) {
        delay(animationSpec.durationMillis.toLong())
        state.value = targetValue
    }
}

fun Animatable(initialValue: Float): Animatable<Float, Unit> = Animatable(initialValue, null)
