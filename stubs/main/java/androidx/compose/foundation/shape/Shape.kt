// Stand-in for Compose's rounded shape; shapes change nothing on the views here.
package androidx.compose.foundation.shape

class RoundedCornerShape(val radius: Float)

object RoundedCornerShapeKt {
    @JvmStatic
    fun RoundedCornerShape_0680j_4(radius: Float) = RoundedCornerShape(radius)
}
