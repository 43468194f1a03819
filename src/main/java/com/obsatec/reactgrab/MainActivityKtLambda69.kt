/*
 * Bundles seven unrelated callbacks into one Runnable, choosing the body by classId and reading
 * its inputs from first, second and third through casts. Branch 0 clears a boolean state and shows
 * a toast, 1 starts a floating text action mode, 2 loads emoji metadata on a given executor, 3
 * refreshes an analytics tracker's period queue, 4 forwards a downstream format change, and 5
 * queues a bitmap into an image asset loader. The last branch handles a failed export: for error
 * code 7003 in an active state it restarts the export, and otherwise it finishes the result,
 * notifies listeners, reports editing metrics and resets the transformer.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package com.obsatec.reactgrab

import android.content.Context
import android.graphics.Bitmap
import android.media.metrics.MediaItemInfo
import android.util.Pair
import android.view.ActionMode

import androidx.compose.foundation.text.contextmenu.internal.AndroidTextContextMenuToolbarProvider
import androidx.compose.foundation.text.contextmenu.internal.FloatingTextActionModeCallback
import androidx.compose.runtime.MutableState
import androidx.core.os.BundleKt
import androidx.emoji2.text.`EmojiCompatInitializer$BackgroundDefaultLoader$1`
import androidx.emoji2.text.FontRequestEmojiCompatConfig
import androidx.media3.common.Format
import androidx.media3.common.util.Log
import androidx.media3.exoplayer.MediaPeriodQueue
import androidx.media3.exoplayer.MediaSourceList
import androidx.media3.exoplayer.analytics.DefaultAnalyticsCollector
import androidx.media3.exoplayer.source.MediaLoadData
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.transformer.DefaultDecoderFactory
import androidx.media3.transformer.EditingMetricsCollector
import androidx.media3.transformer.ExportException
import androidx.media3.transformer.ExportResult
import androidx.media3.transformer.ImageAssetLoader
import androidx.media3.transformer.MuxerWrapper
import androidx.media3.transformer.ProgressHolder
import androidx.media3.transformer.Transformer
import androidx.media3.transformer.`Transformer$$ExternalSyntheticLambda1`
import androidx.media3.transformer.TransformerInternal
import androidx.tracing.Trace

import com.google.common.base.Splitter
import com.google.common.collect.ImmutableList

import java.util.Objects
import java.util.concurrent.ThreadPoolExecutor

/**
 * The three fields have no fixed types; each branch decides them through its casts, so a classId
 * paired with the wrong values throws ClassCastException in run.
 */
class MainActivityKtLambda69(
    @JvmField val first: Any?,
    @JvmField val second: Any?,
    @JvmField val third: Any?,
    @JvmField val classId: Byte
) : Runnable {

    override fun run() {
        when (classId.toInt()) {
            0 -> {
                val context = first as Context
                val message = second as String
                (third as MutableState<Boolean>).value = false
                toast(context, message)
            }
            1 -> {
                val provider = first as AndroidTextContextMenuToolbarProvider
                val actionCallback = second as AndroidTextContextMenuToolbarProvider.TextActionModeCallbackImpl
                val actionModeSession = third as AndroidTextContextMenuToolbarProvider.TextContextMenuSessionImpl
                // actionCallback is wrapped in a FloatingTextActionModeCallback, and
                // startActionMode returns null when the view starts no mode.
                val actionMode = provider.view.startActionMode(
                    FloatingTextActionModeCallback(actionCallback),
                    ActionMode.TYPE_FLOATING
                )
                // actionMode is stored even when null, replacing any earlier reference; with no
                // mode started, the session is closed so it does not stay open without a toolbar.
                provider.actionMode = actionMode
                if (actionMode == null) {
                    actionModeSession.close()
                }
            }
            2 -> {
                val factory = first as DefaultDecoderFactory
                val trace = second as Trace
                val executor = third as ThreadPoolExecutor
                // Any throwable in this block, including the missing-config case thrown below,
                // ends with trace.onFailed and the executor shut down.
                try {
                    val config = BundleKt.create(factory.context)
                    if (config == null) {
                        throw RuntimeException("EmojiCompat font provider not available on this device.")
                    }
                    val metadataLoader =
                        config.mMetadataLoader as FontRequestEmojiCompatConfig.FontRequestMetadataLoader
                    // The executor is set on the metadata loader while holding its mLock, before
                    // load is called with a callback carrying the same trace and executor.
                    synchronized(metadataLoader.mLock) { metadataLoader.mExecutor = executor }
                    config.mMetadataLoader.load(
                        `EmojiCompatInitializer$BackgroundDefaultLoader$1`(trace, executor)
                    )
                } catch (e: Throwable) {
                    trace.onFailed(e)
                    executor.shutdown()
                }
            }
            3 -> {
                val queue = first as MediaPeriodQueue
                val builder = second as ImmutableList.Builder<MediaSource.MediaPeriodId>
                val periodId = third as MediaSource.MediaPeriodId?
                val analyticsCollector = queue.analyticsCollector
                // The builder is built once and its list copied into the tracker's queue.
                val list = builder.build()
                val tracker = analyticsCollector.mediaPeriodQueueTracker
                val player = checkNotNull(analyticsCollector.player)
                tracker.mediaPeriodQueue = ImmutableList.copyOf(list)
                // With an empty list the playing and reading periods keep their earlier values;
                // otherwise the first period becomes the playing one, and periodId must be
                // non-null or checkNotNull throws.
                if (!list.isEmpty()) {
                    tracker.playingMediaPeriod = list[0]
                    tracker.readingMediaPeriod = checkNotNull(periodId)
                }
                // The current period is looked up in the new queue only when none is set, so an
                // existing value is kept.
                if (tracker.currentPlayerMediaPeriod == null) {
                    tracker.currentPlayerMediaPeriod =
                        DefaultAnalyticsCollector.MediaPeriodQueueTracker.findCurrentPlayerMediaPeriodInQueue(
                            player,
                            tracker.mediaPeriodQueue,
                            tracker.playingMediaPeriod,
                            tracker.period
                        )
                }
                // Timelines are refreshed last, after the queue and periods are in place, from the
                // player's current timeline.
                tracker.updateMediaPeriodTimelines(player.currentTimeline)
            }
            4 -> {
                val listener = first as MediaSourceList.ForwardingEventListener
                val window = second as Pair<*, *>
                val mediaLoadData = third as MediaLoadData
                // The pair's first element must be an Int and its second a nullable period id, or
                // these casts throw.
                listener.`this$0`.eventListener.onDownstreamFormatChanged(
                    window.first as Int,
                    window.second as MediaSource.MediaPeriodId?,
                    mediaLoadData
                )
            }
            // The splitter's strategy must hold an ImageAssetLoader; the bitmap and format are
            // passed to it unchanged.
            5 -> {
                val splitter = first as Splitter
                val bitmap = second as Bitmap
                val format = third as Format
                (splitter.strategy as ImageAssetLoader).queueBitmapInternal(bitmap, format)
            }
            else -> {
                val transformerInternal = first as TransformerInternal
                val builder = second as ImmutableList.Builder<ExportResult.ProcessedInput>
                val exportException = third as ExportException
                val listener = transformerInternal.listener
                val list = builder.build()
                val encoderFactory = transformerInternal.encoderFactory
                // Both encoder names may be null and are applied to the result below only when
                // set.
                val audioEncoderName = encoderFactory.current as String?
                val videoEncoderName = encoderFactory.stack as String?
                val transformer = listener.strategy as Transformer
                val exportResultBuilder = transformer.exportResultBuilder
                val errorCode = exportException.errorCode
                // A restart happens only for error code 7003 while transformerState is one of 1 to
                // 6; state 0, or any other code, goes on to report the failure.
                if (errorCode == 7003) {
                    val state = transformer.transformerState.toInt()
                    // An export in progress is restarted from scratch with a new muxer.
                    if (state == 5 || state == 6 || state == 1 || state == 2 || state == 3 || state == 4) {
                        // The old muxer wrapper and internal are dropped and the result builder
                        // reset before startInternal, so the new run carries no state from the
                        // failed one.
                        transformer.remuxingMuxerWrapper = null
                        transformer.transformerInternal = null
                        exportResultBuilder.reset()
                        exportResultBuilder.optimizationResult = 6
                        transformer.transformerState = 0
                        val composition = checkNotNull(transformer.composition)
                        transformer.startInternal(
                            composition,
                            MuxerWrapper(
                                Objects.requireNonNull(transformer.outputFilePath),
                                transformer.muxerFactory,
                                transformer.componentListener,
                                0,
                                null,
                                false
                            ),
                            transformer.componentListener,
                            0L
                        )
                        // Returning here skips all failure reporting, so listeners see no error
                        // for a restarted export.
                        return
                    }
                }
                // This run's processed inputs are appended to any already in the result builder.
                exportResultBuilder.processedInputsBuilder.addAll(list)
                if (audioEncoderName != null) {
                    exportResultBuilder.audioEncoderName = audioEncoderName
                }
                if (videoEncoderName != null) {
                    exportResultBuilder.videoEncoderName = videoEncoderName
                }
                exportResultBuilder.exportException = exportException
                // The watchdog timer is stopped before the result is built and handed to
                // listeners.
                transformer.maybeStopExportWatchdogTimer()
                val result = exportResultBuilder.build()
                val listeners = transformer.listeners
                // The event is queued and flushed at once, so listeners are notified before
                // metrics are collected and the state is reset.
                listeners.queueEvent(-1, `Transformer$$ExternalSyntheticLambda1`(transformer, result, exportException))
                listeners.flushEvents()
                if (transformer.canCollectEditingMetrics()) {
                    val holder = ProgressHolder()
                    // Progress is used only when getProgress returns 2; for example a holder
                    // progress of 40 gives a final percent of 40.0, and any other return gives -1,
                    // leaving the percent unset.
                    val progress = if (transformer.getProgress(holder) == 2) holder.progress else -1
                    val editingMetricsCollector = checkNotNull(transformer.editingMetricsCollector)
                    val metricsReporter = editingMetricsCollector.metricsReporter
                    // The export error code goes through ERROR_CODE_CONVERSION_MAP, with 1 for
                    // codes not in it.
                    val eventBuilder = editingMetricsCollector.createEditingEndedEventBuilder(3)
                        .setErrorCode(EditingMetricsCollector.ERROR_CODE_CONVERSION_MAP.get(errorCode, 1))
                    if (progress != -1) {
                        eventBuilder.setFinalProgressPercent(progress.toFloat())
                    }
                    val inputMediaItemInfos = EditingMetricsCollector.getInputMediaItemInfos(result.processedInputs)
                    for (i in 0 until inputMediaItemInfos.size) {
                        eventBuilder.addInputMediaItemInfo(inputMediaItemInfos[i] as MediaItemInfo)
                    }
                    eventBuilder.setOutputMediaItemInfo(EditingMetricsCollector.getOutputMediaItemInfo(result))
                    val event = eventBuilder.build()
                    // The ended event is reported at most once per reporter and only when an
                    // editing session exists; otherwise it is built and dropped.
                    if (!metricsReporter.metricsReported) {
                        val editingSession = metricsReporter.editingSession
                        if (editingSession != null) {
                            editingSession.reportEditingEndedEvent(event)
                            metricsReporter.metricsReported = true
                        }
                    }
                    // A failure while closing is logged and not rethrown, so the state reset below
                    // still runs.
                    try {
                        metricsReporter.close()
                    } catch (e: Exception) {
                        Log.e("EditingMetricsCollector", "error while closing the metrics reporter", e)
                    }
                }
                // The failure path ends with state 0 and no internal, the same values the restart
                // path sets before starting again.
                transformer.transformerState = 0
                transformer.transformerInternal = null
            }
        }
    }
}
