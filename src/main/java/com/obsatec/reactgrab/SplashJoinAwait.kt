package com.obsatec.reactgrab

import kotlinx.coroutines.flow.first

/**
 * Suspends until the engine's state passes the check; returns at once
 * if it already does.
 */
suspend fun awaitEngine() {
    // Failed also ends the wait, so a failed start does not hold the splash.
    Engine.state.first { it is Engine.State.Ready || it is Engine.State.Failed }
}
