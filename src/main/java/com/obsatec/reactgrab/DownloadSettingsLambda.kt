/*
 * Builds the body of a download-settings column in Compose: a wait-time slider, a row of three
 * quality buttons, a Wi-Fi-only switch, one row per sign-in site with a sign-in or sign-out
 * button, and a switch for using sign-ins. Current values are read from the state fields passed
 * in. User input goes to setQuality, setWifiOnly, setUseSignIns, waitBetweenDownloadsSeconds and
 * Logins. Every row and column is emitted as a layout node by the same fixed sequence of composer
 * calls, and each start must be matched by an end in reverse order. Sign-out increments
 * signedInSites, which changes the key of the site-row group so those rows are rebuilt.
 */
package com.obsatec.reactgrab

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.`Arrangement$$ExternalSyntheticLambda0`
import androidx.compose.foundation.layout.ColumnKt
import androidx.compose.foundation.layout.ColumnScopeInstance
import androidx.compose.foundation.layout.LayoutWeightElement
import androidx.compose.foundation.layout.RowKt
import androidx.compose.foundation.layout.SpacerKt
import androidx.compose.material3.ButtonKt
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.ColorSchemeKt
import androidx.compose.material3.SliderColors
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.SliderKt
import androidx.compose.material3.SwitchKt
import androidx.compose.material3.TextKt
import androidx.compose.runtime.Composer
import androidx.compose.runtime.GapComposer
import androidx.compose.runtime.JoinedKey
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.ParcelableSnapshotMutableIntState
import androidx.compose.runtime.State
import androidx.compose.runtime.Updater
import androidx.compose.ui.AbsoluteAlignment
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.node.ComposeUiNode
import androidx.compose.ui.node.LayoutNode
import androidx.compose.ui.text.font.FontWeight
import androidx.core.os.BundleKt
import com.obsatec.reactgrab.ui.ThemeKt

/**
 * The download-settings panel: wait time, video quality, Wi-Fi only,
 * per-site sign-ins and whether downloads use them.
 */
class DownloadSettingsLambda(
    @JvmField val savedLogins: Int,
    waitSeconds: MutableState<Int>,
    qualityState: MutableState<Int>,
    wifiOnly: MutableState<Boolean>,
    @JvmField val signedInSites: ParcelableSnapshotMutableIntState,
    @JvmField val context: Context,
    useSignIns: MutableState<Boolean>
) : Function3<ColumnScopeInstance, GapComposer, Int, Unit> {
    /**
     * This is a read-only view, so this class only reads the wait time. The slider writes through
     * waitBetweenDownloadsSeconds instead.
     */
    @JvmField
    val waitSeconds: State<Int> = waitSeconds

    /**
     * The selected quality uses the same values as the buttons, where 0 means Best and other
     * values are heights such as 1080 or 720. It is read to decide which button is highlighted.
     */
    @JvmField
    val qualityState: State<Int> = qualityState

    /**
     * Read-only view of the Wi-Fi-only flag; changes go through setWifiOnly.
     */
    @JvmField
    val wifiOnly: State<Boolean> = wifiOnly

    /**
     * Read-only view of the use-sign-ins flag; changes go through setUseSignIns.
     */
    @JvmField
    val useSignIns: State<Boolean> = useSignIns

    /**
     * Emits the panel into the caller's column from top to bottom; the columnScope argument is not
     * used.
     */
    override operator fun invoke(columnScope: ColumnScopeInstance, composer: GapComposer, changed: Int) {
        val horizontal = Alignment.Start
        val top = SpacerKt.Top
        val start = SpacerKt.Start
        val vertical = Alignment.CenterVertically
        // The body runs only when shouldExecute allows it. Its second argument is false just when
        // the 0x11 bits of changed equal 16: for example, changed = 16 gives false, while 0 or 17
        // gives true. A skipped pass keeps the earlier output through skipToGroupEnd.
        if (composer.shouldExecute(changed and 1, (changed and 0x11) != 16)) {
            val sec = waitSeconds.value
            val text = ThemeKt.TEXT
            // Pluralises on an exact match with 1, so 0 shows "0 seconds", 1 shows "1 second" and
            // 2 shows "2 seconds".
            TextKt.Text_Nvy7gAk(
                "Wait between downloads: $sec ${if (sec == 1) "second" else "seconds"}",
                null, text, BundleKt.getSp(14), null, null, 0L, null, 0L, 0, false, 0, 0, null,
                composer, 24576, 0, 262122
            )
            // This callback is remembered without keys. It is created on the first composition,
            // when the slot still holds Composer.Empty, and reused on every later pass.
            var onValueChange = composer.rememberedValue()
            val empty = Composer.Empty
            if (onValueChange === empty) {
                // Slider positions are floats and toInt truncates them, so a position of 12.7
                // stores 12.
                onValueChange = { seconds: Float -> waitBetweenDownloadsSeconds = seconds.toInt() }
                composer.updateRememberedValue(onValueChange)
            }
            val blue = ThemeKt.BLUE
            val steel = ThemeKt.STEEL
            val unspecified = Color.Unspecified
            // Colors left unspecified fall back to the theme's slider defaults.
            val defaults = SliderDefaults.`getDefaultSliderColors$material3`(
                composer.consume(ColorSchemeKt.LocalColorScheme) as ColorScheme
            )
            // The range is 0 to 30 seconds. The position shown comes from waitSeconds, not from
            // the value the callback wrote.
            SliderKt.Slider(
                sec.toFloat(), onValueChange as (Float) -> Unit, null, false, 0f..30f,
                SliderColors(
                    if (blue != 16L) blue else defaults.thumbColor,
                    if (blue != 16L) blue else defaults.activeTrackColor,
                    if (unspecified != 16L) unspecified else defaults.activeTickColor,
                    if (steel != 16L) steel else defaults.inactiveTrackColor,
                    if (unspecified != 16L) unspecified else defaults.inactiveTickColor,
                    if (unspecified != 16L) unspecified else defaults.disabledThumbColor,
                    if (unspecified != 16L) unspecified else defaults.disabledActiveTrackColor,
                    if (unspecified != 16L) unspecified else defaults.disabledActiveTickColor,
                    if (unspecified != 16L) unspecified else defaults.disabledInactiveTrackColor,
                    if (unspecified != 16L) unspecified else defaults.disabledInactiveTickColor
                ),
                null, composer, 48
            )
            // Divider between the wait setting and the quality choice.
            ButtonKt.HorizontalDivider_9IZ8Weo(null, 0.0f, ThemeKt.BORDER, composer, 0)
            TextKt.Text_Nvy7gAk(
                "Video quality", null, text, BundleKt.getSp(14), null, null, 0L, null, 0L, 0, false, 0, 0,
                null, composer, 24582, 0, 262122
            )

            // The quality buttons share a row with 10 dp between them, aligned to the top.
            val qualityRowPolicy = RowKt.rowMeasurePolicy(
                Arrangement.SpacedAligned(10.0f, `Arrangement$$ExternalSyntheticLambda0`(0.toByte())),
                Alignment.Top, composer, 6
            )
            // Every row and column in this panel is emitted with the same pattern. First, the
            // measure policy, key hash, composition locals and modifier are gathered. Then a
            // reusable node is opened, and the policy, locals, hash, reconcile step and modifier
            // are applied in this fixed order before any children.
            val qualityRowHash = composer.compositeKeyHashCode.hashCode()
            val qualityRowLocals = composer.currentCompositionLocalScope()
            val qualityRowModifier = AbsoluteAlignment.materializeModifier(composer, Modifier)
            composer.startReusableNode()
            val nodeFactory = LayoutNode.Constructor
            // inserting is true the first time this position is composed, so the node is created
            // once and reused on later passes.
            if (composer.inserting) {
                composer.createNode(nodeFactory)
            } else {
                composer.useNode()
            }
            val setMeasurePolicy = ComposeUiNode.SetMeasurePolicy
            Updater.set_impl(composer, qualityRowPolicy, setMeasurePolicy)
            val setLocals = ComposeUiNode.SetResolvedCompositionLocals
            Updater.set_impl(composer, qualityRowLocals, setLocals)
            val setKeyHash = ComposeUiNode.SetCompositeKeyHash
            Updater.set_impl(composer, qualityRowHash, setKeyHash)
            Updater.reconcile_impl(composer)
            val setModifier = ComposeUiNode.SetModifier
            Updater.set_impl(composer, qualityRowModifier, setModifier)
            // This replace group wraps the loop so the slots of the three buttons form one unit.
            // It is closed by end(false) after the loop.
            composer.startReplaceGroup(-1583720575)
            // Fixed options, where quality 0 stands for Best.
            for ((label, quality) in listOf("Best" to 0, "1080p" to 1080, "720p" to 720)) {
                // Each iteration reads its own remembered slot in order. The click callback is
                // rebuilt when quality differs from the value stored for that slot; otherwise the
                // cached callback is kept.
                val changedQuality = composer.changed(quality)
                var onClick = composer.rememberedValue()
                if (changedQuality || onClick === empty) {
                    onClick = { setQuality(quality) }
                    composer.updateRememberedValue(onClick)
                }
                // Each button has weight 1, so the three share the row width equally. Only the
                // button matching qualityState is blue: with qualityState 720, only "720p" is
                // highlighted, and any other value leaves all three steel.
                MainActivityKt.RgButton_uDo3WH8(
                    label, onClick as () -> Unit, LayoutWeightElement(1.0f, true),
                    if (qualityState.value == quality) ThemeKt.BLUE else ThemeKt.STEEL, false,
                    composer, 0, 16
                )
            }
            // Closes the loop's replace group first, then the row node; this order mirrors how
            // they were opened.
            composer.end(false)
            composer.end(true)
            MainActivityKt.Muted(
                "Lower quality saves space and data. Clips are never made bigger than the original.",
                0, composer, 6
            )

            // In the Wi-Fi row, a weighted column holding the label and hint takes the free width
            // and pushes the switch to the end. Everything is centred vertically.
            val wifiRowPolicy = RowKt.rowMeasurePolicy(start, vertical, composer, 48)
            val wifiRowHash = composer.compositeKeyHashCode.hashCode()
            val wifiRowLocals = composer.currentCompositionLocalScope()
            val wifiRowModifier = AbsoluteAlignment.materializeModifier(composer, Modifier)
            composer.startReusableNode()
            if (composer.inserting) {
                composer.createNode(nodeFactory)
            } else {
                composer.useNode()
            }
            Updater.set_impl(composer, wifiRowPolicy, setMeasurePolicy)
            Updater.set_impl(composer, wifiRowLocals, setLocals)
            Updater.set_impl(composer, wifiRowHash, setKeyHash)
            Updater.reconcile_impl(composer)
            Updater.set_impl(composer, wifiRowModifier, setModifier)
            val wifiColumnWeight = LayoutWeightElement(1.0f, true)
            val wifiColumnPolicy = ColumnKt.columnMeasurePolicy(top, horizontal, composer, 0)
            val wifiColumnHash = composer.compositeKeyHashCode.hashCode()
            val wifiColumnLocals = composer.currentCompositionLocalScope()
            val wifiColumnModifier = AbsoluteAlignment.materializeModifier(composer, wifiColumnWeight)
            composer.startReusableNode()
            if (composer.inserting) {
                composer.createNode(nodeFactory)
            } else {
                composer.useNode()
            }
            Updater.set_impl(composer, wifiColumnPolicy, setMeasurePolicy)
            Updater.set_impl(composer, wifiColumnLocals, setLocals)
            Updater.set_impl(composer, wifiColumnHash, setKeyHash)
            Updater.reconcile_impl(composer)
            Updater.set_impl(composer, wifiColumnModifier, setModifier)
            TextKt.Text_Nvy7gAk(
                "Wi-Fi only", null, ThemeKt.TEXT, BundleKt.getSp(14), null, null, 0L, null, 0L, 0,
                false, 0, 0, null, composer, 24582, 0, 262122
            )
            MainActivityKt.Muted("Downloads wait for Wi-Fi instead of using mobile data.", 0, composer, 6)
            // Closes the text column, so the switch that follows is its sibling inside the row.
            composer.end(true)
            val wifiChecked = wifiOnly.value
            var onWifiChange = composer.rememberedValue()
            // Remembered once like the slider callback, and forwards each toggle to setWifiOnly.
            if (onWifiChange === empty) {
                onWifiChange = { checked: Boolean -> setWifiOnly(checked) }
                composer.updateRememberedValue(onWifiChange)
            }
            SwitchKt.Switch(
                wifiChecked, onWifiChange as (Boolean) -> Unit, null, false,
                ButtonKt.colors_V1nXRL4(ThemeKt.BLUE, ThemeKt.STEEL, composer), composer, 48
            )
            // Closes the Wi-Fi row node.
            composer.end(true)
            ButtonKt.HorizontalDivider_9IZ8Weo(null, 0.0f, ThemeKt.BORDER, composer, 0)
            MainActivityKt.Muted(
                "Some videos only download when you're signed in. Sign in here once; ReactGrab keeps the sign-in to itself.",
                0, composer, 0
            )

            // Keyed on savedLogins and signedInSites so the sign-in rows are rebuilt when either changes.
            val refreshCount = signedInSites.intValue
            // When the key already stored for this group matches savedLogins and refreshCount, it
            // is reused, so an unchanged pass allocates no new JoinedKey.
            val reader = composer.reader
            val currentGroup = reader.currentGroup
            // getKey receives the object key of the group at the reader's current position. It
            // receives null when the reader is already at or past its end, leaving nothing to
            // compare against.
            val key = Updater.getKey(
                if (currentGroup < reader.currentEnd) reader.objectKey(reader.groups, currentGroup) else null,
                savedLogins, refreshCount
            )
            // When getKey returns null, a new JoinedKey of savedLogins and refreshCount is built.
            // A key different from the last pass makes the composer replace this whole group.
            composer.start_AzEfcrM(-1511198421, key ?: JoinedKey(savedLogins, refreshCount), 0, null)
            composer.startReplaceGroup(-1511197493)
            // One row is emitted per entry in Logins.sites. An empty list emits no rows, but the
            // groups around the loop still open and close.
            for (site in Logins.sites) {
                // The sign-in status decides the text and colour of the status line and which of
                // the two buttons the row shows.
                val on = Logins.signedIn(site)
                val siteRowPolicy = RowKt.rowMeasurePolicy(start, vertical, composer, 48)
                val siteRowHash = composer.compositeKeyHashCode.hashCode()
                val siteRowLocals = composer.currentCompositionLocalScope()
                val siteRowModifier = AbsoluteAlignment.materializeModifier(composer, Modifier)
                composer.startReusableNode()
                if (composer.inserting) {
                    composer.createNode(nodeFactory)
                } else {
                    composer.useNode()
                }
                Updater.set_impl(composer, siteRowPolicy, setMeasurePolicy)
                Updater.set_impl(composer, siteRowLocals, setLocals)
                Updater.set_impl(composer, siteRowHash, setKeyHash)
                Updater.reconcile_impl(composer)
                Updater.set_impl(composer, siteRowModifier, setModifier)
                val siteColumnWeight = LayoutWeightElement(1.0f, true)
                val siteColumnPolicy = ColumnKt.columnMeasurePolicy(top, horizontal, composer, 0)
                val siteColumnHash = composer.compositeKeyHashCode.hashCode()
                val siteColumnLocals = composer.currentCompositionLocalScope()
                val siteColumnModifier = AbsoluteAlignment.materializeModifier(composer, siteColumnWeight)
                composer.startReusableNode()
                if (composer.inserting) {
                    composer.createNode(nodeFactory)
                } else {
                    composer.useNode()
                }
                Updater.set_impl(composer, siteColumnPolicy, setMeasurePolicy)
                Updater.set_impl(composer, siteColumnLocals, setLocals)
                Updater.set_impl(composer, siteColumnHash, setKeyHash)
                Updater.reconcile_impl(composer)
                Updater.set_impl(composer, siteColumnModifier, setModifier)
                // The site name appears in semi-bold above the status line. The status line is
                // green when signed in and muted otherwise.
                TextKt.Text_Nvy7gAk(
                    site.name, null, ThemeKt.TEXT, BundleKt.getSp(14), FontWeight.SemiBold, null, 0L, null, 0L,
                    0, false, 0, 0, null, composer, 1597440, 0, 262058
                )
                TextKt.Text_Nvy7gAk(
                    if (on) "Signed in" else "Not signed in", null,
                    if (on) ThemeKt.GREEN else ThemeKt.MUTED, BundleKt.getSp(13), null, null, 0L, null, 0L, 0,
                    false, 0, 0, null, composer, 24576, 0, 262122
                )
                composer.end(true)
                if (on) {
                    // The two branches use distinct group keys. When a site flips between signed
                    // in and signed out, the old button's slots are replaced instead of reused for
                    // the other callback.
                    composer.startReplaceGroup(1868533751)
                    val changedSite = composer.changedInstance(site)
                    var onSignOut = composer.rememberedValue()
                    if (changedSite || onSignOut === empty) {
                        // Incrementing signedInSites after signing out changes refreshCount, and
                        // with it the group key, so the site rows are rebuilt with the new status.
                        onSignOut = {
                            site.signOut()
                            signedInSites.intValue++
                        }
                        composer.updateRememberedValue(onSignOut)
                    }
                    MainActivityKt.RgButton_uDo3WH8("Sign out", onSignOut as () -> Unit, null, 0L, false, composer, 6, 28)
                    composer.end(false)
                } else {
                    composer.startReplaceGroup(1868536716)
                    // The non-short-circuit or runs both changedInstance calls on every pass,
                    // keeping the slots they read aligned. The callback is rebuilt if either the
                    // context or the site is a different instance.
                    val changedTarget = composer.changedInstance(context) or composer.changedInstance(site)
                    var onSignIn = composer.rememberedValue()
                    if (changedTarget || onSignIn === empty) {
                        onSignIn = { Logins.signIn(context, site) }
                        composer.updateRememberedValue(onSignIn)
                    }
                    MainActivityKt.RgButton_uDo3WH8("Sign in", onSignIn as () -> Unit, null, 0L, false, composer, 6, 28)
                    composer.end(false)
                }
                // Closes the site row node.
                composer.end(true)
            }
            // Closes the loop's replace group, then the keyed group opened with the JoinedKey.
            composer.end(false)
            composer.end(false)

            // In the last row, the label has weight 1, which pushes the switch to the row's end.
            val useSignInsRowPolicy = RowKt.rowMeasurePolicy(start, vertical, composer, 48)
            val useSignInsRowHash = composer.compositeKeyHashCode.hashCode()
            val useSignInsRowLocals = composer.currentCompositionLocalScope()
            val useSignInsRowModifier = AbsoluteAlignment.materializeModifier(composer, Modifier)
            composer.startReusableNode()
            if (composer.inserting) {
                composer.createNode(nodeFactory)
            } else {
                composer.useNode()
            }
            Updater.set_impl(composer, useSignInsRowPolicy, setMeasurePolicy)
            Updater.set_impl(composer, useSignInsRowLocals, setLocals)
            Updater.set_impl(composer, useSignInsRowHash, setKeyHash)
            Updater.reconcile_impl(composer)
            Updater.set_impl(composer, useSignInsRowModifier, setModifier)
            TextKt.Text_Nvy7gAk(
                "Use my sign-ins when downloading", LayoutWeightElement(1.0f, true), ThemeKt.TEXT, BundleKt.getSp(14), null,
                null, 0L, null, 0L, 0, false, 0, 0, null, composer, 24582, 0, 262120
            )
            val useSignInsChecked = useSignIns.value
            var onUseSignInsChange = composer.rememberedValue()
            // Remembered once, and forwards each toggle to setUseSignIns.
            if (onUseSignInsChange === empty) {
                onUseSignInsChange = { checked: Boolean -> setUseSignIns(checked) }
                composer.updateRememberedValue(onUseSignInsChange)
            }
            SwitchKt.Switch(
                useSignInsChecked, onUseSignInsChange as (Boolean) -> Unit, null, false,
                ButtonKt.colors_V1nXRL4(ThemeKt.BLUE, ThemeKt.STEEL, composer), composer, 48
            )
            composer.end(true)
        } else {
            // Inputs were unchanged, so the earlier output of the whole panel is kept.
            composer.skipToGroupEnd()
        }
    }
}
