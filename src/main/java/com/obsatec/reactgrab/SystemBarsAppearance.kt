/*
 * Small wrappers over WindowInsetsController.setSystemBarsAppearance that clear flags or set a
 * single light-bar flag.
 */
package com.obsatec.reactgrab

import android.view.WindowInsetsController

/**
 * An appearance of 0 clears every flag named in mask.
 */
internal fun clearSystemBarsAppearance(controller: WindowInsetsController, mask: Int) {
    controller.setSystemBarsAppearance(
        0,
        mask
    )
}

/**
 * The fixed mask limits the change to the light-navigation bit, so any other bits in the given
 * value have no effect.
 */
internal fun setLightNavigationBarsAppearance(controller: WindowInsetsController, mask: Int) {
    controller.setSystemBarsAppearance(
        mask,
        WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS
    )
}

internal fun setLightStatusBarsAppearance(controller: WindowInsetsController, mask: Int) {
    controller.setSystemBarsAppearance(
        mask,
        WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
    )
}
