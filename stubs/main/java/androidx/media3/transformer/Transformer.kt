// Stand-in for media3's Transformer (converts to H.264/AAC MP4 with the machine's ffmpeg) and the transformer declarations the app names.
package androidx.media3.transformer

import android.content.Context
import android.graphics.Bitmap
import android.media.metrics.EditingEndedEvent
import android.media.metrics.EditingSession
import android.media.metrics.MediaItemInfo
import android.os.Handler
import android.os.Looper
import android.util.SparseIntArray
import androidx.media3.common.Format
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.util.ListenerSet
import com.google.common.collect.ImmutableList
import java.io.IOException

class Transformer private constructor(
    private val videoEncoder: String,
    private val audioEncoder: String,
    looper: Looper,
    private val callbacks: List<Listener>,
) {
    interface Listener {
        fun onCompleted(composition: Composition, exportResult: ExportResult) {}
        fun onError(composition: Composition, exportResult: ExportResult, exportException: ExportException) {}
    }

    class Builder(context: Context) {
        private var looper: Looper? = null
        private var videoMimeType = MimeTypes.VIDEO_H264
        private var audioMimeType = MimeTypes.AUDIO_AAC
        private val listeners = ArrayList<Listener>()

        fun setLooper(looper: Looper) = apply { this.looper = looper }
        fun setVideoMimeType(mimeType: String) = apply { videoMimeType = mimeType }
        fun setAudioMimeType(mimeType: String) = apply { audioMimeType = mimeType }
        fun addListener(listener: Listener) = apply { listeners += listener }

        fun build() = Transformer(
            requireNotNull(ENCODERS[videoMimeType]) { "unsupported video type $videoMimeType" },
            requireNotNull(ENCODERS[audioMimeType]) { "unsupported audio type $audioMimeType" },
            looper ?: Looper.myLooper() ?: Looper.getMainLooper(),
            listeners.toList(),
        )
    }

    private val handler = Handler(looper)
    @Volatile private var process: Process? = null
    @Volatile private var cancelled = false

    @JvmField val exportResultBuilder = ExportResult.Builder()
    @JvmField var transformerState = 0
    @JvmField var remuxingMuxerWrapper: MuxerWrapper? = null
    @JvmField var transformerInternal: TransformerInternal? = null
    @JvmField var composition: Composition? = null
    @JvmField var outputFilePath: String? = null
    @JvmField val muxerFactory: Any? = null
    @JvmField val componentListener: Any? = null
    @JvmField val listeners = ListenerSet()
    @JvmField val editingMetricsCollector: EditingMetricsCollector? = null

    /** Converts the file [mediaItem] points at into an MP4 at [path] on a background thread. */
    fun start(mediaItem: MediaItem, path: String) {
        // Unlike media3, which throws if start is called off the application thread or while
        // another export is running, this stub checks neither: it reads the URI's path as a local
        // file and runs the conversion as an external ffmpeg process rather than on device codecs.
        val input = requireNotNull(mediaItem.uri.path) { "not a file: ${mediaItem.uri}" }
        val current = Composition()
        composition = current
        outputFilePath = path
        exportResultBuilder.reset()
        transformerState = 1
        val command = listOf(
            System.getProperty("reactgrab.ffmpeg") ?: "ffmpeg", "-nostdin", "-hide_banner", "-nostats",
            "-loglevel", "error", "-y", "-i", input, "-map", "0:v:0?", "-map", "0:a:0?",
            "-c:v", videoEncoder, "-pix_fmt", "yuv420p", "-vf", "scale=trunc(iw/2)*2:trunc(ih/2)*2",
            "-c:a", audioEncoder, "-movflags", "+faststart", "-f", "mp4", path,
        )
        Thread({ convert(command, current) }, "transformer").start()
    }

    private fun convert(command: List<String>, current: Composition) {
        var code = -1
        val output = try {
            val p = ProcessBuilder(command).redirectErrorStream(true).start()
            process = p
            if (cancelled) p.destroy()
            p.inputStream.bufferedReader().readText().also { code = p.waitFor() }
        } catch (e: IOException) {
            e.toString()
        }
        if (cancelled) return
        handler.post {
            if (cancelled) return@post
            transformerState = 0
            if (code == 0) {
                val result = exportResultBuilder.build()
                callbacks.forEach { it.onCompleted(current, result) }
            } else {
                val message = output.trim().lines().takeLast(5).joinToString("\n").ifEmpty { "ffmpeg exited with $code" }
                val exception = if (process == null) ExportException(message, 2000, "ERROR_CODE_IO_UNSPECIFIED")
                    else ExportException(message, 1000, "ERROR_CODE_UNSPECIFIED")
                exportResultBuilder.exportException = exception
                val result = exportResultBuilder.build()
                callbacks.forEach { it.onError(current, result, exception) }
            }
        }
    }

    /** Stops a running conversion; no listener is called for it afterwards. */
    fun cancel() {
        cancelled = true
        process?.destroy()
        transformerState = 0
    }

    fun startInternal(composition: Composition, muxerWrapper: MuxerWrapper, componentListener: Any?, initialTimestampOffsetUs: Long) {}
    fun maybeStopExportWatchdogTimer() {}
    fun canCollectEditingMetrics() = false
    /**
     * Always returns 0 and never writes the holder, unlike media3, which returns 0 (not started)
     * only when no export is running and otherwise reports progress.
     */
    fun getProgress(progressHolder: ProgressHolder) = 0

    private companion object {
        val ENCODERS = mapOf(MimeTypes.VIDEO_H264 to "libx264", MimeTypes.AUDIO_AAC to "aac")
    }
}

class Composition

class ExportException(message: String?, @JvmField val errorCode: Int, val errorCodeName: String) : Exception(message)

class ExportResult private constructor(@JvmField val processedInputs: ImmutableList<ProcessedInput>) {
    class ProcessedInput

    class Builder {
        @JvmField var optimizationResult = 0
        @JvmField var processedInputsBuilder: ImmutableList.Builder<ProcessedInput> = ImmutableList.builder()
        @JvmField var audioEncoderName: String? = null
        @JvmField var videoEncoderName: String? = null
        @JvmField var exportException: ExportException? = null

        fun reset() {
            optimizationResult = 0
            processedInputsBuilder = ImmutableList.builder()
            audioEncoderName = null
            videoEncoderName = null
            exportException = null
        }

        fun build() = ExportResult(processedInputsBuilder.build())
    }
}

class `Transformer$$ExternalSyntheticLambda1`(transformer: Transformer, result: ExportResult, exception: ExportException)

class TransformerInternal(@JvmField val listener: Listener, @JvmField val encoderFactory: EncoderFactory) {
    class Listener(@JvmField val strategy: Any?)
    class EncoderFactory(@JvmField val current: Any?, @JvmField val stack: Any?)
}

class MuxerWrapper(
    outputPath: String?, muxerFactory: Any?, listener: Any?, muxerMode: Int, appendFormat: Any?, dropSamples: Boolean
)

class ProgressHolder {
    @JvmField var progress = 0
}

class DefaultDecoderFactory(@JvmField val context: Context)

open class ImageAssetLoader {
    fun queueBitmapInternal(bitmap: Bitmap, format: Format) {}
}

class EditingMetricsCollector(@JvmField val metricsReporter: MetricsReporter) {
    class MetricsReporter {
        @JvmField var metricsReported = false
        @JvmField var editingSession: EditingSession? = null
        fun close() {}
    }

    fun createEditingEndedEventBuilder(finalState: Int) = EditingEndedEvent.Builder(finalState)

    companion object {
        @JvmField val ERROR_CODE_CONVERSION_MAP = SparseIntArray()

        @JvmStatic
        fun getInputMediaItemInfos(processedInputs: List<ExportResult.ProcessedInput>): List<MediaItemInfo> = emptyList()

        @JvmStatic
        fun getOutputMediaItemInfo(exportResult: ExportResult): MediaItemInfo = MediaItemInfo.Builder().build()
    }
}
