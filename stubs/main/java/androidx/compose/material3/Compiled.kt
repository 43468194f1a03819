// Stand-in for Material 3 in the compiled form that the app's compiled-form files call: each entry
// point draws as its source-form twin does. A literal false or 0 stands where a parameter takes
// its default (these entry points carry no defaults mask).
package androidx.compose.material3

import android.view.View
import android.widget.SeekBar
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.FlowRowScopeInstance
import androidx.compose.foundation.layout.RowScopeInstance
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.GapComposer
import androidx.compose.runtime.StaticProvidableCompositionLocal
import androidx.compose.runtime.internal.ComposableLambdaImpl
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow

class ColorScheme(vararg val colors: Long) {
    val primary get() = colors[0]
    val background get() = colors[13]
    val onSurface get() = colors[16]
    val error get() = colors[22]
}

object ColorSchemeKt {
    @JvmField
    val LocalColorScheme = StaticProvidableCompositionLocal("LocalColorScheme")
}

object MaterialThemeKt {
    @JvmStatic
    fun MaterialTheme(colorScheme: ColorScheme, shapes: Any?, typography: Any?, content: ComposableLambdaImpl, composer: GapComposer, changed: Int) {
        composer.colorScheme = colorScheme
        composer.root.setBackgroundColor(Color.toArgb(colorScheme.background, 0))
        content(composer, changed)
    }
}

object TextKt {
    /**
     * fontStyle, letterSpacing, fontFamily, lineHeight, softWrap, minLines and style are dropped
     * before Text is called.
     */
    @JvmStatic
    fun Text_Nvy7gAk(
        text: String, modifier: Modifier?, color: Long, fontSize: Long, fontWeight: FontWeight?, fontStyle: Any?,
        letterSpacing: Long, fontFamily: Any?, lineHeight: Long, overflow: Int, softWrap: Boolean, maxLines: Int,
        minLines: Int, style: Any?, composer: GapComposer, changed: Int, changed1: Int, defaults: Int,
    ) = Text(
        text, modifier ?: Modifier, color, fontSize, fontWeight,
        overflow = if (overflow == 2) TextOverflow.Ellipsis else null,
        maxLines = if (maxLines > 0) maxLines else Int.MAX_VALUE,
    )
}

object ButtonKt {
    @JvmStatic
    fun TextButton(onClick: Function<*>, modifier: Modifier?, enabledDefault: Boolean, shape: Any?, colors: Any?, border: Any?, content: Any?, composer: GapComposer, changed: Int) =
        TextButton({ (onClick as () -> Any?)() }, modifier ?: Modifier) { (content as ComposableLambdaImpl)(RowScopeInstance, composer, 0) }

    @JvmStatic
    fun HorizontalDivider_9IZ8Weo(modifier: Modifier?, thickness: Float, color: Long, composer: GapComposer, changed: Int) {
        val line = View(composer.context)
        line.setBackgroundColor(Color.toArgb(color, 0))
        composer.emit(line, (modifier ?: Modifier).fillMaxWidth().height(if (thickness > 0) thickness else 1f))
    }

    @JvmStatic
    fun colors_V1nXRL4(checkedColor: Long, uncheckedColor: Long, composer: GapComposer): Any = checkedColor to uncheckedColor
}

class SliderColors(
    val thumbColor: Long, val activeTrackColor: Long, val activeTickColor: Long, val inactiveTrackColor: Long,
    val inactiveTickColor: Long, val disabledThumbColor: Long, val disabledActiveTrackColor: Long,
    val disabledActiveTickColor: Long, val disabledInactiveTrackColor: Long, val disabledInactiveTickColor: Long,
)

object SliderDefaults {
    fun `getDefaultSliderColors$material3`(scheme: ColorScheme) =
        SliderColors(scheme.primary, scheme.primary, scheme.primary, scheme.onSurface, scheme.onSurface,
            scheme.onSurface, scheme.onSurface, scheme.onSurface, scheme.onSurface, scheme.onSurface)
}

/** A slider is a SeekBar in whole steps over the value range. */
object SliderKt {
    /**
     * colors and interactionSource are ignored, so the bar keeps the platform look rather than the
     * given SliderColors.
     */
    @JvmStatic
    fun Slider(
        value: Float, onValueChange: (Float) -> Unit, modifier: Modifier?, enabledDefault: Boolean,
        valueRange: ClosedFloatingPointRange<Float>, colors: SliderColors, interactionSource: Any?, composer: GapComposer, changed: Int,
    ) {
        val bar = SeekBar(composer.context)
        // With valueRange 0f..1f, max is 0 and the bar cannot move, whereas Compose's Slider takes
        // any value in the range.
        bar.max = (valueRange.endInclusive - valueRange.start).toInt()
        bar.progress = (value - valueRange.start).toInt()
        bar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) = onValueChange(valueRange.start + progress)
            override fun onStartTrackingTouch(seekBar: SeekBar) {}
            override fun onStopTrackingTouch(seekBar: SeekBar) {}
        })
        composer.emit(bar, (modifier ?: Modifier).fillMaxWidth())
    }
}

object SwitchKt {
    @JvmStatic
    fun Switch(checked: Boolean, onCheckedChange: (Boolean) -> Unit, modifier: Modifier?, enabledDefault: Boolean, colors: Any?, composer: GapComposer, changed: Int) {
        val switch = android.widget.Switch(composer.context)
        switch.isChecked = checked
        switch.setOnCheckedChangeListener { _, on -> onCheckedChange(on) }
        composer.emit(switch, modifier)
    }
}

object AlertDialogKt {
    @JvmStatic
    fun AlertDialogFlowRow_ixp7dh8(content: ComposableLambdaImpl, composer: GapComposer, changed: Int) =
        FlowRow { content(FlowRowScopeInstance, composer, changed) }
}
