package com.telsara.telsara4

import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.core.LinearEasing
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp
import kotlin.math.PI
import kotlin.math.sin

// ---------------------------------------------------------------------------
// Paleta de colores.
// ---------------------------------------------------------------------------
private val Ink = Color(0xFF000000)
private val Paper = Color(0xFFF7F5EF)
private val Amarillo = Color(0xF8F3C531)
private val Dorado = Color(0xFF91700C)

// ---------------------------------------------------------------------------
// Fondo con olitas doradas: varias senoidales que ondulan horizontalmente.
// Al pausar, la amplitud baja para que se note mas quieto.
// ---------------------------------------------------------------------------
@Composable
fun FondoOndas(activo: Boolean, modifier: Modifier = Modifier) {
    val transicion = rememberInfiniteTransition(label = "fondo")
    // This is one full 2π turn every 8000 ms with linear easing, so the wave speed stays constant.
    val fase by transicion.animateFloat(
        initialValue = 0f,
        targetValue = (2f * PI).toFloat(),
        animationSpec = infiniteRepeatable(tween(8000, easing = LinearEasing)),
        label = "fase",
    )
    // This eases over 900 ms between full and reduced amplitude.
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
            // The base lines run from 25% to 79% of the height, 9% apart.
            val yBase = alto * (0.25f + k * 0.09f)
            // The amplitude grows with depth, from 3.5% of the height at k=0 to 8.75% at k=6. It
            // is scaled down to 0.35 when paused.
            val amplitud = alto * 0.035f * (1f + k * 0.25f) * intensidad
            val frecuencia = 1.2f + k * 0.45f
            // The speed is a whole number, so when fase wraps from 2π to 0 every layer has shifted
            // by whole cycles and nothing jumps. The sign alternates, so neighbouring layers drift
            // in opposite directions. Layer 0 cycles once per 8 s and layer 6 cycles seven times.
            val velocidad = if (k % 2 == 0) (k + 1) else -(k + 1)

            val path = Path()
            val paso = 6f
            var x = 0f
            // Points are 6 px apart. The last one lands on the largest multiple of 6 that is not
            // past ancho.
            while (x <= ancho) {
                val angulo = (x / ancho) * frecuencia * 2f * PI.toFloat() + fase * velocidad
                val y = yBase + amplitud * sin(angulo.toDouble()).toFloat()
                // The first point starts the path and the rest extend it.
                if (x == 0f) path.moveTo(x, y) else path.lineTo(x, y)
                x += paso
            }
            // The gradient fades to transparent at both sides. The middle alpha rises from 0.18 to
            // 0.42 with depth.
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
    // The icon contrasts with its fill: ink on yellow while playing, paper on transparent
    // otherwise.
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
                // Each bar is 32% of the width, which leaves a 36% gap.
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
