/*
 * Defines the app's dark palette as packed colour constants and two rounded shapes. It also
 * defines ReactGrabTheme, a composable that wraps content in MaterialTheme. Its colour scheme
 * mixes these palette colours with Material dark tokens. ReactGrabTheme runs inside a restart
 * group: it either builds the scheme and emits the content or skips. It then registers a
 * ThemeBlock with classId 0, so the runtime can call it again with the same content.
 */
package com.obsatec.reactgrab.ui;

import androidx.compose.foundation.shape.RoundedCornerShape;
import androidx.compose.foundation.shape.RoundedCornerShapeKt;
import androidx.compose.material3.ColorScheme;
import androidx.compose.material3.MaterialThemeKt;
import androidx.compose.material3.tokens.ColorDarkTokens;
import androidx.compose.runtime.GapComposer;
import androidx.compose.runtime.RecomposeScopeImpl;
import androidx.compose.runtime.internal.ComposableLambdaImpl;
import androidx.compose.ui.graphics.Color;
import androidx.compose.ui.graphics.ColorKt;

public abstract class ThemeKt {
    /**
     * Each long is a packed colour value passed through ColorKt.Color. The resulting Color is held
     * as its raw long, which is why these fields are typed long.
     */
    public static final long BG = ColorKt.Color(4279112992L);
    public static final long CARD = ColorKt.Color(4279640110L);
    public static final long FIELD = ColorKt.Color(4279179300L);
    public static final long BORDER = ColorKt.Color(4280694090L);
    public static final long TEXT = ColorKt.Color(4293324277L);
    public static final long MUTED = ColorKt.Color(4285234323L);
    public static final long BLUE = ColorKt.Color(4280196095L);
    public static final long STEEL = ColorKt.Color(4280628040L);
    public static final long RED = ColorKt.Color(4291178042L);
    public static final long GREEN = ColorKt.Color(4282366330L);
    /**
     * Boxes get a corner size of 10.0f and buttons 8.0f; both are built once at class load.
     */
    public static final RoundedCornerShape BoxShape = RoundedCornerShapeKt.RoundedCornerShape_0680j_4(10.0f);
    public static final RoundedCornerShape ButtonShape = RoundedCornerShapeKt.RoundedCornerShape_0680j_4(8.0f);

    /**
     * content is the composable lambda placed inside MaterialTheme. changed carries the caller's
     * change bits, and its low two bits govern skipping below.
     */
    public static final void ReactGrabTheme(ComposableLambdaImpl content, GapComposer composer, int changed) {
        // The integer is the group key. Start and end must stay paired on both branches, or the
        // composer's group structure breaks.
        composer.startRestartGroup(194565757);
        // Runs when the composer says work is needed. When the low two bits equal 2 and the
        // composer allows it, skipping is possible and the whole body is bypassed.
        if (composer.shouldExecute(changed & 1, (changed & 3) != 2)) {
            // White and the dark tokens fill every scheme slot the palette does not override. BLUE
            // serves as both primary and surface tint. TEXT serves as on-secondary, on-background
            // and on-surface. CARD serves as both surface and the slot between surfaceContainer
            // and surfaceContainerHighest.
            long white = Color.White;
            long primaryContainer = ColorDarkTokens.PrimaryContainer;
            long onPrimaryContainer = ColorDarkTokens.OnPrimaryContainer;
            long inversePrimary = ColorDarkTokens.InversePrimary;
            long secondaryContainer = ColorDarkTokens.SecondaryContainer;
            long onSecondaryContainer = ColorDarkTokens.OnSecondaryContainer;
            long tertiary = ColorDarkTokens.Tertiary;
            long onTertiary = ColorDarkTokens.OnTertiary;
            long tertiaryContainer = ColorDarkTokens.TertiaryContainer;
            long onTertiaryContainer = ColorDarkTokens.OnTertiaryContainer;
            long surfaceVariant = ColorDarkTokens.SurfaceVariant;
            long inverseSurface = ColorDarkTokens.InverseSurface;
            long inverseOnSurface = ColorDarkTokens.InverseOnSurface;
            long onError = ColorDarkTokens.OnError;
            long errorContainer = ColorDarkTokens.ErrorContainer;
            long onErrorContainer = ColorDarkTokens.OnErrorContainer;
            long outlineVariant = ColorDarkTokens.OutlineVariant;
            long scrim = ColorDarkTokens.Scrim;
            long surfaceBright = ColorDarkTokens.SurfaceBright;
            long surfaceContainer = ColorDarkTokens.SurfaceContainer;
            long surfaceContainerHighest = ColorDarkTokens.SurfaceContainerHighest;
            long surfaceContainerLow = ColorDarkTokens.SurfaceContainerLow;
            long surfaceContainerLowest = ColorDarkTokens.SurfaceContainerLowest;
            long surfaceDim = ColorDarkTokens.SurfaceDim;
            long primaryFixed = ColorDarkTokens.PrimaryFixed;
            long primaryFixedDim = ColorDarkTokens.PrimaryFixedDim;
            long onPrimaryFixed = ColorDarkTokens.OnPrimaryFixed;
            long onPrimaryFixedVariant = ColorDarkTokens.OnPrimaryFixedVariant;
            long secondaryFixed = ColorDarkTokens.SecondaryFixed;
            long secondaryFixedDim = ColorDarkTokens.SecondaryFixedDim;
            long onSecondaryFixed = ColorDarkTokens.OnSecondaryFixed;
            long onSecondaryFixedVariant = ColorDarkTokens.OnSecondaryFixedVariant;
            long tertiaryFixed = ColorDarkTokens.TertiaryFixed;
            long tertiaryFixedDim = ColorDarkTokens.TertiaryFixedDim;
            long onTertiaryFixed = ColorDarkTokens.OnTertiaryFixed;
            long onTertiaryFixedVariant = ColorDarkTokens.OnTertiaryFixedVariant;
            // Dark scheme: app colours for primary, secondary, background, surface, error and outline; Material dark tokens for the rest
            MaterialThemeKt.MaterialTheme(new ColorScheme(BLUE, white, primaryContainer, onPrimaryContainer, inversePrimary, STEEL, TEXT, secondaryContainer, onSecondaryContainer, tertiary, onTertiary,
                    tertiaryContainer, onTertiaryContainer, BG, TEXT, CARD, TEXT, surfaceVariant, MUTED, BLUE, inverseSurface, inverseOnSurface, RED, onError, errorContainer, onErrorContainer, BORDER, outlineVariant, scrim,
                    surfaceBright, surfaceDim, surfaceContainer, CARD, surfaceContainerHighest, surfaceContainerLow, surfaceContainerLowest, primaryFixed, primaryFixedDim, onPrimaryFixed, onPrimaryFixedVariant, secondaryFixed, secondaryFixedDim, onSecondaryFixed, onSecondaryFixedVariant, tertiaryFixed, tertiaryFixedDim, onTertiaryFixed, onTertiaryFixedVariant),
                    null, null, content, composer, 3072);
        } else {
            // No scheme is built and no content is emitted; previously emitted content stays as it
            // was.
            composer.skipToGroupEnd();
        }
        // endRestartGroup yields a scope only when the runtime may need to rerun this call. A null
        // result means no restart block is stored.
        RecomposeScopeImpl scope = composer.endRestartGroup();
        if (scope != null) {
            // classId 0 makes the block call ReactGrabTheme again with the same content on
            // recomposition.
            scope.block = new ThemeBlock(content, changed, (byte) 0);
        }
    }
}
