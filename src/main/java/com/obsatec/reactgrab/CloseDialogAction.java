/*
 * A dialog button's click handler. Invoking it writes false into the shared state, whatever type
 * the state was declared with, and so hides any dialog that shows while that state is true.
 */
package com.obsatec.reactgrab;

import androidx.compose.runtime.MutableState;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/** A dialog button's click (DialogParts): closes the dialog its state shows. */
public final class CloseDialogAction implements Function0<Unit> {
    public final MutableState<Object> state;
    public final byte selector;

    @SuppressWarnings("unchecked")
    public CloseDialogAction(MutableState<?> state, byte selector) {
        this.state = (MutableState<Object>) state;
        this.selector = selector;
    }

    @Override
    public Unit invoke() {
        state.setValue(false);
        return Unit.INSTANCE;
    }
}
