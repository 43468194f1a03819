/*
 * Sets the shared max height state and saves the same value under the max_height preference key.
 */
package com.obsatec.reactgrab

internal class MaxHeightAction(private val height: Int) : () -> Unit {
    override fun invoke() {
        Settings.maxHeight.value = height
        Settings.prefs.edit().putInt("max_height", height).apply()
    }
}
