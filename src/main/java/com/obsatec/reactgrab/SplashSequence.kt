package com.obsatec.reactgrab

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Drives the splash screen's timing: fades the logo in, keeps it up until
 * at least 1.2 s after start, then waits for the engine until at most
 * 3 s after start, and finally calls [onDone].
 */
suspend fun splashSequence(logoAlpha: Animatable<Float, *>, onDone: () -> Unit) {
    val start = System.currentTimeMillis()
    // The 700 ms fade counts toward the 1.2 s hold, since both are measured from start.
    logoAlpha.animateTo(1f, tween(700))
    // Logo appears, holds until 1.2 seconds after start at minimum.
    delay((1200L - (System.currentTimeMillis() - start)).coerceAtLeast(0))
    // Then wait for the engine, but no longer than 3 seconds after start.
    withTimeoutOrNull((3000L - (System.currentTimeMillis() - start)).coerceAtLeast(0)) {
        awaitEngine()
    }
    onDone()
}
