/*
 * Drives MainActivity's buttons under Robolectric: start() serves a playlist, binds
 * PlaybackService, launches the screen and ticks until a controller connects; play() taps the
 * third clickable node until the player wants to play; close() destroys both after each test.
 * Buttons are picked by index in Host.buttons, so every test rests on the on-screen order share,
 * close, play, TV.
 */
package com.telsara.telsara4

import android.content.Intent
import androidx.media3.session.MediaSession
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController

@RunWith(RobolectricTestRunner::class)
class ButtonsTest {
    private lateinit var service: ServiceController<PlaybackService>
    private lateinit var activity: ActivityController<MainActivity>
    /**
     * These are getters, so each read sees the activity held now and the player of the service's
     * one session; single() fails unless there is exactly one session.
     */
    private val screen get() = activity.get()
    private val player get() = service.get().sessions.single().player

    private fun start(playlist: String? = "stubs/playlist.txt") {
        Host.station(playlist)
        service = Host.bindPlaybackService()
        activity = Host.launch()
        Host.until(screen) { Host.connected(service) }
    }

    private fun play() {
        Host.click(Host.buttons(screen)[2])
        Host.until(screen) { player.playWhenReady }
    }

    @After
    fun close() {
        activity.destroy()
        service.destroy()
    }

    /**
     * Taps share and checks what was started: a chooser titled Compartir around a plain-text
     * ACTION_SEND, whose text it returns. A missing extra fails on the !! operator.
     */
    private fun shared(): String {
        Host.click(Host.buttons(screen)[0])
        val chooser = shadowOf(screen).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertEquals("Compartir", chooser.getStringExtra(Intent.EXTRA_TITLE))
        @Suppress("DEPRECATION") val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND to "text/plain", send.action to send.type)
        return send.getStringExtra(Intent.EXTRA_TEXT)!!
    }

    @Test
    fun `share sends the song with the artist's hashtag, or the station's with no artist`() {
        // With a dead station port no artist is known yet, so share is expected to carry the
        // station's hashtag.
        start(playlist = null)
        assertTrue(shared().contains("#ONDANORTENP"))
        // Starts a station on a new port. The routed handler reads station.port on each
        // connection, so the running app reaches the new station without a restart.
        Host.station()
        Host.until(screen) { "Los Tigres del Norte" in Host.texts(screen) }
        val text = shared()
        assertTrue(text, text.contains("Contrabando y Traición") && text.contains("#LosTigresdelNorteNP") && text.contains(WEB_URL))
    }

    @Test
    fun `TV pauses the radio and opens the TV stream`() {
        start()
        play()
        Host.click(Host.buttons(screen)[3])
        Host.until(screen) { !player.playWhenReady }
        val tv = shadowOf(screen).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to TV_URL, tv.action to tv.dataString)
    }

    @Test
    fun `close asks first, keeps listening on Seguir escuchando, and Salir pauses, stops the service and finishes`() {
        start()
        play()
        Host.click(Host.buttons(screen)[1])
        // Ten 10 ms ticks let the dialog compose before its texts are read.
        Host.run(screen, 100)
        assertTrue("Cerrar ONDA NORTE" in Host.texts(screen))
        Host.clickText(screen, "Seguir escuchando")
        Host.run(screen, 100)
        assertFalse("Cerrar ONDA NORTE" in Host.texts(screen))
        assertTrue(player.playWhenReady && !screen.isFinishing)
        Host.click(Host.buttons(screen)[1])
        Host.run(screen, 100)
        Host.clickText(screen, "Salir")
        Host.until(screen) { !player.playWhenReady }
        // Salir is expected to stop PlaybackService, which shows up as the application's next
        // stopped service, and to finish the activity.
        assertEquals(PlaybackService::class.java.name, shadowOf(RuntimeEnvironment.getApplication()).nextStoppedService.component!!.className)
        assertTrue(screen.isFinishing)
    }
}
