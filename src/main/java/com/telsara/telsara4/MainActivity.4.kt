package com.telsara.telsara4

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin
import kotlin.ranges.coerceAtMost
import kotlin.ranges.coerceIn

private val CianNeon = Color(0xFFF7FF00)
private val Magenta = Color(0xFFFFB83C)

/**
 * Visualizador circular alrededor de la carátula de la canción (o del logo de
 * respaldo). Modo real (niveles recibidos) o modo sintético de reposo. Si hay
 * carátula, se recorta en círculo en el centro.
 */
@Composable
fun PortadaCircular(
    caratula: String?, cancion: String, niveles: FloatArray,
    activo: Boolean, real: Boolean,
    modifier: Modifier = Modifier
) {
    val transicion = rememberInfiniteTransition(label = "portada")
    // The phase wraps from 2π to 0 every 3 s. Every use multiplies it by a whole number, so the
    // bars do not jump when it wraps.
    val faseState = transicion.animateFloat(
        initialValue = 0f,
        targetValue = 2f * PI.toFloat(),
        animationSpec = infiniteRepeatable(tween(3000, easing = LinearEasing)),
        label = "fasePortada"
    )

    // The outer bar tips reach 138 dp, which fits inside the 145 dp half-size.
    Box(modifier = modifier.size(290.dp), contentAlignment = Alignment.Center) {
        // Anillo de barras
        val dibujo = remember(niveles, activo, real, faseState) {
            val d: DrawScope.() -> Unit = {
                val fase = faseState.value
                val centro = Offset(size.width / 2f, size.height / 2f)
                val radioInterior = 100.dp.toPx()
                val largoMax = 38.dp.toPx()
                val largoMin = 4.dp.toPx()
                val gradiente = Brush.sweepGradient(
                    colorStops = arrayOf(
                        0f to CianNeon,
                        0.5f to Magenta,
                        1f to CianNeon
                    ),
                    center = centro
                )
                val n = 90
                for (i in 0 until n) {
                    // Bars are mirrored around the ring: the bar at the middle (i = 45) reads band
                    // 0 and the bars near the top read band 9. Each bar advances pos by 0.2. For
                    // example, i = 43 gives pos = 0.4, which blends 60% of band 0 with 40% of band
                    // 1.
                    val t = i.toFloat() / n
                    // Índice de banda: espejo desde la mitad, entre las bandas 0 y 9
                    val v = kotlin.math.abs(2f * t - 1f)
                    val pos = v * 9f
                    val j0 = pos.toInt().coerceIn(0, 9)
                    // At pos = 9 both indices stay on band 9, so the index never goes past it.
                    val j1 = (j0 + 1).coerceAtMost(9)
                    val frac = pos - j0
                    // If niveles has fewer than 10 entries, the missing bands count as 0.
                    val nivelReal = niveles.getOrElse(j0) { 0f } * (1f - frac) +
                            niveles.getOrElse(j1) { 0f } * frac
                    val objetivo = when {
                        !activo -> 0f
                        // The wobble factor ranges from 0.6 to 1.0 and scales the real level.
                        real -> (0.8f + 0.2f * sin(i * 1.9f + fase * 2f)) * nivelReal
                        else -> 0.2f + 0.8f * kotlin.math.abs(sin(fase * (1 + (i % 3)) + i * 0.4f))
                    }.coerceIn(0f, 1f)
                    val len = largoMin + (largoMax - largoMin) * objetivo
                    // Subtracting π/2 puts bar 0 at the top. Because screen y grows downward, the
                    // bars run clockwise.
                    val angulo = t * 2f * PI.toFloat() - (PI.toFloat() / 2f)
                    val dx = cos(angulo)
                    val dy = sin(angulo)
                    drawLine(
                        brush = gradiente,
                        start = Offset(centro.x + dx * radioInterior, centro.y + dy * radioInterior),
                        end = Offset(
                            centro.x + dx * (radioInterior + len),
                            centro.y + dy * (radioInterior + len)
                        ),
                        strokeWidth = 2.5.dp.toPx(),
                        cap = StrokeCap.Round,
                        alpha = 0.55f + 0.45f * objetivo
                    )
                }
                // Contorno del anillo
                val rArea = radioInterior - 6.dp.toPx()
                drawCircle(
                    brush = gradiente,
                    radius = rArea,
                    center = centro,
                    alpha = 0.8f,
                    style = Stroke(width = 2.dp.toPx())
                )
            }
            d
        }
        Canvas(modifier = Modifier.fillMaxSize(), onDraw = dibujo)

        // Centro: carátula recortada en círculo o, si no hay, el logo 3D
        Box(
            modifier = Modifier
                .size(184.dp)
                .clip(CircleShape)
                .background(Color.Black),
            contentAlignment = Alignment.Center
        ) {
            if (caratula != null) {
                AsyncImage(
                    model = caratula,
                    contentDescription = "Carátula de $cancion",
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop
                )
            } else {
                Logo3D(
                    modifier = Modifier
                        .width(150.dp)
                        .aspectRatio(1.843318f),
                )
            }
        }
    }
}
