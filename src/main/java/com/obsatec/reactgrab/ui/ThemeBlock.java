/*
 * A single Function2 that runs one of three composable bodies chosen by classId. Each body takes a
 * composer and a changed-flags integer and returns Unit. ReactGrabTheme stores one with classId 0
 * as its restart block, so recomposition re-enters the theme with the same content. classId and
 * content are final, so the body is fixed when the object is built.
 */
package com.obsatec.reactgrab.ui;

import androidx.compose.foundation.layout.FlowRowScopeInstance;
import androidx.compose.material3.AlertDialogKt;
import androidx.compose.runtime.GapComposer;
import androidx.compose.runtime.Updater;
import androidx.compose.runtime.internal.ComposableLambdaImpl;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public final class ThemeBlock implements Function2 {
    // 0: restarts ReactGrabTheme, 1: runs the content in the flow row scope, other: restarts AlertDialogFlowRow
    public final byte classId;
    public final ComposableLambdaImpl content;

    /**
     * The one-argument form always selects body 1, which runs the content in the flow row scope.
     */
    public ThemeBlock(ComposableLambdaImpl content) {
        classId = 1;
        this.content = content;
    }

    @Override
    public final Object invoke(Object composerArg, Object changedArg) {
        GapComposer composer = (GapComposer) composerArg;
        Integer changed = (Integer) changedArg;
        switch (classId) {
            case 0:
                {
                    // Re-enters the theme with the same content. The flags come from
                    // updateChangedFlags(7), not from the caller's value.
                    ThemeKt.ReactGrabTheme(content, composer, Updater.updateChangedFlags(7));
                    return Unit.INSTANCE;
                }
            case 1:
                {
                    // Bit 0 of changed and whether its low two bits differ from 2 decide whether
                    // the content runs or the composer skips to the end of the group.
                    if (composer.shouldExecute(changed & 1, (changed & 3) != 2)) {
                        // The flow row scope instance becomes the lambda's receiver. The content
                        // gets 6 as its own changed flags.
                        content.invoke(FlowRowScopeInstance.INSTANCE, composer, 6);
                    } else {
                        composer.skipToGroupEnd();
                    }
                    return Unit.INSTANCE;
                }
            default:
                {
                    AlertDialogKt.AlertDialogFlowRow_ixp7dh8(content, composer, Updater.updateChangedFlags(439));
                    return Unit.INSTANCE;
                }
        }
    }

    /**
     * The changed argument is accepted but not stored. Any byte other than 0 or 1 leads to the
     * AlertDialogFlowRow_ixp7dh8 body.
     */
    public ThemeBlock(ComposableLambdaImpl content, int changed, byte classId) {
        this.classId = classId;
        this.content = content;
    }
}
