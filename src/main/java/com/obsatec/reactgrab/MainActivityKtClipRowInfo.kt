@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST", "CANNOT_OVERRIDE_INVISIBLE_MEMBER", "EXPOSED_SUPER_CLASS")

package com.obsatec.reactgrab

import android.content.Context
import android.util.Size

import androidx.compose.foundation.gestures.`TapGestureDetectorKt$processTapGesture$6`
import androidx.compose.foundation.text.input.internal.CursorAnimationState
import androidx.compose.ui.graphics.asImageBitmap

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlin.jvm.functions.Function2

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * A suspend lambda with two bodies. classId 0 loads a clip's thumbnail and duration, and classId 1
 * restarts a cursor animation job. first and second hold the context and the clip (0), or the
 * scope and the cursor state (1).
 */
class MainActivityKtClipRowInfo private constructor(
    @JvmField val classId: Byte,
    @JvmField var first: Any?,
    @JvmField val second: Any?,
    continuation: Continuation<Any?>?
) : SuspendLambda(2, continuation), Function2<Any?, Any?, Any?> {

    constructor(context: Context, clip: Clip, continuation: Continuation<Any?>?) :
        this(0, context, clip, continuation)

    constructor(state: CursorAnimationState, continuation: Continuation<Any?>?) :
        this(1, null, state, continuation)

    override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> {
        return when (classId.toInt()) {
            0 -> MainActivityKtClipRowInfo(
                first as Context,
                second as Clip,
                completion as Continuation<Any?>
            ) as Continuation<Unit>
            else -> {
                val continuation = MainActivityKtClipRowInfo(
                    second as CursorAnimationState,
                    completion as Continuation<Any?>
                )
                // For classId 1, the scope passed to create is kept in first, and invokeSuspend
                // later reads it as the CoroutineScope.
                continuation.first = value
                continuation as Continuation<Unit>
            }
        }
    }

    override fun invoke(p0: Any?, p1: Any?): Any? {
        val scope = p0 as CoroutineScope
        val continuation = p1 as Continuation<*>
        // Each call builds a fresh instance, so the receiver itself is never resumed.
        return (create(scope, continuation) as MainActivityKtClipRowInfo).invokeSuspend(Result.success(Unit))
    }

    override fun invokeSuspend(result: Result<Any?>): Any? {
        when (classId.toInt()) {
            0 -> {
                // getOrThrow rethrows a failure passed in on resume before any work starts.
                result.getOrThrow()
                val context = first as Context
                // A clip without a uri returns two nulls and never touches the content resolver.
                val uri = (second as Clip).uri ?: return Pair(null, null)
                // Thumbnail and duration are each null when they cannot be read.
                val thumbnail = runCatching {
                    context.contentResolver.loadThumbnail(uri, Size(176, 256), null).asImageBitmap()
                }.getOrNull()
                val duration = runCatching {
                    // The duration is the first row's value; there is none when the query returns
                    // no cursor or no rows. use closes the cursor.
                    context.contentResolver.query(uri, arrayOf("duration"), null, null, null)?.use { cursor ->
                        if (cursor.moveToFirst()) cursor.getLong(0) else null
                    }
                }.getOrNull()
                return Pair(thumbnail, duration)
            }
            else -> {
                result.getOrThrow()
                val scope = first as CoroutineScope
                val state = second as CursorAnimationState
                // The previous job is taken out atomically and handed to the new coroutine, which
                // is launched before it is installed.
                val previousJob = state.animationJob.getAndSet(null) as Job?
                val animationJob = state.animationJob
                val newJob = scope.launch(
                    block = `TapGestureDetectorKt$processTapGesture$6`(previousJob, state, null, 3.toByte())
                        as suspend CoroutineScope.() -> Unit
                )
                // Install the new job unless another one was installed meanwhile; then the new job
                // is cancelled, so it doesn't run beside the installed one.
                while (true) {
                    if (animationJob.compareAndSet(null, newJob)) {
                        return true
                    }
                    // If the slot is empty again after a failed compareAndSet, the loop retries.
                    if (animationJob.get() != null) {
                        newJob.cancel()
                        return false
                    }
                }
            }
        }
    }
}
