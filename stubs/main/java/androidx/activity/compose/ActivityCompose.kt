// Stand-in for androidx.activity.compose: setContent runs the stand-in composer in the activity,
// and launchers register with the activity's real ActivityResultRegistry.
package androidx.activity.compose

import android.widget.FrameLayout
import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContract
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Disposable
import androidx.compose.runtime.GapComposer
import androidx.compose.runtime.currentComposer
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner

fun ComponentActivity.setContent(content: @Composable () -> Unit) {
    val root = FrameLayout(this)
    setContentView(root)
    val composer = GapComposer.start(this, root, content)
    // Unlike the library's setContent, which adds no back callback, this stub enables Back only
    // while a dialog's dismiss action is set and sends Back there.
    val back = object : OnBackPressedCallback(false) {
        override fun handleOnBackPressed() {
            composer.dismiss?.invoke()
        }
    }
    onBackPressedDispatcher.addCallback(this, back)
    root.viewTreeObserver.addOnGlobalLayoutListener { back.isEnabled = composer.dismiss != null }
    lifecycle.addObserver(object : DefaultLifecycleObserver {
        override fun onDestroy(owner: LifecycleOwner) = composer.dispose()
    })
}

class ManagedActivityResultLauncher<I, O> : Disposable {
    var onResult: (O) -> Unit = {}
    lateinit var launcher: ActivityResultLauncher<I>

    fun launch(input: I) = launcher.launch(input)

    override fun dispose() = launcher.unregister()
}

private var keys = 0

@Composable
fun <I, O> rememberLauncherForActivityResult(contract: ActivityResultContract<I, O>, onResult: (O) -> Unit): ManagedActivityResultLauncher<I, O> {
    val registry = (currentComposer.context as ComponentActivity).activityResultRegistry
    val managed = currentComposer.slot(onResult, emptyList()) {
        ManagedActivityResultLauncher<I, O>().also { m -> m.launcher = registry.register("launcher#${keys++}", contract) { m.onResult(it) } }
    }
    managed.onResult = onResult
    return managed
}
