/*
 * Helpers and composables for a radio player screen that keeps its state in Compose state holders
 * passed around as arguments. Thin read and write functions wrap those holders, and leerMetadatos
 * splits a media title into artist and song. visualizerEffect attaches an Android Visualizer to
 * the audio session, hands FFT captures to a listener along with a shared decay buffer and the
 * niveles state, and calcularBarras turns such captures into decayed 0..1 levels that
 * EspectroBarras draws. Playback goes through a MediaController; the two network lookups run on
 * Dispatchers.IO and return null when anything throws. The remaining composables draw animated
 * waves, the play button, a layered logo and a TV button.
 */
package com.telsara.telsara4

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.media.audiofx.Visualizer
import android.net.Uri
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.session.MediaController
import com.telsara.telsara4.ui.theme.TELSARA4Theme
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlin.math.PI
import kotlin.math.hypot
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * The read/write pairs below only get or set value, so any composable that reads a holder through
 * them recomposes when the matching write runs.
 */
fun readController(state: MutableState<MediaController?>): MediaController? = state.value

fun writeController(state: MutableState<MediaController?>, controller: MediaController?) {
    state.value = controller
}

fun readIsPlaying(state: MutableState<Boolean>): Boolean = state.value

fun writeIsPlaying(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

fun readArtista(state: MutableState<String>): String = state.value

fun writeArtista(state: MutableState<String>, value: String) {
    state.value = value
}

fun readCancion(state: MutableState<String>): String = state.value

fun writeCancion(state: MutableState<String>, value: String) {
    state.value = value
}

fun readCaratula(state: MutableState<String>): String = state.value

fun writeCaratula(state: MutableState<String>, value: String) {
    state.value = value
}

fun readQuiereSonar(state: MutableState<Boolean>): Boolean = state.value

fun writeQuiereSonar(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * Only a reader exists for the session id; visualizerEffect treats 0 as no audio session to attach
 * to.
 */
fun readSessionId(state: State<Int>): Int = state.value

fun readPermisoAudio(state: MutableState<Boolean>): Boolean = state.value

fun writePermisoAudio(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

fun readNiveles(state: MutableState<FloatArray>): FloatArray = state.value

fun writeNiveles(state: MutableState<FloatArray>, value: FloatArray) {
    state.value = value
}

fun readEspectroReal(state: MutableState<Boolean>): Boolean = state.value

fun writeEspectroReal(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

fun readConfirmarCierre(state: MutableState<Boolean>): Boolean = state.value

fun writeConfirmarCierre(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * Splits only at the first " - " because of limit = 2, so "A - B - C" gives artist "A" and song "B
 * - C". A null or blank title returns early and leaves both holders unchanged.
 */
fun leerMetadatos(
    artista: MutableState<String>,
    cancion: MutableState<String>,
    m: MediaMetadata
) {
    val raw = m.title?.toString()?.trim().orEmpty()
    if (raw.isEmpty()) return
    // El título suele venir como "Artista - Canción"
    val partes = raw.split(" - ", limit = 2)
    if (partes.size == 2) {
        writeArtista(artista, partes[0].trim())
        writeCancion(cancion, partes[1].trim())
    } else {
        // Without a separator the artist comes from m.artist, or "" when that is null, so an
        // earlier artist is overwritten even in this case.
        writeArtista(artista, m.artist?.toString().orEmpty())
        writeCancion(cancion, raw)
    }
}

/**
 * Built to be the body of a DisposableEffect: it sets up the Visualizer and returns the dispose
 * handler. espectroReal ends up true only when the Visualizer was created and enabled. Missing
 * permission, a zero session id or any exception set it to false, and the bars then fall back to
 * the demo animation.
 */
fun visualizerEffect(
    permisoAudio: MutableState<Boolean>,
    sessionId: State<Int>,
    espectroReal: MutableState<Boolean>,
    niveles: MutableState<FloatArray>,
    scope: DisposableEffectScope
): DisposableEffectResult {
    // Nullable so that onDispose releases it only when it was actually assigned.
    var visualizer: Visualizer? = null
    if (readPermisoAudio(permisoAudio) && readSessionId(sessionId) != 0) {
        try {
            // A new decay buffer is made on every run of the effect, so bar history starts from
            // zero whenever the effect restarts.
            val previo = FloatArray(NUM_BARRAS)
            visualizer = Visualizer(readSessionId(sessionId)).apply {
                // getCaptureSizeRange returns the minimum and maximum; index 1 picks the largest
                // size, which gives the most FFT bins.
                captureSize = Visualizer.getCaptureSizeRange()[1]
                // Captures at half the maximum rate, with waveform callbacks off (false) and FFT
                // callbacks on (true).
                setDataCaptureListener(
                    VisualizerFftListener(previo, niveles),
                    Visualizer.getMaxCaptureRate() / 2, false, true
                )
                enabled = true
            }
            writeEspectroReal(espectroReal, true)
        } catch (_: Exception) {
            writeEspectroReal(espectroReal, false)
        }
    } else {
        writeEspectroReal(espectroReal, false)
    }
    return scope.onDispose { visualizer?.release() }
}

fun readArteDelPanel(state: MutableState<String>): String = state.value

fun writeArteDelPanel(state: MutableState<String>, value: String) {
    state.value = value
}

/**
 * Each call replaces the item with STREAM_URL and prepares again, so play restarts the live stream
 * rather than resuming a buffer. Nothing happens while no controller is connected.
 */
fun reproducir(controller: MutableState<MediaController?>) {
    readController(controller)?.apply {
        setMediaItem(MediaItem.fromUri(STREAM_URL))
        prepare()
        play()
    }
}

@Composable
fun CloseAppButton(
    context: Context,
    confirmarCierre: MutableState<Boolean>,
    controller: MutableState<MediaController?>
) {
    TextButton(onClick = { closeApp(context, confirmarCierre, controller) }) {
        Icon(Icons.Default.Close, null)
        Spacer(Modifier.width(8.dp))
        Text("Cerrar app")
    }
}

/**
 * Order: the dialog flag is cleared first, then the controller is stopped, then PlaybackService.
 * The task is finished only when the context is an Activity; for any other context the service
 * stops but the UI stays.
 */
fun closeApp(
    context: Context,
    confirmarCierre: MutableState<Boolean>,
    controller: MutableState<MediaController?>
) {
    writeConfirmarCierre(confirmarCierre, false)
    readController(controller)?.stop()
    context.stopService(Intent(context, PlaybackService::class.java))
    (context as? Activity)?.finishAndRemoveTask()
}

@Composable
fun CancelCloseButton(confirmarCierre: MutableState<Boolean>) {
    TextButton(onClick = { writeConfirmarCierre(confirmarCierre, false) }) {
        Text("Cancelar")
    }
}

/**
 * Example: with cancion "B" and artista "A" the text is the headline, then ": A - B", then a
 * newline and the link. A blank song drops the whole middle part, so an artist on its own is never
 * shared.
 */
fun shareNowPlaying(
    context: Context,
    cancion: MutableState<String>,
    artista: MutableState<String>
) {
    val texto = buildString {
        append("🎧 Estoy escuchando Onda Clara en vivo")
        // Si hay una canción, la incluimos junto con el artista si se conoce
        if (readCancion(cancion).isNotBlank()) {
            append(": ")
            if (readArtista(artista).isNotBlank()) append("${readArtista(artista)} - ")
            append(readCancion(cancion))
        }
        append("\nhttps://radio.example")
    }
    val enviar = Intent(Intent.ACTION_SEND).apply {
        type = "text/plain"
        putExtra(Intent.EXTRA_TEXT, texto)
    }
    context.startActivity(Intent.createChooser(enviar, "Compartir Onda Clara"))
}

/**
 * pause rather than stop keeps the current item in the controller, so reproducir or play can
 * continue after returning from the viewer.
 */
fun pauseAndOpenLive(
    context: Context,
    controller: MutableState<MediaController?>
) {
    // Se pausa la radio antes de abrir la transmisión en vivo
    readController(controller)?.pause()
    // Abrir la transmisión en vivo
    val uri = Uri.parse("https://live.example/canal/")
    context.startActivity(Intent(Intent.ACTION_VIEW, uri))
}

// ---------------------------------------------------------------------------
// Fondo con olitas doradas: varias senoidales que ondulan horizontalmente.
// Al pausar, la amplitud baja para que se note mas quieto.
// ---------------------------------------------------------------------------
@Composable
fun FondoOndas(activo: Boolean, modifier: Modifier = Modifier) {
    // fase runs linearly from 0 to 2π every 8000 ms. Since each layer multiplies it by a whole
    // number, the wrap back to 0 shifts the sine by whole turns and the waves do not jump.
    val transicion = rememberInfiniteTransition(label = "fondo")
    val fase by transicion.animateFloat(
        initialValue = 0f,
        targetValue = (2f * PI).toFloat(),
        animationSpec = infiniteRepeatable(tween(8000, easing = LinearEasing)),
        label = "fase",
    )
    // Eases between 1 and 0.35 over 900 ms whenever activo flips, and scales every layer's
    // amplitude.
    val intensidad by animateFloatAsState(
        targetValue = if (activo) 1f else 0.35f,
        animationSpec = tween(900),
        label = "intensidad",
    )

    Canvas(modifier = modifier) {
        val ancho = size.width
        val alto = size.height
        val capas = 7
        for (k in 0 until capas) {
            // Baselines run from 25 % of the height (k = 0) to 79 % (k = 6), in steps of 9 %.
            val yBase = alto * (0.25f + k * 0.09f)
            // k = 0 swings 3.5 % of the height; k = 6 swings 3.5 % × 2.5 = 8.75 %, each multiplied
            // by intensidad.
            val amplitud = alto * 0.035f * (1f + k * 0.25f) * intensidad
            // Number of full sine cycles across the width: 1.2 for k = 0, up to 3.9 for k = 6.
            val frecuencia = 1.2f + k * 0.45f
            // Gives 1, -2, 3, -4 and so on, so neighbouring layers drift in opposite directions
            // and the deeper ones move faster.
            val velocidad = if (k % 2 == 0) (k + 1) else -(k + 1)

            val path = Path()
            // Samples every 6 px. The last point is the largest multiple of 6 not above the width,
            // so a line can stop up to 6 px short of the right edge.
            val paso = 6f
            var x = 0f
            while (x <= ancho) {
                val angulo = (x / ancho) * frecuencia * 2f * PI.toFloat() + fase * velocidad
                val y = yBase + amplitud * sin(angulo)
                if (x == 0f) path.moveTo(x, y) else path.lineTo(x, y)
                x += paso
            }
            // The brush fades to transparent at both sides. The middle alpha rises with depth,
            // from 0.18 at k = 0 to 0.42 at k = 6.
            drawPath(
                path = path,
                brush = Brush.horizontalGradient(
                    listOf(
                        Dorado.copy(alpha = 0f),
                        Amarillo.copy(alpha = 0.18f + k * 0.04f),
                        Dorado.copy(alpha = 0f),
                    )
                ),
                style = Stroke(width = 2.5f),
            )
        }
    }
}

// ---------------------------------------------------------------------------
// Boton play/pausa circular, dibujado con Canvas (triangulo / dos barras).
// ---------------------------------------------------------------------------
@Composable
fun BotonPlay(isPlaying: Boolean, onClick: () -> Unit) {
    // Playing shows a filled yellow disc with an Ink pause icon; paused shows a transparent disc
    // with a Paper outline and play icon.
    val colorIcono = if (isPlaying) Ink else Paper
    Box(
        modifier = Modifier
            .size(76.dp)
            .clip(CircleShape)
            .background(if (isPlaying) Amarillo else Color.Transparent)
            .border(1.dp, if (isPlaying) Amarillo else Paper, CircleShape)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Canvas(modifier = Modifier.size(22.dp)) {
            if (isPlaying) {
                // Pausa: dos barras verticales.
                val ancho = size.width * 0.32f
                drawRect(
                    color = colorIcono,
                    topLeft = Offset(0f, 0f),
                    size = Size(ancho, size.height),
                )
                drawRect(
                    color = colorIcono,
                    topLeft = Offset(size.width - ancho, 0f),
                    size = Size(ancho, size.height),
                )
            } else {
                // Play: triangulo apuntando a la derecha.
                val triangulo = Path().apply {
                    // The triangle starts at 10 % of the width so it sits visually centred inside
                    // the circle.
                    moveTo(size.width * 0.10f, 0f)
                    lineTo(size.width, size.height / 2f)
                    lineTo(size.width * 0.10f, size.height)
                    close()
                }
                drawPath(path = triangulo, color = colorIcono)
            }
        }
    }
}

// Colores del gradiente del espectro
val Amarillo = Color(0xF8F3C531)

// Suspend: pausa la coroutina mientras espera la respuesta sin bloquear el hilo principal
suspend fun buscarCaratula(artista: String = "", cancion: String = ""): String? = withContext(Dispatchers.IO) {
    // The search term is artist and song joined by a space, trimmed and URL-encoded, and only the
    // first song result is requested. Any failure returns null: no network, a timeout, an HTTP
    // error status when the stream is opened, bad JSON or a missing artworkUrl100.
    try {
        val query = URLEncoder.encode("$artista $cancion".trim(), "UTF-8")
        val url = URL("https://itunes.apple.com/search?term=$query&media=music&entity=song&limit=1")
        val conn = url.openConnection() as HttpURLConnection
        conn.connectTimeout = 5000
        conn.readTimeout = 5000
        // use { } cierra automáticamente el recurso
        val json = conn.inputStream.bufferedReader().use { it.readText() }
        val root = JSONObject(json)
        val results = root.getJSONArray("results")
        if (results.length() > 0) {
            // The result is the 100x100 artwork URL with that size text replaced. If the URL does
            // not contain "100x100", it is returned unchanged.
            val first = results.getJSONObject(0)
            // Reemplazamos 100x100 por 600x600 para imagen de alta resolución
            first.getString("artworkUrl100")?.replace("100x100", "600x600")
        } else null
    } catch (e: Exception) {
        null
    }
}

// =======================
//  Espectro animado: 10 barras con el gradiente
//   Rojo -> Naranja -> Amarillo -> Dorado
// =======================
@Composable
fun EspectroBarras(
    niveles: FloatArray,   // niveles reales (de calcularBarras), valores 0..1
    activo: Boolean,       // true = reproduciendo (animación fluye)
    real: Boolean,         // true = usar niveles reales; false = animación demo
    modifier: Modifier = Modifier,
) {
    // Fase animada en bucle: mueve las barras mientras está activo y no hay señal real
    val transicion = rememberInfiniteTransition(label = "espectro")
    // One full cycle every 2400 ms drives the demo heights.
    val fase by transicion.animateFloat(
        initialValue = 0f,
        targetValue = 2 * PI.toFloat(),
        animationSpec = infiniteRepeatable(tween(2400, easing = LinearEasing)),
        label = "faseEspectro",
    )

    Canvas(modifier = modifier) {
        val total = NUM_BARRAS
        val separacion = 4.dp.toPx()
        // El ancho de cada barra se ajusta para llenar todo el ancho disponible
        val anchoBarra = (size.width - separacion * (total - 1)) / total
        // The gradient spans the whole canvas height. A short bar anchored at the bottom therefore
        // shows only the lower stops, towards Dorado, and red appears only in tall bars.
        val gradiente = Brush.verticalGradient(
            colorStops = arrayOf(
                0f to Rojo,
                0.3f to Naranja,
                0.6f to Amarillo,
                1f to Dorado,
            ),
            startY = 0f,
            endY = size.height,
        )
        for (i in 0 until total) {
            // Altura de la barra según el modo (real / demo)
            val altura = if (!activo) {
                0f
            } else if (real) {
                // getOrElse yields 0 for any bar beyond the length of niveles, so a short or empty
                // array cannot throw.
                niveles.getOrElse(i) { 0f }  // señal real
            } else {
                // Animación demo suave (0.2 a 1.0) mientras reproduce sin señal real
                0.2f + 0.8f * kotlin.math.abs(kotlin.math.sin(fase * (1 + i % 4) + i * 0.7f))
            }
            // Every bar is at least 3 dp tall, even when paused or silent, so the row never
            // disappears.
            val altoReal = (size.height * altura).coerceAtLeast(3.dp.toPx())
            drawRect(
                brush = gradiente,
                topLeft = Offset(x = i * (anchoBarra + separacion), y = size.height - altoReal),
                size = Size(anchoBarra, altoReal),
            )
        }
    }
}

// Convierte los bytes "FFT" del Visualizer de Android a 10 barras normalizadas (0..1).
// El array fft contiene pares [parteReal, parteImag] para cada frecuencia.
// Agrupamos las frecuencias en 10 bandas (bajas = izquierda, altas = derecha)
// y calculamos la amplitud media de cada banda.
fun calcularBarras(fft: ByteArray, previo: FloatArray): FloatArray {
    // Each bin is a real/imaginary byte pair. k starts at 1 in every band, so the first pair,
    // fft[0] and fft[1], is never read.
    val bins = fft.size / 2                 // cada "bin" = una frecuencia (re + img)
    // Only the lowest 60 % of the bins feed the bars.
    val util = bins * 0.6f
    for (b in 0 until NUM_BARRAS) {
        // Las bandas altas se hacen más anchas (más frecuencias se agrupan por barra)
        val inicio = 1 + ((util - 1) * (b / 10f).pow(2)).toInt()
        // Forces at least one bin per band, so the division below never divides by zero even for
        // tiny captures.
        val fin = maxOf(
            inicio + 1,
            1 + ((util - 1) * ((b + 1) / 10f).pow(2)).toInt()
        )
        var suma = 0f
        for (k in inicio until fin) {
            // The bytes are signed (−128..127), so one bin's magnitude can reach about 181.
            val re = fft[2 * k].toDouble()
            val im = fft[2 * k + 1].toDouble()
            suma += hypot(re, im).toFloat()  // magnitud = raíz(re² + im²)
        }
        val magnitud = suma / (fin - inicio)
        // Normalizamos a 0..1 y aplicamos raíz para realzar los suaves
        val nivel = sqrt(magnitud / 80f).coerceIn(0f, 1f)
        // Decaimiento: la barra cae un poco entre fotogramas si el nuevo nivel es menor
        previo[b] = maxOf(nivel, previo[b] * 0.82f)
    }
    // previo is mutated in place and persists between calls. A fresh copy is returned because a
    // MutableState holding an array sees a new value only when the reference changes.
    return previo.copyOf()
}

/**
 * Logo 3D: varias copias teñidas del logo, apiladas detras de la capa
 * frontal y desplazadas en horizontal segun el giro, crean un efecto de
 * profundidad / volumen. Ademas todas rotan en una animacion de ida y vuelta.
 */
@Composable
fun Logo3D(modifier: Modifier = Modifier) {
    val transicion = rememberInfiniteTransition(label = "logo3d")
    // Gira ~56 grados en una direccion y luego para al reves:
    // -28 -> +28 -> -28 (ida y vuelta).
    val giro by transicion.animateFloat(
        initialValue = -28f,
        targetValue = 28f,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = 4500, easing = FastOutSlowInEasing),
            repeatMode = RepeatMode.Reverse,
        ),
        label = "giro",
    )
    // Leve inclinación adicional para reforzar el efecto tridimensional.
    val inclinacion by transicion.animateFloat(
        initialValue = -6f,
        targetValue = 6f,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = 3200, easing = FastOutSlowInEasing),
            repeatMode = RepeatMode.Reverse,
        ),
        label = "inclinacion",
    )

    // Density converts the per-layer spacing from dp to pixels for translationX.
    val densidad = LocalDensity.current.density
    // Numero de capas de profundidad y separacion horizontal entre ellas.
    val capas = 14
    // Layer i is offset by i × 1.4 dp × sin(giro). At the ±28° extreme the back layer, i = 14,
    // shifts about 19.6 × 0.47 ≈ 9.2 dp.
    val paso = 1.4f * densidad
    // Follows the sign of giro, so the stack slides to the opposite side as the logo turns and
    // collapses behind it when giro is 0.
    val seno = sin(Math.toRadians(giro.toDouble())).toFloat()

    Box(modifier = modifier, contentAlignment = Alignment.TopStart) {
        // Capas traseras, de la mas lejana a la mas cercana.
        for (i in capas downTo 1) {
            // Tono de la capa: mas claro en las lejanas, mas oscuro en las cercanas.
            val colorCapa = lerp(Color(0xFFB8860B), Color(0xFF3A2A05), i.toFloat() / capas)
            Image(
                painter = painterResource(R.drawable.logo_vozz),
                contentDescription = null,
                modifier = Modifier
                    .fillMaxSize()
                    .graphicsLayer {
                        // Every layer and the front image share the same rotation and camera
                        // distance, so only translationX and tint differ between them.
                        rotationY = giro
                        rotationX = inclinacion
                        // Scaling by density keeps the perspective strength the same across screen
                        // densities.
                        cameraDistance = 14f * density
                        translationX = -i * paso * seno
                    },
                colorFilter = ColorFilter.tint(colorCapa, BlendMode.SrcIn),
            )
        }
        // Capa frontal, totalmente nítida: el logo original con su color real.
        Image(
            painter = painterResource(R.drawable.logo_vozz),
            contentDescription = "Logo Radio Vozz",
            modifier = Modifier
                .fillMaxSize()
                .graphicsLayer {
                    rotationY = giro
                    rotationX = inclinacion
                    cameraDistance = 14f * density
                },
        )
    }
}

internal val Mono = FontFamily.Monospace



@Composable
fun BotonTV(modifier: Modifier = Modifier, onClick: () -> Unit) {
    // CircleShape on a 64 × 40 dp box gives a pill with fully rounded ends, and the clip also
    // limits the click ripple to that shape.
    Row(
        modifier = modifier
            .size(64.dp, 40.dp)
            .clip(CircleShape)
            .border(1.dp, Amarillo, CircleShape)
            .clickable(onClick = onClick),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(Modifier.size(6.dp).clip(CircleShape).background(Rojo))
        Spacer(Modifier.width(8.dp))
        Text(text = "TV", color = Amarillo, fontSize = 14.sp,
            fontFamily = Mono, fontWeight = FontWeight.Bold, letterSpacing = 1.sp)
    }
}



// Reads the current song title and cover URL from the stream info endpoint; null on any failure.
suspend fun leerCancionActual(): Pair<String, String?>? =
    withContext(Dispatchers.IO) {
        // Uses the blank-to-empty behaviour of optString: "song" is tried only when "title" is
        // missing or blank, and a blank result from both makes the whole call return null.
        try {
            val url  = URL(INFO_URL)
            val conn = url.openConnection() as HttpURLConnection
            conn.connectTimeout = 5000
            conn.readTimeout    = 5000
            val text = conn.inputStream.bufferedReader().use { it.readText() }
            val json  = JSONObject(text)
            val title = json.optString("title").ifBlank { json.optString("song") }
                .trim().takeIf { it.isNotEmpty() } ?: return@withContext null
            // Artwork is kept only when it starts with "http". Otherwise the pair still carries
            // the title with a null cover.
            val art   = json.optString("art").takeIf { it.startsWith("http") }
            Pair(title, art)
        } catch (_: Exception) { null }
    }

@Preview(showBackground = true, backgroundColor = 0xFF000000)
@Composable
fun VozzRadioScreenPreview() {
    TELSARA4Theme {
        TelsaRaApp()
    }
}
