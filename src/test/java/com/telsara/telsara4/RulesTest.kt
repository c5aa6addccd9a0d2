/*
 * Tests the rules beneath now playing, the cover and the bars against a local HttpServer whose
 * status and body each case sets before calling. leerCancionActual covers the panel,
 * buscarCaratula the search, leerMetadatos the stream title and calcularBarras the spectrum.
 * route() points every routed host at this server by overwriting station.port after Host.station,
 * so each https request lands here whatever its path.
 */
package com.telsara.telsara4

import android.os.Looper
import androidx.compose.runtime.mutableStateOf
import androidx.media3.common.MediaMetadata
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The rules that now playing and the cover rest on, against a server that answers what each case needs. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {
    private var status = 200
    private var body = ""
    /**
     * Port 0 picks a free loopback port, and the single context on / answers every path with the
     * current status and body.
     */
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        createContext("/") { e ->
            val bytes = body.toByteArray()
            e.sendResponseHeaders(status, bytes.size.toLong())
            e.responseBody.use { it.write(bytes) }
        }
        start()
    }

    @Before
    fun route() {
        Host.station(playlist = null)
        // This must follow Host.station, which sets station.port to its own dead port.
        System.setProperty("station.port", server.address.port.toString())
    }

    @After
    fun stop() = server.stop(0)

    /**
     * Sets the answer, then runs the suspend call to the end inside runBlocking.
     */
    private fun panel(status: Int, body: String) = runBlocking {
        this@RulesTest.status = status
        this@RulesTest.body = body
        leerCancionActual()
    }

    private fun search(body: String) = runBlocking {
        this@RulesTest.body = body
        buscarCaratula("Intocable", "Sueña")
    }

    @Test
    fun `the panel gives its title, else its song, and only absolute http art`() {
        assertEquals("A - B" to "http://art.example/p.png", panel(200, """{"title": "A - B", "art": "http://art.example/p.png"}"""))
        // A blank title falls back to song, and the relative art path gives null art.
        assertEquals("C - D" to null, panel(200, """{"title": " ", "song": "C - D", "art": "/p.png"}"""))
    }

    @Test
    fun `an error status, a body that is not JSON or no title gives null`() {
        assertNull(panel(500, """{"title": "A - B"}"""))
        assertNull(panel(200, "<html>"))
        assertNull(panel(200, """{"art": "http://art.example/p.png"}"""))
    }

    @Test
    fun `the search's first cover is taken at 600x600, and no result gives null`() {
        // The 100x100bb in artworkUrl100 is expected to become 600x600bb.
        assertEquals("http://art.example/a/600x600bb.jpg",
            search("""{"resultCount": 1, "results": [{"artworkUrl100": "http://art.example/a/100x100bb.jpg"}]}"""))
        assertNull(search("""{"resultCount": 0, "results": []}"""))
    }

    @Test
    fun `a stream title Artist - Title is split, one without the separator is the song, a blank one keeps both`() {
        val artista = mutableStateOf("")
        val cancion = mutableStateOf("")
        leerMetadatos(artista, cancion, MediaMetadata.Builder().setTitle("Los Tigres del Norte - Contrabando").build())
        assertEquals("Los Tigres del Norte" to "Contrabando", artista.value to cancion.value)
        leerMetadatos(artista, cancion, MediaMetadata.Builder().setTitle("Sueña").setArtist("Intocable").build())
        assertEquals("Intocable" to "Sueña", artista.value to cancion.value)
        leerMetadatos(artista, cancion, MediaMetadata.Builder().setTitle(" ").build())
        assertEquals("Intocable" to "Sueña", artista.value to cancion.value)
        // Compose hands the writes on through the main looper: let it run before the next test.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun `the bars skip bin 0, reach 1 at a mean magnitude of 80 and decay from 1 to 82 percent with no new signal`() {
        // In Visualizer's getFft layout, bytes 0 and 1 hold the real DC and Nyquist values;
        // setting only them must leave every bar at 0.
        val binZero = ByteArray(1024).also { it[0] = 127; it[1] = 127 }
        assertArrayEquals(FloatArray(10), calcularBarras(binZero, FloatArray(10)), 0f)
        // Even bytes are real parts and odd bytes imaginary, so 80 and 0 give a magnitude of 80 in
        // every bin.
        val eighty = ByteArray(1024) { if (it % 2 == 0) 80 else 0 }
        assertArrayEquals(FloatArray(10) { 1f }, calcularBarras(eighty, FloatArray(10)), 1e-6f)
        val twenty = ByteArray(1024) { if (it % 2 == 0) 20 else 0 }
        // Magnitude 20, a quarter of 80, is expected at half the level.
        assertArrayEquals(FloatArray(10) { 0.5f }, calcularBarras(twenty, FloatArray(10)), 1e-6f)
        assertArrayEquals(FloatArray(10) { 0.82f }, calcularBarras(ByteArray(1024), FloatArray(10) { 1f }), 1e-6f)
    }
}
