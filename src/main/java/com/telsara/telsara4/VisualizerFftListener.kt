/*
 * Turns each FFT capture into bar levels through calcularBarras, passing the same previo array
 * every time. Waveform captures and null FFT buffers leave niveles unchanged.
 */
package com.telsara.telsara4

import android.media.audiofx.Visualizer
import androidx.compose.runtime.MutableState

class VisualizerFftListener(
    private val previo: FloatArray,
    private val niveles: MutableState<FloatArray>
) : Visualizer.OnDataCaptureListener {
    override fun onWaveFormDataCapture(v: Visualizer?, w: ByteArray?, rate: Int) {}
    override fun onFftDataCapture(v: Visualizer?, fft: ByteArray?, rate: Int) {
        fft?.let { niveles.value = calcularBarras(it, previo) }
    }
}
