package com.obsatec.reactgrab

import androidx.compose.runtime.GapComposer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.internal.ComposableLambdaImpl
import androidx.compose.material3.Text
import androidx.compose.ui.Modifier
import com.obsatec.reactgrab.ui.ThemeKt

/**
 * The compiled-form entry points of MainActivity.kt's composables, as the compiled-form files
 * call them. Bit n of [defaults] set means parameter n takes its default.
 */
object MainActivityKt {
    @JvmStatic
    fun RgButton_uDo3WH8(
        text: String, onClick: Function<Unit>, modifier: Modifier?, color: Long, enabled: Boolean,
        composer: GapComposer, changed: Int, defaults: Int,
    ) = RgButton(
        text, onClick as () -> Unit,
        if (defaults and 4 != 0) Modifier else modifier ?: Modifier,
        if (defaults and 8 != 0) ThemeKt.STEEL else color,
        defaults and 16 != 0 || enabled,
    )

    /** A size of 0 is how the compiled callers leave it to its default. */
    @JvmStatic
    fun Muted(text: String, size: Int, composer: GapComposer, changed: Int) =
        if (size == 0) com.obsatec.reactgrab.Muted(text) else com.obsatec.reactgrab.Muted(text, size)

    @JvmStatic
    fun MainScreen(links: MutableState<String>, copiedLinks: MutableState<List<String>>, savedLogins: Int, composer: GapComposer, changed: Int) =
        com.obsatec.reactgrab.MainScreen(links, copiedLinks, savedLogins)

    @JvmStatic
    fun SplashScreen(onFinished: () -> Unit, composer: GapComposer, changed: Int) = com.obsatec.reactgrab.SplashScreen(onFinished)

    @JvmStatic
    fun EditButton(onClick: () -> Unit, composer: GapComposer, changed: Int) = com.obsatec.reactgrab.EditButton(onClick)

    @JvmStatic
    fun PlayButton(onClick: () -> Unit, composer: GapComposer, changed: Int) = com.obsatec.reactgrab.PlayButton(onClick)
}

/** The dialog buttons' label (DialogParts). */
val okButtonLabel = ComposableLambdaImpl { _: Any?, _: Any?, _: Any? -> Text("OK") }
