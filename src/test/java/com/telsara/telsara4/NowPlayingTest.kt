/*
 * Checks that the song on air reaches the labels from the panel and from the stream's metadata,
 * and which cover the app loads. Each test starts a station on a playlist, binds PlaybackService
 * and launches MainActivity, and close() destroys both. A cover counts as shown once its URL is a
 * key in Coil's memory cache.
 */
package com.telsara.telsara4

import android.os.SystemClock
import coil.imageLoader
import java.io.File
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController

@RunWith(RobolectricTestRunner::class)
class NowPlayingTest {
    private lateinit var service: ServiceController<PlaybackService>
    private lateinit var activity: ActivityController<MainActivity>
    private val screen get() = activity.get()
    /**
     * The title is expected in capitals and the artist as the playlist gives it.
     */
    private val song = listOf("CONTRABANDO Y TRAICIÓN", "Los Tigres del Norte")

    private fun start(playlist: String? = "stubs/playlist.txt"): Int {
        val port = Host.station(playlist)
        service = Host.bindPlaybackService()
        activity = Host.launch()
        return port
    }

    private fun loaded(url: String) = screen.imageLoader.memoryCache!!.keys.any { it.key == url }

    @After
    fun close() {
        activity.destroy()
        service.destroy()
    }

    @Test
    fun `the panel's song on air shows as title and artist`() {
        start()
        Host.until(screen) { Host.texts(screen).containsAll(song) }
    }

    @Test
    fun `the stream's title reaches the labels while it plays, before the next poll of the panel`() {
        start(playlist = null)
        Host.run(screen, 500)
        // The first 500 ms ran against a dead port; polled marks the fake time just after them.
        val polled = SystemClock.uptimeMillis()
        Host.station()
        Host.until(screen) { Host.connected(service) }
        Host.click(Host.buttons(screen)[2])
        Host.until(screen) { Host.texts(screen).containsAll(song) }
        // This must happen within 10 s of fake time from then, so the title has to come through
        // the playing stream.
        assertTrue(SystemClock.uptimeMillis() - polled < 10_000)
    }

    @Test
    fun `the cover of the song on air shows in the ring`() {
        val port = start()
        Host.until(screen) { loaded("http://127.0.0.1:$port/art/0/600x600bb.png") }
        assertTrue(Host.nodes(screen).any { it.config.toString().contains("Carátula de Contrabando y Traición") })
    }

    @Test
    fun `a song that the search does not know shows the panel's art`() {
        // The line has no cover colour, so the station's search returns nothing for it and the
        // panel's program art is expected instead.
        val jingle = File.createTempFile("jingle", ".txt").apply { writeText("ONDA NORTE | Identificación | 60 |\n") }
        val port = start(jingle.path)
        Host.until(screen) { loaded("http://127.0.0.1:$port/art/program/600x600bb.png") }
    }
}
