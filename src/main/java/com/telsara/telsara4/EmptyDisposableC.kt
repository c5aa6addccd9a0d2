/*
 * A DisposableEffectResult with a no-op dispose, for effects that have nothing to undo.
 */
package com.telsara.telsara4

import androidx.compose.runtime.DisposableEffectResult

class EmptyDisposableC : DisposableEffectResult {
    override fun dispose() {}
}
