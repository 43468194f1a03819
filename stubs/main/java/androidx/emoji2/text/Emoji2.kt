// Stand-in for emoji2's FontRequestEmojiCompatConfig and its loader callback: declarations only, fields as the app reads them.
package androidx.emoji2.text

import androidx.tracing.Trace
import java.util.concurrent.Executor
import java.util.concurrent.ThreadPoolExecutor

class FontRequestEmojiCompatConfig(@JvmField val mMetadataLoader: MetadataRepoLoader) {
    interface MetadataRepoLoader {
        fun load(callback: LoaderCallback)
    }

    abstract class LoaderCallback

    class FontRequestMetadataLoader : MetadataRepoLoader {
        @JvmField val mLock = Any()
        @JvmField var mExecutor: Executor? = null
        override fun load(callback: LoaderCallback) {}
    }
}

class `EmojiCompatInitializer$BackgroundDefaultLoader$1`(trace: Trace, executor: ThreadPoolExecutor) :
    FontRequestEmojiCompatConfig.LoaderCallback()
