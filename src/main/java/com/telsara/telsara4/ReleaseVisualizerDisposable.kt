/*
 * Releases whatever Visualizer the shared reference holds at dispose time; a null element releases
 * nothing.
 */
package com.telsara.telsara4

import android.media.audiofx.Visualizer
import androidx.compose.runtime.DisposableEffectResult
import kotlin.jvm.internal.Ref

class ReleaseVisualizerDisposable(private val visualizer: Ref.ObjectRef<Visualizer?>) : DisposableEffectResult {
    override fun dispose() { visualizer.element?.release() }
}
