// Stand-in for Jetpack Compose's runtime: no compiler plugin; composables run as plain functions,
// one composer keeps remembered values by call site and builds the screen as Android views.
package androidx.compose.runtime

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlin.coroutines.CoroutineContext
import kotlin.reflect.KProperty

@Target(AnnotationTarget.FUNCTION, AnnotationTarget.TYPE, AnnotationTarget.TYPE_PARAMETER, AnnotationTarget.PROPERTY_GETTER)
annotation class Composable

interface Composer {
    companion object {
        val Empty = Any()
    }
}

interface State<out T> {
    val value: T
}

interface MutableState<T> : State<T> {
    override var value: T
}

/** A state whose writes redraw every screen on the main looper. */
open class SnapshotMutableState<T>(initial: T) : MutableState<T> {
    @Volatile
    private var current = initial
    override var value: T
        get() = current
        set(v) {
            if (v != current) {
                current = v
                GapComposer.invalidateAll()
            }
        }
}

class ParcelableSnapshotMutableIntState(initial: Int) : SnapshotMutableState<Int>(initial) {
    var intValue: Int
        get() = value
        set(v) { value = v }
}

operator fun <T> State<T>.getValue(thisObj: Any?, property: KProperty<*>): T = value

operator fun <T> MutableState<T>.setValue(thisObj: Any?, property: KProperty<*>, value: T) {
    this.value = value
}

fun <T> mutableStateOf(value: T): MutableState<T> = SnapshotMutableState(value)

fun mutableIntStateOf(value: Int): ParcelableSnapshotMutableIntState = ParcelableSnapshotMutableIntState(value)

val currentComposer: GapComposer get() = GapComposer.current!!

@Composable
fun <T> remember(calculation: () -> T): T = currentComposer.slot(calculation, emptyList(), calculation)

@Composable
fun <T> remember(key1: Any?, calculation: () -> T): T = currentComposer.slot(calculation, listOf(key1), calculation)

@Composable
fun <T> remember(key1: Any?, key2: Any?, key3: Any?, calculation: () -> T): T =
    currentComposer.slot(calculation, listOf(key1, key2, key3), calculation)

@Composable
fun LaunchedEffect(key1: Any?, block: suspend CoroutineScope.() -> Unit) {
    val composer = currentComposer
    composer.slot(block, listOf(key1)) { composer.scope.launch(block = block) }
}

interface ProduceStateScope<T> : MutableState<T>, CoroutineScope

@Composable
fun <T> produceState(initialValue: T, key1: Any?, producer: suspend ProduceStateScope<T>.() -> Unit): State<T> {
    val composer = currentComposer
    return composer.slot(producer, listOf(key1)) {
        val state = SnapshotMutableState(initialValue)
        val job = composer.scope.launch {
            val scope = this
            object : ProduceStateScope<T>, MutableState<T> by state {
                override val coroutineContext: CoroutineContext get() = scope.coroutineContext
            }.producer()
        }
        Produced(state, job)
    }.state
}

private class Produced<T>(val state: State<T>, val job: Job) : Disposable {
    override fun dispose() = job.cancel()
}

/** The flow's current value; a new value redraws the screen. */
@Composable
fun <T> StateFlow<T>.collectAsState(): State<T> {
    val flow = this
    val composer = currentComposer
    composer.slot(flow, listOf(flow)) {
        val job = composer.scope.launch { flow.collect { composer.invalidate() } }
        Produced(object : State<T> { override val value get() = flow.value }, job)
    }
    return object : State<T> { override val value get() = flow.value }
}

interface Disposable {
    fun dispose()
}

class JoinedKey(val left: Any?, val right: Any?)

class RecomposeScopeImpl {
    @JvmField
    var block: Function2<*, *, *>? = null
}

class StaticProvidableCompositionLocal(val name: String)

class SlotReader {
    val currentGroup = 0
    val currentEnd = 0
    val groups = IntArray(0)
    fun objectKey(groups: IntArray, index: Int): Any? = null
}

object Updater {
    @JvmStatic
    fun set_impl(composer: GapComposer, value: Any?, block: (View, Any?) -> Unit) = block(composer.parent, value)

    @JvmStatic
    fun reconcile_impl(composer: GapComposer) {}

    @JvmStatic
    fun getKey(value: Any?, left: Any?, right: Any?): Any? =
        (value as? JoinedKey)?.takeIf { it.left == left && it.right == right }

    @JvmStatic
    fun updateChangedFlags(flags: Int): Int = flags
}

/**
 * The one composer: runs the content, keeps remembered values by call site (the lambda's class and
 * how often it was met in this pass), and rebuilds the views under [root] on every pass.
 */
class GapComposer(val context: Context, val root: FrameLayout, private val content: () -> Unit) : Composer {
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private val slots = HashMap<Pair<Class<*>, Int>, Pair<List<Any?>, Any?>>()
    private val met = HashMap<Class<*>, Int>()
    private val used = HashSet<Pair<Class<*>, Int>>()
    private var pending = false

    /** The view group new views go into, and the label a Button's content writes to. */
    var parent: ViewGroup = root
    var label: TextView? = null

    /** What Back does while a dialog is up. */
    var dismiss: (() -> Unit)? = null
    val inserting = true
    val reader = SlotReader()
    val compositeKeyHashCode = 0L
    var colorScheme: Any? = null

    /** The colour a Text with none takes (a dialog's title or text colour). */
    var contentColor: Long = 16L

    @Suppress("UNCHECKED_CAST")
    fun <T> slot(site: Any, keys: List<Any?>, calculation: () -> T): T {
        val n = met.merge(site.javaClass, 1, Int::plus)!!
        val key = site.javaClass to n
        used += key
        val old = slots[key]
        if (old != null && old.first == keys) return old.second as T
        (old?.second as? Disposable)?.dispose()
        val value = calculation()
        slots[key] = keys to value
        return value
    }

    fun compose() {
        pending = false
        val previous = current
        current = this
        try {
            met.clear(); used.clear()
            root.removeAllViews()
            parent = root
            label = null
            dismiss = null
            contentColor = 16L
            content()
            slots.keys.filter { it !in used }.forEach { (slots.remove(it)?.second as? Disposable)?.dispose() }
        } finally {
            current = previous
        }
    }

    fun invalidate() {
        if (pending) return
        pending = true
        handler.post { if (pending) compose() }
    }

    fun dispose() {
        live -= this
        scope.cancel()
        slots.values.forEach { (it.second as? Disposable)?.dispose() }
        slots.clear()
    }

    /** Adds [view] to the current parent, laid out as [modifier] asks. */
    fun emit(view: View, modifier: Any?) {
        parent.addView(view)
        androidx.compose.ui.Modifier.applyAll(modifier, view)
    }

    /** Runs [content] with [group] as the parent of what it emits. */
    fun <G : ViewGroup> group(group: G, modifier: Any?, content: () -> Unit): G {
        emit(group, modifier)
        val outer = parent
        parent = group
        try { content() } finally { parent = outer }
        return group
    }

    // The compiled form: every group runs (nothing is skipped) and remembered lambdas are rebuilt.
    fun shouldExecute(parametersChanged: Int, flags: Boolean) = true
    fun skipToGroupEnd() {}
    fun rememberedValue(): Any? = Composer.Empty
    fun updateRememberedValue(value: Any?) {}
    fun changed(value: Any?) = true
    fun changedInstance(value: Any?) = true
    fun consume(local: StaticProvidableCompositionLocal): Any? = colorScheme
    fun currentCompositionLocalScope(): Any = this
    fun startReusableNode() {}
    fun startReplaceGroup(key: Int) {}
    fun start_AzEfcrM(key: Int, objectKey: Any?, kind: Int, data: Any?) {}
    fun startRestartGroup(key: Int) {}
    fun endRestartGroup(): RecomposeScopeImpl? = null
    fun useNode() {}

    /** A layout node: a LinearLayout whose direction the measure policy sets. */
    fun createNode(factory: Any?) {
        val node = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
        emit(node, null)
        nodes.add(parent)
        parent = node
    }

    private val nodes = ArrayList<ViewGroup>()

    fun end(isNode: Boolean) {
        if (isNode) parent = nodes.removeAt(nodes.size - 1)
    }

    companion object {
        var current: GapComposer? = null
        private val live = java.util.Collections.synchronizedSet(LinkedHashSet<GapComposer>())
        private val handler by lazy { Handler(Looper.getMainLooper()) }

        /** Starts a composition; those of another Application (an ended process) go. */
        fun start(context: Context, root: FrameLayout, content: () -> Unit): GapComposer {
            synchronized(live) { live.filter { it.context.applicationContext !== context.applicationContext } }.forEach { it.dispose() }
            return GapComposer(context, root, content).also { live += it; it.compose() }
        }

        fun invalidateAll() = synchronized(live) { live.toList() }.forEach { it.invalidate() }
    }
}
