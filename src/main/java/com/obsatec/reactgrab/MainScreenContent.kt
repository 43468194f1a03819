/*
 * Builds the main download screen as a ColumnScope extension: a link field, a Download button, a
 * row of Paste, Cancel and Clear buttons, an optional progress bar and a status line. Every value
 * comes in through the constructor as a Compose State holder, so reading it during composition
 * makes the screen recompose when it changes. The field and Clear write input directly, and Paste
 * passes it to pasteFromClipboard. Engine state decides whether Download is enabled and what the
 * status line says, together with the running flag and the status message.
 */
package com.obsatec.reactgrab

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obsatec.reactgrab.ui.ThemeKt.BLUE
import com.obsatec.reactgrab.ui.ThemeKt.BORDER
import com.obsatec.reactgrab.ui.ThemeKt.BoxShape
import com.obsatec.reactgrab.ui.ThemeKt.FIELD
import com.obsatec.reactgrab.ui.ThemeKt.RED
import com.obsatec.reactgrab.ui.ThemeKt.STEEL
import com.obsatec.reactgrab.ui.ThemeKt.TEXT

class MainScreenContent(
    private val input: MutableState<String>,
    private val context: Context,
    private val launcher: ManagedActivityResultLauncher<String, Boolean>,
    private val progress: State<Float>,
    private val engineState: State<Engine.State>,
    private val running: State<Boolean>,
    private val statusMessage: State<String>,
) {
        @Composable
        fun ColumnScope.invoke() {
            // Multi-line with a 120dp minimum height so long links wrap; each keystroke writes
            // input.value, which recomposes the field with the new text.
            OutlinedTextField(
                value = input.value,
                onValueChange = { input.value = it },
                modifier = Modifier.fillMaxWidth().heightIn(min = 120.dp),
                label = { Text("Paste a video link") },
                singleLine = false,
                textStyle = TextStyle(color = TEXT, fontSize = 14.sp),
                shape = BoxShape,
                colors =
                    OutlinedTextFieldDefaults.colors(
                        focusedContainerColor = FIELD,
                        unfocusedContainerColor = FIELD,
                        cursorColor = BLUE,
                        focusedBorderColor = BLUE,
                        unfocusedBorderColor = BORDER,
                    ),
            )
            RgButton(
                text = "Download",
                onClick = { download(input.value, context, launcher) },
                modifier = Modifier.fillMaxWidth(),
                color = BLUE,
                enabled = engineState.value !is Engine.State.Failed,
            )
            // weight(1f) on each child splits the row width equally among the three buttons.
            Row(
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                RgButton(
                    text = "Paste",
                    onClick = { pasteFromClipboard(context, input) },
                    modifier = Modifier.weight(1f),
                )
                RgButton(
                    text = "Cancel",
                    onClick = { Engine.cancel(context) },
                    modifier = Modifier.weight(1f),
                    color = RED,
                    enabled = running.value,
                )
                RgButton(
                    text = "Clear",
                    onClick = { input.value = "" },
                    modifier = Modifier.weight(1f),
                )
            }
            // The bar exists only while running; the lambda form lets the indicator read
            // progress.value itself.
            if (running.value) {
                LinearProgressIndicator(
                    progress = { progress.value },
                    modifier = Modifier.fillMaxWidth(),
                    color = BLUE,
                    trackColor = STEEL,
                )
            }
            val stateValue = engineState.value
            // As an expression with no else branch, this when must cover every Engine.State kind.
            // Example: Starting with running false shows the fixed text, while Starting with
            // running true shows statusMessage.
            val statusText =
                when (stateValue) {
                    is Engine.State.Failed -> stateValue.message
                    is Engine.State.Starting -> if (running.value) statusMessage.value else "Getting the downloader ready\u2026"
                    is Engine.State.Ready -> statusMessage.value
                }
            Text(
                text = statusText,
                color = if (engineState.value is Engine.State.Failed) RED else TEXT,
                fontSize = 14.sp,
            )
        }
}
