// Stand-in for a compiled Compose alignment lambda that the compiled form hands to SpacedAligned.
package androidx.compose.foundation.layout;

public final class Arrangement$$ExternalSyntheticLambda0 {
    public final byte kind;

    public Arrangement$$ExternalSyntheticLambda0(byte kind) {
        this.kind = kind;
    }
}
