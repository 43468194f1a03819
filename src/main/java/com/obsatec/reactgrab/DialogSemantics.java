/*
 * An empty semantics block. Invoking it leaves the receiver untouched and returns Unit; the
 * selector byte is only stored.
 */
package com.obsatec.reactgrab;

import androidx.compose.ui.semantics.SemanticsPropertyReceiver;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/** The dialog layout's semantics block (DialogParts): it sets no properties. */
public final class DialogSemantics implements Function1<SemanticsPropertyReceiver, Unit> {
    public final byte selector;

    public DialogSemantics(byte selector) {
        this.selector = selector;
    }

    @Override
    public Unit invoke(SemanticsPropertyReceiver receiver) {
        return Unit.INSTANCE;
    }
}
