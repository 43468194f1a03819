// Stand-in for Material 3's dark colour tokens: plain dark greys (on-colours light) for the roles
// the app leaves to the theme; nothing on its screens shows them.
package androidx.compose.material3.tokens

import androidx.compose.ui.graphics.ColorKt

/**
 * Every dark role holds one of two greys, 0xFFE0E0E0 for on- and inverse roles and 0xFF303030 for
 * the rest. Material 3 instead gives its roles differing tonal-palette colours.
 */
object ColorDarkTokens {
    @JvmField val ErrorContainer = ColorKt.Color(0xFF303030L)
    @JvmField val InverseOnSurface = ColorKt.Color(0xFFE0E0E0L)
    @JvmField val InversePrimary = ColorKt.Color(0xFFE0E0E0L)
    @JvmField val InverseSurface = ColorKt.Color(0xFFE0E0E0L)
    @JvmField val OnError = ColorKt.Color(0xFFE0E0E0L)
    @JvmField val OnErrorContainer = ColorKt.Color(0xFFE0E0E0L)
    @JvmField val OnPrimaryContainer = ColorKt.Color(0xFFE0E0E0L)
    @JvmField val OnPrimaryFixed = ColorKt.Color(0xFFE0E0E0L)
    @JvmField val OnPrimaryFixedVariant = ColorKt.Color(0xFFE0E0E0L)
    @JvmField val OnSecondaryContainer = ColorKt.Color(0xFFE0E0E0L)
    @JvmField val OnSecondaryFixed = ColorKt.Color(0xFFE0E0E0L)
    @JvmField val OnSecondaryFixedVariant = ColorKt.Color(0xFFE0E0E0L)
    @JvmField val OnTertiary = ColorKt.Color(0xFFE0E0E0L)
    @JvmField val OnTertiaryContainer = ColorKt.Color(0xFFE0E0E0L)
    @JvmField val OnTertiaryFixed = ColorKt.Color(0xFFE0E0E0L)
    @JvmField val OnTertiaryFixedVariant = ColorKt.Color(0xFFE0E0E0L)
    @JvmField val OutlineVariant = ColorKt.Color(0xFF303030L)
    @JvmField val PrimaryContainer = ColorKt.Color(0xFF303030L)
    @JvmField val PrimaryFixed = ColorKt.Color(0xFF303030L)
    @JvmField val PrimaryFixedDim = ColorKt.Color(0xFF303030L)
    @JvmField val Scrim = ColorKt.Color(0xFF303030L)
    @JvmField val SecondaryContainer = ColorKt.Color(0xFF303030L)
    @JvmField val SecondaryFixed = ColorKt.Color(0xFF303030L)
    @JvmField val SecondaryFixedDim = ColorKt.Color(0xFF303030L)
    @JvmField val SurfaceBright = ColorKt.Color(0xFF303030L)
    @JvmField val SurfaceContainer = ColorKt.Color(0xFF303030L)
    @JvmField val SurfaceContainerHighest = ColorKt.Color(0xFF303030L)
    @JvmField val SurfaceContainerLow = ColorKt.Color(0xFF303030L)
    @JvmField val SurfaceContainerLowest = ColorKt.Color(0xFF303030L)
    @JvmField val SurfaceDim = ColorKt.Color(0xFF303030L)
    @JvmField val SurfaceVariant = ColorKt.Color(0xFF303030L)
    @JvmField val Tertiary = ColorKt.Color(0xFF303030L)
    @JvmField val TertiaryContainer = ColorKt.Color(0xFF303030L)
    @JvmField val TertiaryFixed = ColorKt.Color(0xFF303030L)
    @JvmField val TertiaryFixedDim = ColorKt.Color(0xFF303030L)
}
