/*
 * Detaches the given TelsaRaAppListener from the controller on dispose, so the Compose state it
 * writes stops receiving player updates.
 */
package com.telsara.telsara4

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.session.MediaController

class RemoveListenerDisposable(
    private val controller: MediaController,
    private val listener: TelsaRaAppListener
) : DisposableEffectResult {
    override fun dispose() { controller.removeListener(listener) }
}
