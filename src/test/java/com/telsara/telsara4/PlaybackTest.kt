/*
 * Checks PlaybackService's player. The play button toggles it, it is loaded with STREAM_URL, and
 * it publishes its audio session id to AudioSessionHolder. Removing the task pauses it and stops
 * the service, and destroying the service releases it and sets the id back to 0. The service is
 * built when the test class is made, and the player is read from its private mediaSession field by
 * reflection.
 */
package com.telsara.telsara4

import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.session.MediaSession
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class PlaybackTest {
    /**
     * station() runs first, so the routing and port are in place before the service makes its
     * player.
     */
    private val service = Host.station().let { Host.bindPlaybackService() }
    private val player = PlaybackService::class.java.getDeclaredField("mediaSession")
        .apply { isAccessible = true }.let { (it.get(service.get()) as MediaSession).player as ExoPlayer }
    private var activity: ActivityController<MainActivity>? = null

    @After
    fun close() {
        activity?.destroy()
        // The second test destroys the service itself; the isReleased check keeps it from being
        // destroyed twice.
        if (!player.isReleased) service.destroy()
    }

    @Test
    fun `the play button plays the stream through PlaybackService and a second tap pauses it`() {
        val screen = Host.launch().also { activity = it }.get()
        Host.until(screen) { Host.connected(service) }
        Host.click(Host.buttons(screen)[2])
        Host.until(screen) { player.isPlaying && "AHORA SUENA" in Host.texts(screen) }
        Host.click(Host.buttons(screen)[2])
        Host.until(screen) { !player.playWhenReady && "ONDA NORTE · EN VIVO" in Host.texts(screen) }
    }

    @Test
    fun `PlaybackService plays STREAM_URL, publishes its audio session, stops with the task and releases`() {
        // These hold right after create, before any screen has bound.
        assertEquals(STREAM_URL, player.currentMediaItem!!.localConfiguration!!.uri.toString())
        assertNotEquals(0, player.audioSessionId)
        assertEquals(player.audioSessionId, AudioSessionHolder.id.value)
        val screen = Host.launch().also { activity = it }.get()
        Host.until(screen) { Host.connected(service) }
        Host.click(Host.buttons(screen)[2])
        Host.until(screen) { player.playWhenReady }
        service.get().onTaskRemoved(null)
        assertFalse(player.playWhenReady)
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
        activity?.destroy()
        activity = null
        service.destroy()
        assertTrue(player.isReleased)
        assertEquals(0, AudioSessionHolder.id.value)
    }
}
