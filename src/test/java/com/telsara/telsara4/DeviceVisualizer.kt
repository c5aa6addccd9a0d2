/*
 * native_setup records the session and adds the shadow to made, and native_release sets released
 * before the usual release. The static overrides report a capture size range of 128 to 1024 and a
 * top rate of 20000. Nothing here empties made, so tests clear it before counting.
 */
package com.telsara.telsara4

import android.media.audiofx.Visualizer
import android.os.Parcel
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowVisualizer

/**
 * Stands for the device's audio effect: Robolectric's Visualizer with a phone's capture sizes and
 * rate, keeping each one that the app makes and the session it was made on.
 */
@Implements(Visualizer::class)
class DeviceVisualizer : ShadowVisualizer() {
    var session = 0
    var released = false

    @Implementation
    protected fun native_setup(self: Any, audioSession: Int, id: IntArray, attribution: Parcel): Int {
        session = audioSession
        made += this
        return Visualizer.SUCCESS
    }

    @Implementation
    override fun native_release() {
        released = true
        super.native_release()
    }

    companion object {
        val made = mutableListOf<DeviceVisualizer>()

        @JvmStatic
        @Implementation
        fun getCaptureSizeRange() = intArrayOf(128, 1024)

        @JvmStatic
        @Implementation
        fun getMaxCaptureRate() = 20000
    }
}
