// Stand-in for Compose's TextStyle.
package androidx.compose.ui.text

class TextStyle(val color: Long = 16L, val fontSize: Long = 0L)
