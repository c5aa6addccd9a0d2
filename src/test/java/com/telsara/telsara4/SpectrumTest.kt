/*
 * Checks the spectrum with the DeviceVisualizer shadow. With RECORD_AUDIO granted, the app makes
 * one Visualizer on the player's audio session, enabled at capture size 1024, and its FFT data
 * reaches the bars. Otherwise the first start asks for POST_NOTIFICATIONS and RECORD_AUDIO, and
 * only a grant of RECORD_AUDIO makes a visualizer. The levels are read by reflection, through
 * ShadowVisualizer's listener into VisualizerFftListener's niveles state.
 */
package com.telsara.telsara4

import android.Manifest.permission.POST_NOTIFICATIONS
import android.Manifest.permission.RECORD_AUDIO
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.media.audiofx.Visualizer
import androidx.compose.runtime.MutableState
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowVisualizer

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [DeviceVisualizer::class])
class SpectrumTest {
    /**
     * made is cleared before the service binds, so it holds only this test's visualizers.
     */
    private val service = Host.station().let { DeviceVisualizer.made.clear(); Host.bindPlaybackService() }
    private lateinit var activity: ActivityController<MainActivity>
    private val screen get() = activity.get()

    private fun launch(vararg granted: String) {
        // Permissions are granted before launch. launch() with no arguments leaves both denied,
        // which the request tests rely on.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*granted)
        activity = Host.launch()
        Host.run(screen, 100)
    }

    @After
    fun close() {
        activity.destroy()
        service.destroy()
    }

    @Test
    fun `with RECORD_AUDIO the visualizer on the player's session feeds the bars, and goes with the session`() {
        launch(RECORD_AUDIO)
        val visualizer = DeviceVisualizer.made.single()
        assertEquals(AudioSessionHolder.id.value, visualizer.session)
        val real = visualizer.realVisualizer()
        assertTrue(real.enabled)
        // 1024 is the top of the shadow's range, so the app is expected to pick the largest
        // capture size.
        assertEquals(1024, real.captureSize)
        // Every FFT byte set to 100 gives real and imaginary parts of 100, a magnitude near 141,
        // past the 80 at which a bar reaches 1.
        visualizer.setSource(object : ShadowVisualizer.VisualizerSource {
            override fun getFft(fft: ByteArray): Int = Visualizer.SUCCESS.also { fft.fill(100) }
        })
        visualizer.triggerDataCapture()
        // The comparison is exact with no tolerance, so levels are expected to stop at 1.
        assertArrayEquals(FloatArray(NUM_BARRAS) { 1f }, visualizer.levels().value, 0f)
        service.destroy()
        Host.until(screen, seconds = 5) { visualizer.released }
        // made staying at 1 shows that no new visualizer came after the session went.
        assertEquals(1, DeviceVisualizer.made.size)
    }

    @Test
    fun `the first start asks for both permissions, a grant of RECORD_AUDIO starts the visualizer`() {
        launch()
        val request = shadowOf(screen).lastRequestedPermission
        assertEquals(listOf(POST_NOTIFICATIONS, RECORD_AUDIO), request.requestedPermissions.toList())
        assertTrue(DeviceVisualizer.made.isEmpty())
        // Results go in request order: POST_NOTIFICATIONS denied, RECORD_AUDIO granted.
        @Suppress("DEPRECATION") screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PERMISSION_DENIED, PERMISSION_GRANTED))
        Host.run(screen, 100)
        assertEquals(AudioSessionHolder.id.value, DeviceVisualizer.made.single().session)
    }

    @Test
    fun `a denial of RECORD_AUDIO leaves the demo`() {
        launch()
        val request = shadowOf(screen).lastRequestedPermission
        @Suppress("DEPRECATION") screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PERMISSION_GRANTED, PERMISSION_DENIED))
        Host.run(screen, 100)
        assertTrue(DeviceVisualizer.made.isEmpty())
    }

    /**
     * realObject is ShadowVisualizer's private field holding the Visualizer it shadows.
     */
    private fun DeviceVisualizer.realVisualizer() = ShadowVisualizer::class.java.getDeclaredField("realObject")
        .apply { isAccessible = true }.get(this) as Visualizer

    /** The levels that the app's listener hands to the bars and the ring. */
    @Suppress("UNCHECKED_CAST")
    private fun DeviceVisualizer.levels(): MutableState<FloatArray> {
        val listener = ShadowVisualizer::class.java.getDeclaredField("captureListener").apply { isAccessible = true }.get(this)
        return VisualizerFftListener::class.java.getDeclaredField("niveles").apply { isAccessible = true }.get(listener) as MutableState<FloatArray>
    }
}
