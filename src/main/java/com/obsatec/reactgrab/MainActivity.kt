/*
 * Builds the app's Compose interface: a splash that fades a logo in, a terms gate, and the main
 * screen where links are pasted, downloads are followed and saved clips are played, edited,
 * deleted or credited. MainActivity keeps the link text, the links found on the clipboard and the
 * signed-in site count as Compose state and hands them to MainScreen. MainScreen also collects
 * state flows from Grab, Engine, Settings and AppUpdates, so any change there recomposes the
 * screen. The activity steps through three stages in order: splash, then terms (skipped once
 * "terms_version" holds "2"), then the main screen. onResume refreshes the signed-in count and the
 * clipboard offer each time the activity returns to the front. Section, RgButton, Muted, ClipRow
 * and the Play and Edit buttons give every card and button the same look.
 */
@file:JvmName("MainActivityUi")

package com.obsatec.reactgrab

import android.Manifest
import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.IntentSenderRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ColumnScopeInstance
import androidx.compose.foundation.layout.FlowRowScopeInstance
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.internal.ComposableLambdaImpl
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.copy
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obsatec.reactgrab.core.LicencesKt.LICENCES
import com.obsatec.reactgrab.core.TermsKt.TERMS_TEXT
import com.obsatec.reactgrab.core.extractUrls
import com.obsatec.reactgrab.ui.ThemeKt.ReactGrabTheme
import com.obsatec.reactgrab.ui.ThemeKt.BLUE
import com.obsatec.reactgrab.ui.ThemeKt.BORDER
import com.obsatec.reactgrab.ui.ThemeKt.BoxShape
import com.obsatec.reactgrab.ui.ThemeKt.ButtonShape
import com.obsatec.reactgrab.ui.ThemeKt.CARD
import com.obsatec.reactgrab.ui.ThemeKt.FIELD
import com.obsatec.reactgrab.ui.ThemeKt.MUTED
import com.obsatec.reactgrab.ui.ThemeKt.STEEL
import com.obsatec.reactgrab.ui.ThemeKt.TEXT
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.coroutines.Continuation
import kotlin.coroutines.EmptyCoroutineContext

/** Logo fade-in shown at start; calls [onFinished] once the animation has run. */
@Composable
fun SplashScreen(onFinished: () -> Unit) {
    // LaunchedEffect(Unit) runs once while the splash is on screen. onFinished is called once
    // splashSequence has faded the logo in and waited for the engine. If the splash leaves
    // composition first, the effect is cancelled and onFinished is not called.
    val alpha = remember { Animatable(0f) }
    LaunchedEffect(Unit) {
        splashSequence(alpha, onFinished)
    }
    Box(Modifier.fillMaxSize()) {
        // alpha.value is read during composition, so each animation step recomposes this Image at
        // the new opacity.
        Image(
            painter = painterResource(R.drawable.logo_splash),
            contentDescription = "ReactGrab",
            modifier = Modifier.align(Alignment.Center).width(220.dp).alpha(alpha.value)
        )
        // The credit column is anchored to the bottom centre with 28 dp padding, independent of
        // the centred logo above it.
        Column(
            Modifier.align(Alignment.BottomCenter).padding(bottom = 28.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Image(
                painter = painterResource(R.drawable.obsatec_splash),
                contentDescription = "Sample Studio",
                modifier = Modifier.size(64.dp)
            )
            Spacer(Modifier.height(10.dp))
            Text("Copyright Sample Studio \u00a9 2026", color = MUTED, fontSize = 13.sp)
            Spacer(Modifier.height(2.dp))
            Text("SAMPLESTUDIO.EXAMPLE", color = MUTED, fontSize = 12.sp, letterSpacing = 1.5.sp)
        }
    }
}

/**
 * Full-screen terms gate: the disclaimer scrolls in a box, with Exit and I Agree buttons below.
 */
@Composable
fun TermsScreen(onAccept: () -> Unit, onExit: () -> Unit) {
    Column(Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Image(
            painter = painterResource(R.drawable.logo_header),
            contentDescription = "ReactGrab",
            modifier = Modifier.height(96.dp).align(Alignment.CenterHorizontally)
        )
        Text("ReactGrab Disclaimer and Terms of Use", color = TEXT, fontSize = 18.sp, fontWeight = FontWeight.Bold)
        // weight(1f) gives the terms box all the height left after the header, the title and the
        // buttons, so the buttons stay on screen and only the text inside the box scrolls.
        Column(
            modifier =
                Modifier.weight(1f)
                    .fillMaxWidth()
                    .background(FIELD, BoxShape)
                    .border(1.dp, BORDER, BoxShape)
                    .verticalScroll(rememberScrollState())
                    .padding(14.dp)
        ) {
            Text(
                text = TERMS_TEXT,
                fontSize = 14.sp,
                color = TEXT,
                lineHeight = 20.sp
            )
            Spacer(Modifier.height(12.dp))
            Muted("ReactGrab is made by Sample Studio, samplestudio.example")
        }
        // Both buttons take weight 1f, so they split the row into equal halves. In MainActivity,
        // Exit finishes the activity and I Agree stores the accepted terms version.
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            RgButton("Exit", onExit, modifier = Modifier.weight(1f))
            RgButton(
                "I Agree",
                onAccept,
                modifier = Modifier.weight(1f),
                color = BLUE
            )
        }
    }
}

/**
 * Main screen: a scrolling column of cards for links, downloaded clips, credits, settings and the
 * log, followed by footer buttons, and then the dialogs drawn on top. links and copiedLinks are
 * state holders owned by the activity, so writes here change what the activity holds. savedLogins
 * is the count the activity recomputes on each resume.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun MainScreen(links: MutableState<String>, copiedLinks: MutableState<List<String>>, savedLogins: Int) {
    val context = LocalContext.current
    // Each collectAsState subscribes to a flow for as long as MainScreen is composed, and a new
    // value recomposes the parts that read it.
    val running by Grab.running.collectAsState()
    val status by Grab.status.collectAsState()
    val progress by Grab.progress.collectAsState()
    val log by Grab.log.collectAsState()
    val clips by Grab.clips.collectAsState()
    val engineState by Engine.state.collectAsState()
    val delaySeconds by Settings.delaySeconds.collectAsState()
    val useLogins by Settings.useLogins.collectAsState()
    val maxHeight by Settings.maxHeight.collectAsState()
    val wifiOnly by Settings.wifiOnly.collectAsState()
    val updateInfo by AppUpdates.available.collectAsState()
    // selectedClip drives the Delete or Remove dialog. deletingClip holds the clip while the
    // system delete prompt is open, because the launcher callback receives only the result and not
    // the clip.
    var selectedClip by remember { mutableStateOf<Clip?>(null) }
    var deletingClip by remember { mutableStateOf<Clip?>(null) }
    val updatingEngine = remember { mutableStateOf(false) }
    val showTerms = remember { mutableStateOf(false) }
    val showLicences = remember { mutableStateOf(false) }
    val signedInSites = remember { mutableIntStateOf(0) }
    var showLog by remember { mutableStateOf(false) }
    var showHelp by remember { mutableStateOf(false) }
    var showFolder by remember { mutableStateOf(false) }
    var confirmClear by remember { mutableStateOf(false) }
    // resetTaps is either 0 or 1. Nothing in this code times it out, so after one tap it stays at
    // 1 until Reset is tapped again.
    var resetTaps by remember { mutableIntStateOf(0) }
    // The permission result is ignored. Download starts at once, whether or not the user grants
    // the notification permission.
    val notificationPermission =
        rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { }
    // System confirmation for deleting a saved clip from the media library.
    val deleteRequest =
        rememberLauncherForActivityResult(ActivityResultContracts.StartIntentSenderForResult()) { result ->
            val clip = deletingClip
            // The clip leaves the list only when the user confirmed the system prompt and a clip
            // was recorded. A cancelled prompt leaves the clip listed.
            if (result.resultCode == Activity.RESULT_OK && clip != null) {
                Grab.forget(clip)
                toast(context, "Clip deleted.")
            }
            // deletingClip is cleared on every result, so a later result can never be matched to a
            // stale clip.
            deletingClip = null
        }
    Column(
        Modifier.fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
            Text(
                "Personal use only. Do not re-upload or redistribute other people's content.",
                color = MUTED,
                fontSize = 12.sp,
                textAlign = TextAlign.Center,
                lineHeight = 16.sp
            )
        }
        // The update button appears only while AppUpdates.available holds a non-null value, and
        // its label shows that value's version.
        updateInfo?.let { update ->
            RgButton(
                "Version ${update.version} Available",
                { AppUpdates.download(context) },
                modifier = Modifier.fillMaxWidth(),
                color = BLUE
            )
        }

        // Offer to grab links copied from other apps.
        if (copiedLinks.value.isNotEmpty()) {
            // The title follows the count. One link gives "Download the link you copied?" and
            // three give "Download the 3 links you copied?".
            val n = copiedLinks.value.size
            Section(if (n == 1) "Download the link you copied?" else "Download the $n links you copied?") {
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    // Download stays disabled until the engine state is Ready.
                    RgButton(
                        "Download",
                        {
                            // The POST_NOTIFICATIONS runtime permission exists only from API 33
                            // (Tiramisu), so older versions skip the request.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                                notificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
                            }
                            // The links are joined with newlines, which is the same one-per-line
                            // form the Links field uses. Setting the list to empty afterwards
                            // hides this whole card.
                            Grab.start(context, copiedLinks.value.joinToString("\n"))
                            copiedLinks.value = emptyList()
                        },
                        modifier = Modifier.weight(1f),
                        color = BLUE,
                        enabled = engineState is Engine.State.Ready
                    )
                    RgButton("Not Now", { copiedLinks.value = emptyList() }, modifier = Modifier.weight(1f))
                }
            }
        }

        Section("Links") {
            Muted("(one per line)")
            // Progress, engine state, running and status are wrapped in new state holders built
            // from the values just collected, so each recomposition passes along the latest
            // values.
            with(
                MainScreenContent(
                    links, context, notificationPermission, mutableStateOf(progress), mutableStateOf(engineState),
                    mutableStateOf(running), mutableStateOf(status)
                )
            ) { invoke() }
        }

        // Long-press a clip to delete it or drop it from the list.
        Section("Downloaded clips") {
            // An empty list shows only the message, with no Clear List button.
            if (clips.isEmpty()) {
                Muted("No clips yet.")
            } else {
                clips.forEach { clip ->
                    ClipRow(clip) { selectedClip = clip }
                }
                RgButton("Clear List", { confirmClear = true }, modifier = Modifier.fillMaxWidth())
            }
        }

        Section("Credits") {
            if (clips.isEmpty()) {
                Muted("Credits for downloaded clips show up here.")
            } else {
                // The same text is shown, copied and offered, with one filename per line. Two
                // clips named a.mp4 and b.mp4 give "a.mp4\nb.mp4".
                val credits = clips.joinToString("\n") { it.credit.filename }
                Muted(credits)
                RgButton(
                    "Copy Credits",
                    {
                        (context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager)
                            .setPrimaryClip(ClipData.newPlainText("ReactGrab Credits", credits))
                        toast(context, "Copied credits.")
                    },
                    modifier = Modifier.fillMaxWidth()
                )
                RgButton("Save credits.csv", ContextActions(context, 4), modifier = Modifier.fillMaxWidth())
            }
        }

        Section("Settings") {
            DownloadSettingsLambda(
                savedLogins, mutableStateOf(delaySeconds), mutableStateOf(maxHeight), mutableStateOf(wifiOnly),
                signedInSites, context, mutableStateOf(useLogins)
            ).invoke(ColumnScopeInstance, currentComposer, 1)
            // Reset asks for a second tap before it applies.
            RgButton(
                if (resetTaps == 0) "Reset Settings" else "Tap Again to Reset",
                {
                    // First tap: resetTaps becomes 1 and the label changes to "Tap Again to
                    // Reset". Second tap: Settings.reset runs, resetTaps returns to 0 and a toast
                    // confirms.
                    if (resetTaps == 0) {
                        resetTaps = 1
                    } else {
                        Settings.reset(context)
                        resetTaps = 0
                        toast(context, "Settings reset.")
                    }
                },
                modifier = Modifier.fillMaxWidth()
            )
        }

        Section("Log") {
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                // Show and Hide change only the display. Copy always puts the whole log on the
                // clipboard, even while the log is hidden.
                RgButton(if (showLog) "Hide" else "Show", { showLog = !showLog })
                RgButton(
                    "Copy",
                    {
                        (context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager)
                            .setPrimaryClip(ClipData.newPlainText("ReactGrab Log", log))
                        toast(context, "Copied log.")
                    }
                )
            }
            if (showLog) {
                Text(log, color = MUTED, fontSize = 12.sp, fontFamily = FontFamily.Monospace)
            }
        }

        // FlowRow moves footer buttons onto a new line when the width runs out, rather than
        // squeezing them.
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            RgButton("Help", { showHelp = true })
            RgButton("Folder", { showFolder = true })
            FooterButtonsLambda(
                context, updatingEngine, mutableStateOf(running), mutableStateOf(engineState), showTerms, showLicences
            ).invoke(FlowRowScopeInstance, currentComposer, 1)
        }
        Column(
            Modifier.fillMaxWidth().padding(top = 6.dp, bottom = 8.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Image(
                painter = painterResource(R.drawable.obsatec_splash),
                contentDescription = "Sample Studio",
                modifier = Modifier.size(44.dp)
            )
            Spacer(Modifier.height(8.dp))
            Row {
                Text("ReactGrab by Sample Studio · ", color = TEXT, fontSize = 13.sp)
                Text(
                    text = "samplestudio.example",
                    color = BLUE,
                    fontSize = 13.sp,
                    modifier = Modifier.clickable(onClick = { openUrl(context, "https://samplestudio.example") })
                )
            }
            // " · Downloader" and the engine version are appended only while the engine state is
            // Ready. In any other state only the app version shows.
            Text(
                "Version 0.2.0.2" + (
                        (engineState as? Engine.State.Ready)
                            ?.version
                            ?.let {
                                " · Downloader $it"
                            }
                            ?: ""
                        ),
                color = MUTED,
                fontSize = 12.sp
            )
        }
    }
    // The dialogs sit outside the scrolling column, so they overlay the screen instead of
    // scrolling with it. This one shows while selectedClip is non-null.
    selectedClip?.let { clip ->
        AlertDialog(
            onDismissRequest = { selectedClip = null },
            confirmButton = {
                TextButton(
                    onClick = {
                        val target = clip.uri
                        if (target != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                            // MediaStore.createDeleteRequest exists from API 30 (R). Below that,
                            // or with no uri, Delete only drops the clip from the list. The clip
                            // is recorded before launch so the result callback can find it.
                            deletingClip = clip
                            val request = MediaStore.createDeleteRequest(context.contentResolver, listOf(target))
                            // The system shows its own confirmation, and its answer reaches
                            // deleteRequest. selectedClip is set to null right after, so this
                            // dialog closes while the system prompt is open.
                            deleteRequest.launch(IntentSenderRequest.Builder(request.intentSender).build())
                        } else {
                            Grab.forget(clip)
                        }
                        selectedClip = null
                    }
                ) {
                    Text("Delete")
                }
            },
            dismissButton = {
                TextButton(
                    onClick = {
                        Grab.forget(clip)
                        selectedClip = null
                    }
                ) {
                    Text("Remove from List")
                }
            },
            title = { Text(clip.credit.filename) },
            text = { Text("Delete the file from this phone, or only remove it from the list?") },
            containerColor = CARD,
            titleContentColor = TEXT,
            textContentColor = MUTED
        )
    }

    if (confirmClear) {
        AlertDialog(
            onDismissRequest = { confirmClear = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        Grab.clearClips()
                        confirmClear = false
                    }
                ) {
                    Text("Clear")
                }
            },
            dismissButton = {
                TextButton(onClick = { confirmClear = false }) {
                    Text("Cancel")
                }
            },
            title = { Text("Clear the list?") },
            text = { Text("Saved files stay on the phone.") },
            containerColor = CARD,
            titleContentColor = TEXT,
            textContentColor = MUTED
        )
    }

    if (showHelp) {
        AlertDialog(
            onDismissRequest = { showHelp = false },
            confirmButton = {
                TextButton(onClick = { showHelp = false }) {
                    Text("OK")
                }
            },
            title = { Text("Help") },
            text = { Text("Paste one link per line, then tap Download. Finished clips are listed under Downloaded clips.") },
            containerColor = CARD,
            titleContentColor = TEXT,
            textContentColor = TEXT
        )
    }

    // Both the Terms dialog and the Licences dialog are closed by setting their flag to false,
    // which both onDismissRequest handlers do.
    if (showTerms.value) {
        AlertDialog(
            onDismissRequest = { showTerms.value = false },
            confirmButton = { DialogParts(showTerms, 0).invoke(currentComposer, 1) },
            title = { Text("Terms") },
            text = { Text(TERMS_TEXT) },
            containerColor = CARD,
            titleContentColor = TEXT,
            textContentColor = TEXT
        )
    }

    if (showLicences.value) {
        AlertDialog(
            onDismissRequest = { showLicences.value = false },
            confirmButton = { DialogParts(showLicences, 0).invoke(currentComposer, 1) },
            title = { Text("Licences") },
            text = {
                Column {
                    // For each licence, the name is in bold, then the licence and the URL are
                    // joined by a middle dot. The note is shown at 12 sp only when it is not
                    // empty.
                    for (licence in LICENCES) {
                        Text(licence.name, fontWeight = FontWeight.Bold)
                        Text(licence.licence + " \u00b7 " + licence.url)
                        if (licence.note.isNotEmpty()) Muted(licence.note, 12)
                    }
                }
            },
            containerColor = CARD,
            titleContentColor = TEXT,
            textContentColor = TEXT
        )
    }

    // The folder path in the message is built from the app_name string resource, under Movies.
    if (showFolder) {
        AlertDialog(
            onDismissRequest = { showFolder = false },
            confirmButton = {
                TextButton(onClick = { showFolder = false }) {
                    Text("OK")
                }
            },
            title = { Text("Where are my files?") },
            text = { Text("Clips are saved to Movies/${context.getString(R.string.app_name)} on this phone.") },
            containerColor = CARD,
            titleContentColor = TEXT,
            textContentColor = TEXT
        )
    }
}

/**
 * Card container: a full-width column with the card background, a 1 dp border and a bold title.
 * Content runs in ColumnScope, so children can use weight and alignment.
 */
@Composable
fun Section(
    title: String,
    content: @Composable ColumnScope.() -> Unit
) {
    Column(
        modifier = Modifier.fillMaxWidth()
            .background(CARD, BoxShape)
            .border(1.dp, BORDER, BoxShape)
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        Text(
            text = title,
            color = TEXT,
            fontSize = 16.sp,
            fontWeight = FontWeight.Bold
        )
        content()
    }
}

/**
 * A row in the Downloaded-clips list: thumbnail, file name, duration, and Play/Edit buttons.
 * A long press calls [onLongPress].
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun ClipRow(
    clip: Clip,
    onLongPress: () -> Unit,
) {
    // uri is read once here, and both the probe key and the edit check use it.
    val context = LocalContext.current
    val credit = clip.credit
    val uri = clip.uri
    // Probe the saved clip: a decoded thumbnail and the duration.
    val info by
    produceState<Pair<ImageBitmap?, Long?>?>(null, uri) {
        // The probe runs on the IO dispatcher, so reading the file does not block the main thread.
        // Until it returns, info stays null, and the row shows an empty thumbnail box and no
        // duration. A new uri restarts the probe.
        value =
            withContext(Dispatchers.IO) {
                MainActivityKtClipRowInfo(context, clip, null)
                    .invoke(this, Continuation<Any?>(EmptyCoroutineContext) {}) as Pair<ImageBitmap?, Long?>
            }
    }
    // onClick is empty, so a short tap does nothing and only a long press acts.
    Row(
        modifier = Modifier.fillMaxWidth().combinedClickable(onLongClick = onLongPress, onClick = {}),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        Box(
            modifier = Modifier.size(44.dp, 64.dp)
                .clip(ButtonShape)
                .background(FIELD),
            contentAlignment = Alignment.Center
        ) {
            // When there is no bitmap, the 44 by 64 dp box stays an empty filled frame.
            val bitmap = info?.first
            if (bitmap != null) {
                // remember(bitmap) rebuilds the painter only when a different bitmap arrives.
                Image(
                    painter = remember(bitmap) { BitmapPainter(bitmap) },
                    contentDescription = null,
                    contentScale = ContentScale.Crop,
                    modifier = Modifier.fillMaxSize()
                )
            }
        }
        Column(Modifier.weight(1f)) {
            Text(
                credit.filename,
                color = TEXT,
                fontSize = 13.sp,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis
            )
            val probe = info
            val durationText =
                probe?.second?.let { ms ->
                    val total = (ms + 500) / 1000
                    if (total >= 3600) "%d:%02d:%02d".format(total / 3600, total / 60 % 60, total % 60) else "%d:%02d".format(
                        total / 60,
                        total % 60
                    )
                }
            // Probed but neither a frame nor a duration came back: the file is gone.
            if (probe != null && probe.first == null && probe.second == null) {
                Text(
                    "Not on the phone any more",
                    color = MUTED,
                    fontSize = 12.sp
                )
            } else if (durationText != null) {
                Text(
                    durationText,
                    color = MUTED,
                    fontSize = 12.sp
                )
            }
        }
        // Play does nothing when the clip has no uri. The read grant lets the viewer app open the
        // saved file.
        PlayButton {
            clip.uri?.let {
                context.startActivity(
                    Intent(Intent.ACTION_VIEW)
                        .setDataAndType(it, "video/mp4")
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
                )
            }
        }
        // resolveActivity checks whether any installed app handles ACTION_EDIT for video/mp4.
        // remember(uri) keeps the package manager query from running on every recomposition.
        val canEdit =
            if (uri != null) {
                remember(uri) { editIntent(uri).resolveActivity(context.packageManager) != null }
            } else {
                false
            }
        // uri is checked again because the Kotlin compiler needs it non-null for the editIntent
        // call. With no uri, canEdit is already false.
        if (canEdit && uri != null) {
            EditButton { context.startActivity(editIntent(uri)) }
        }
    }
}

/** Intent that opens a system editor on a saved video, with read and write access to it. */
fun editIntent(uri: Uri): Intent =
    Intent(Intent.ACTION_EDIT)
        .setDataAndType(uri, "video/mp4")
        .addFlags(
            Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION or
                    Intent.FLAG_GRANT_WRITE_URI_PERMISSION
        )

/** Small rounded ▶ button. */
@Composable
fun PlayButton(
    onClick: () -> Unit,
) {
    Box(
        modifier = Modifier.size(36.dp)
            .background(STEEL, ButtonShape)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        // The triangle points are (0.25w, 0), (w, 0.5h) and (0.25w, h), so it points right and
        // leaves the left quarter empty. On the 14 dp canvas it starts 3.5 dp from the left edge.
        Canvas(Modifier.size(14.dp)) {
            val tri =
                Path().apply {
                    moveTo(size.width * 0.25f, 0f)
                    lineTo(size.width, size.height * 0.5f)
                    lineTo(size.width * 0.25f, size.height)
                    close()
                }
            drawPath(tri, Color.White)
        }
    }
}

/** Small rounded ✎ button. */
@Composable
fun EditButton(onClick: () -> Unit) {
    Box(
        modifier = Modifier.size(36.dp)
            .background(STEEL, ButtonShape)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        Icon(
            painter = painterResource(R.drawable.ic_edit),
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = Color.White
        )
    }
}

/**
 * Muted text defaults to 13 sp. The line height stays 18 sp whatever size is passed.
 */
@Composable
fun Muted(text: String, size: Int = 13) {
    Text(text, color = MUTED, fontSize = size.sp, lineHeight = 18.sp)
}

/**
 * Shared button: the shape, white content and padding are fixed, and the minimum height is 44 dp
 * so short labels still give a large tap target. A STEEL button keeps full STEEL when disabled,
 * and only its text turns MUTED.
 */
@Composable
fun RgButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    color: Long = STEEL,
    enabled: Boolean = true,
) {
    Button(
        onClick = onClick,
        modifier = modifier.heightIn(min = 44.dp),
        enabled = enabled,
        shape = ButtonShape,
        colors = ButtonDefaults.buttonColors(
            containerColor = color,
            contentColor = Color.White,
            // Disabled coloured buttons keep their hue, faded.
            disabledContainerColor = if (color == STEEL) STEEL else color.copy(alpha = 0.35f),
            disabledContentColor = MUTED
        ),
        contentPadding = PaddingValues(horizontal = 14.dp, vertical = 8.dp)
    ) {
        Text(text)
    }
}

/**
 * Opens the URL with ACTION_VIEW through the given context, which lets the system choose the app
 * that handles it.
 */
fun openUrl(
    context: Context,
    url: String,
) {
    context.startActivity(
        Intent(
            Intent.ACTION_VIEW,
            Uri.parse(url)
        )
    )
}

/**
 * Shows a long toast. The message is passed to Toast.makeText as it is.
 */
fun toast(context: Context, message: String?) {
    Toast.makeText(context, message, Toast.LENGTH_LONG).show()
}

/** The launcher: the splash, then the terms until they are accepted, then the main screen. */
class MainActivity : ComponentActivity() {
    /**
     * Text of the Links field. It is set from a "links" intent extra in onCreate and in
     * onNewIntent, and edits made in MainScreen are written back here.
     */
    private val links = mutableStateOf("")
    /**
     * URLs taken from the clipboard on resume. MainScreen empties this list on Download or Not
     * Now, which hides the offer card.
     */
    private val copiedLinks = mutableStateOf<List<String>>(emptyList())
    /**
     * Number of Logins.sites that report signed in, recomputed in every onResume.
     */
    private val savedLogins = mutableIntStateOf(0)

    // The clipboard text last offered, so the same copy is not offered again.
    private var offered: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The extra is read before setContent, so the first composition already shows the passed
        // links. If there is no extra, the field stays empty.
        intent.getStringExtra("links")?.let { links.value = it }
        setContent {
            ReactGrabTheme(ComposableLambdaImpl { _: Any?, _: Any? ->
                var stage by remember { mutableIntStateOf(0) }
                when (stage) {
                    // Stage 0 is the splash. When it finishes, a stored "terms_version" of "2"
                    // goes straight to the main screen (2), and any other value, or none, goes to
                    // the terms screen (1). stage lives in remember, so a recreated activity
                    // starts again at the splash.
                    0 -> SplashScreen { stage = if (Settings.prefs.getString("terms_version", null) == "2") 2 else 1 }
                    // Accepting writes "2" with apply(), which queues the write in the background,
                    // and then moves to the main screen without waiting for the write.
                    1 -> TermsScreen(
                        onAccept = {
                            Settings.prefs.edit().putString("terms_version", "2").apply()
                            stage = 2
                        },
                        onExit = { finish() }
                    )
                    else -> MainScreen(links, copiedLinks, savedLogins.intValue)
                }
            }, currentComposer, 0)
        }
    }

    /**
     * A new intent replaces the link text only when it carries a "links" extra. Otherwise the
     * current text is kept.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        intent.getStringExtra("links")?.let { links.value = it }
    }

    override fun onResume() {
        super.onResume()
        // The count covers the sites in Logins.sites for which Logins.signedIn returns true.
        savedLogins.intValue = Logins.sites.count { Logins.signedIn(it) }
        // Only the first clipboard item is used, coerced to text. An empty or missing clip gives
        // null, and then nothing changes.
        val text = getSystemService(ClipboardManager::class.java).primaryClip?.takeIf { it.itemCount > 0 }
            ?.getItemAt(0)?.coerceToText(this)?.toString()
        // offered keeps the same copied text from being offered again on every resume, even after
        // Not Now. A different text always replaces copiedLinks, so text with no URLs clears any
        // earlier offer. offered is a plain field and is lost when the activity is recreated.
        if (text != null && text != offered) {
            offered = text
            copiedLinks.value = extractUrls(text)
        }
    }
}
