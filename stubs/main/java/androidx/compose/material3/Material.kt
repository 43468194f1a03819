// Stand-in for Material 3 components in source form: Text is a TextView, buttons are Buttons,
// a text field an EditText, a dialog an overlay on top of the screen.
package androidx.compose.material3

import android.content.res.ColorStateList
import android.graphics.PorterDuff
import android.graphics.Typeface
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.Gravity
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.compose.foundation.layout.FlowRowScopeInstance
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.RowScopeInstance
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.GapComposer
import androidx.compose.runtime.currentComposer
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.spValue

private fun argb(color: Long, fallback: Long): Int = Color.toArgb(color, Color.toArgb(fallback, 0xFFE6EDF5.toInt()))

private fun onSurface(composer: GapComposer): Long =
    composer.contentColor.takeIf { it != 16L } ?: (composer.colorScheme as? ColorScheme)?.onSurface ?: 16L

@Composable
fun Text(
    text: String,
    modifier: Modifier = Modifier,
    color: Long = Color.Unspecified,
    fontSize: Long = 0L,
    fontWeight: FontWeight? = null,
    fontFamily: FontFamily? = null,
    letterSpacing: Long = 0L,
    textAlign: TextAlign? = null,
    lineHeight: Long = 0L,
    overflow: TextOverflow? = null,
    maxLines: Int = Int.MAX_VALUE,
) {
    // letterSpacing and lineHeight are ignored here.
    val composer = currentComposer
    // Inside a button or a label sink, the text is added to that view's words after a space and
    // every style argument is dropped, while in Compose each Text draws on its own.
    composer.label?.let {
        it.text = if (it.text.isEmpty()) text else "${it.text} $text"
        return
    }
    val view = TextView(composer.context)
    view.text = text
    view.setTextColor(argb(color, onSurface(composer)))
    spValue(fontSize)?.let { view.textSize = it }
    fontFamily?.let { view.typeface = it.typeface }
    if ((fontWeight?.weight ?: 400) >= 600) view.setTypeface(view.typeface, Typeface.BOLD)
    textAlign?.let { view.gravity = it.gravity }
    if (maxLines < Int.MAX_VALUE) view.maxLines = maxLines
    if (overflow == TextOverflow.Ellipsis) view.ellipsize = TextUtils.TruncateAt.END
    composer.emit(view, modifier)
}

class ButtonColors(val container: Long, val content: Long, val disabledContainer: Long, val disabledContent: Long)

object ButtonDefaults {
    fun buttonColors(containerColor: Long, contentColor: Long, disabledContainerColor: Long, disabledContentColor: Long) =
        ButtonColors(containerColor, contentColor, disabledContainerColor, disabledContentColor)
}

private val enabledStates = arrayOf(intArrayOf(-android.R.attr.state_enabled), intArrayOf())

/** A button whose label is what its content's Text calls say. */
private fun button(onClick: () -> Unit, modifier: Modifier, enabled: Boolean, colors: ButtonColors?, content: () -> Unit) {
    val composer = currentComposer
    val view = android.widget.Button(composer.context)
    view.isAllCaps = false
    view.isEnabled = enabled
    view.setOnClickListener { onClick() }
    if (colors != null) {
        view.backgroundTintList = ColorStateList(enabledStates, intArrayOf(argb(colors.disabledContainer, 16), argb(colors.container, 16)))
        view.setTextColor(ColorStateList(enabledStates, intArrayOf(argb(colors.disabledContent, 16), argb(colors.content, 16))))
    } else {
        view.background = null
        view.setTextColor(argb((composer.colorScheme as? ColorScheme)?.primary ?: 16L, 16))
    }
    val outer = composer.label
    composer.label = view
    try { content() } finally { composer.label = outer }
    composer.emit(view, modifier)
}

/**
 * shape and contentPadding are ignored.
 */
@Composable
fun Button(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    shape: Any? = null,
    colors: ButtonColors? = null,
    contentPadding: PaddingValues? = null,
    content: @Composable RowScope.() -> Unit,
) = button(onClick, modifier, enabled, colors) { RowScopeInstance.content() }

@Composable
fun TextButton(onClick: () -> Unit, modifier: Modifier = Modifier, content: @Composable RowScope.() -> Unit) =
    button(onClick, modifier, true, null) { RowScopeInstance.content() }

@Composable
fun Icon(painter: Painter, contentDescription: String?, modifier: Modifier = Modifier, tint: Long = Color.Unspecified) {
    val view = ImageView(currentComposer.context)
    painter.paint(view)
    view.contentDescription = contentDescription
    if (tint != Color.Unspecified) view.setColorFilter(Color.toArgb(tint, 0), PorterDuff.Mode.SRC_IN)
    currentComposer.emit(view, modifier)
}

/**
 * color and trackColor are ignored here.
 */
@Composable
fun LinearProgressIndicator(progress: () -> Float, modifier: Modifier = Modifier, color: Long = Color.Unspecified, trackColor: Long = Color.Unspecified) {
    val view = ProgressBar(currentComposer.context, null, android.R.attr.progressBarStyleHorizontal)
    view.max = 1000
    view.progress = (progress() * 1000).toInt()
    currentComposer.emit(view, modifier)
}

object OutlinedTextFieldDefaults {
    /**
     * Returns null, so every color given is dropped, and OutlinedTextField ignores colors and
     * shape in any case.
     */
    fun colors(focusedContainerColor: Long, unfocusedContainerColor: Long, cursorColor: Long, focusedBorderColor: Long, unfocusedBorderColor: Long): Any? = null
}

/** The words a composable label or placeholder writes. */
private fun words(composer: GapComposer, content: (@Composable () -> Unit)?): String? {
    content ?: return null
    val sink = TextView(composer.context)
    val outer = composer.label
    composer.label = sink
    try { content() } finally { composer.label = outer }
    return sink.text.toString()
}

@Composable
fun OutlinedTextField(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    label: (@Composable () -> Unit)? = null,
    placeholder: (@Composable () -> Unit)? = null,
    singleLine: Boolean = false,
    textStyle: TextStyle? = null,
    shape: Any? = null,
    colors: Any? = null,
) {
    val composer = currentComposer
    val view = EditText(composer.context)
    // Only one hint shows: the label's words if there is a label, otherwise the placeholder's,
    // whereas Compose can show both, the label above and the placeholder inside the empty field.
    view.hint = words(composer, label) ?: words(composer, placeholder)
    view.setText(value)
    view.isSingleLine = singleLine
    textStyle?.let { style ->
        view.setTextColor(argb(style.color, onSurface(composer)))
        spValue(style.fontSize)?.let { view.textSize = it }
    }
    view.addTextChangedListener(object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        override fun afterTextChanged(s: Editable?) {
            if (s.toString() != value) onValueChange(s.toString())
        }
    })
    composer.emit(view, modifier)
}

/** A dialog: an overlay over the whole screen with its title, text and buttons; Back dismisses it. */
@Composable
fun AlertDialog(
    onDismissRequest: () -> Unit,
    confirmButton: @Composable () -> Unit,
    dismissButton: (@Composable () -> Unit)? = null,
    title: (@Composable () -> Unit)? = null,
    text: (@Composable () -> Unit)? = null,
    containerColor: Long = Color.Unspecified,
    titleContentColor: Long = Color.Unspecified,
    textContentColor: Long = Color.Unspecified,
) {
    val composer = currentComposer
    val outer = composer.parent
    val outerColor = composer.contentColor
    composer.parent = composer.root
    try {
        val scrim = FrameLayout(composer.context)
        scrim.setBackgroundColor(0x99000000.toInt())
        // The scrim takes taps but never calls onDismissRequest, unlike Compose's dialog, which by
        // default dismisses on a tap outside.
        scrim.isClickable = true
        composer.group(scrim, null) {
            val card = LinearLayout(composer.context).apply { orientation = LinearLayout.VERTICAL }
            card.setBackgroundColor(argb(containerColor, 16))
            composer.group(card, Modifier.fillMaxWidth().padding(24f)) {
                (card.layoutParams as FrameLayout.LayoutParams).gravity = Gravity.CENTER
                card.layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
                composer.contentColor = titleContentColor
                title?.invoke()
                composer.contentColor = textContentColor
                text?.invoke()
                composer.contentColor = outerColor
                val buttons = LinearLayout(composer.context).apply { gravity = Gravity.END }
                composer.group(buttons, Modifier.fillMaxWidth()) {
                    dismissButton?.invoke()
                    confirmButton()
                }
            }
        }
    } finally {
        composer.parent = outer
        composer.contentColor = outerColor
    }
    composer.dismiss = onDismissRequest
}

object MaterialTheme {
    val colorScheme: ColorScheme get() = currentComposer.colorScheme as ColorScheme
}
