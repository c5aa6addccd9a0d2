/*
 * Ends a DisposableEffect by calling MediaController.releaseFuture, which releases a connected
 * controller or cancels a pending connection.
 */
package com.telsara.telsara4

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.session.MediaController
import com.google.common.util.concurrent.ListenableFuture

class ReleaseFutureDisposable(private val future: ListenableFuture<MediaController>) : DisposableEffectResult {
    override fun dispose() { MediaController.releaseFuture(future) }
}
