package com.telsara.telsara4

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlin.math.PI
import kotlin.math.hypot
import kotlin.math.pow
import kotlin.math.sqrt
import kotlin.ranges.coerceIn
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

// Colores del gradiente del espectro
val Amarillo = Color(0xF8F3C531)
private val Dorado = Color(0xFF91700C)
private val Naranja = Color(0xFF5FA604)
private val Rojo = Color(0xFFFF3B30)

// Suspend: pausa la coroutina mientras espera la respuesta sin bloquear el hilo principal
suspend fun buscarCaratula(artista: String = "", cancion: String = ""): String? = withContext(Dispatchers.IO) {
    try {
        val query = URLEncoder.encode("$artista $cancion".trim(), "UTF-8")
        val url = URL("https://itunes.apple.com/search?term=$query&media=music&entity=song&limit=1")
        val conn = url.openConnection() as HttpURLConnection
        // Connecting and reading each get their own 5 s limit.
        conn.connectTimeout = 5000
        conn.readTimeout = 5000
        // use { } cierra automáticamente el recurso
        val json = conn.inputStream.bufferedReader().use { it.readText() }
        val root = JSONObject(json)
        val results = root.getJSONArray("results")
        if (results.length() > 0) {
            val first = results.getJSONObject(0)
            // Reemplazamos 100x100 por 600x600 para imagen de alta resolución
            first.getString("artworkUrl100")?.replace("100x100", "600x600")
        } else null
    } catch (e: Exception) {
        // Any failure gives null, including timeouts, an HTTP error, or a missing JSON field.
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
    // One full cycle takes 2400 ms. Each bar multiplies it by 1 to 4 and is offset by 0.7 rad.
    val fase by transicion.animateFloat(
        initialValue = 0f,
        targetValue = 2 * PI.toFloat(),
        animationSpec = infiniteRepeatable(tween(2400, easing = LinearEasing)),
        label = "faseEspectro",
    )

    Canvas(modifier = modifier) {
        val total = 10
        val separacion = 4.dp.toPx()
        // El ancho de cada barra se ajusta para llenar todo el ancho disponible
        val anchoBarra = (size.width - separacion * (total - 1)) / total
        // The gradient spans the full canvas height, so short bars show only the lower colours and
        // only tall bars reach the top colour.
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
                // Missing entries count as 0 and are drawn at the 3 dp minimum.
                niveles.getOrElse(i) { 0f }  // señal real
            } else {
                // Animación demo suave (0.2 a 1.0) mientras reproduce sin señal real
                0.2f + 0.8f * kotlin.math.abs(kotlin.math.sin(fase * (1 + i % 4) + i * 0.7f))
            }
            val altoReal = (size.height * altura).coerceAtLeast(3.dp.toPx())
            // The 3 dp floor keeps every bar visible, even when paused.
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
    val bins = fft.size / 2                 // cada "bin" = una frecuencia (re + img)
    // Only the lower 60% of the bins are used. With 1024 bytes there are 512 bins, util is 307.2,
    // band 0 covers bins 1..3 and band 9 covers bins 249..306. Bin 0 is never read.
    val util = bins * 0.6f
    for (b in 0 until 10) {
        // Las bandas altas se hacen más anchas (más frecuencias se agrupan por barra)
        val inicio = 1 + ((util - 1) * (b / 10f).pow(2)).toInt()
        val fin = maxOf(
            inicio + 1,
            1 + ((util - 1) * ((b + 1) / 10f).pow(2)).toInt()
        )
        var suma = 0f
        for (k in inicio until fin) {
            val re = fft[2 * k].toDouble()
            val im = fft[2 * k + 1].toDouble()
            suma += hypot(re, im).toFloat()  // magnitud = raíz(re² + im²)
        }
        // fin is at least inicio + 1, so this never divides by zero. A mean magnitude of 80 gives
        // level 1, and 20 gives 0.5.
        val magnitud = suma / (fin - inicio)
        // Normalizamos a 0..1 y aplicamos raíz para realzar los suaves
        val nivel = sqrt(magnitud / 80f).coerceIn(0f, 1f)
        // Decaimiento: la barra cae un poco entre fotogramas si el nuevo nivel es menor
        previo[b] = maxOf(nivel, previo[b] * 0.82f)
    }
    // previo keeps the decayed state between calls and must hold at least 10 entries. The copy
    // lets callers keep a snapshot. With no new signal, a level of 1.0 falls to 0.82, then 0.67.
    return previo.copyOf()
}
