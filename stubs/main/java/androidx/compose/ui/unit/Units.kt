// Stand-in for Compose's units: Dp is a Float of density-independent pixels; TextUnit is packed
// in a Long as Compose packs it (unit type in the high bits, the float's bits low; 0 = unspecified).
package androidx.compose.ui.unit

val Int.dp: Float get() = toFloat()
val Double.dp: Float get() = toFloat()

private const val SP = 1L shl 32

val Int.sp: Long get() = toFloat().sp
val Double.sp: Long get() = toFloat().sp
val Float.sp: Long get() = SP or (toRawBits().toLong() and 0xFFFFFFFFL)

/** The size in sp of a packed TextUnit, or null when it is unspecified. */
fun spValue(unit: Long): Float? = if (unit and (3L shl 32) == SP) Float.fromBits(unit.toInt()) else null
