package com.telsara.telsara4

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import com.telsara.telsara4.R
import kotlin.math.sin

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

    val densidad = LocalDensity.current.density
    // Numero de capas de profundidad y separacion horizontal entre ellas.
    val capas = 14
    // The step is about 1.4 dp, so the depth looks the same at any screen density.
    val paso = 1.4f * densidad
    // At 0 degrees the sine is 0, so every back layer sits under the front one; at 28 degrees it
    // is about 0.47, and its sign flips with the turn direction.
    val seno = sin(Math.toRadians(giro.toDouble())).toFloat()

    Box(modifier = modifier, contentAlignment = Alignment.TopStart) {
        // Capas traseras, de la mas lejana a la mas cercana.
        for (i in capas downTo 1) {
            // Tono de la capa: mas claro en las lejanas, mas oscuro en las cercanas.
            val colorCapa = lerp(Color(0xFFB8860B), Color(0xFF3A2A05), i.toFloat() / capas)
            // These layers are drawn before the front image, so they stay behind it, and later
            // ones cover earlier ones.
            Image(
                painter = painterResource(R.drawable.logo_vozz),
                contentDescription = null,
                modifier = Modifier
                    .fillMaxSize()
                    .graphicsLayer {
                        rotationY = giro
                        rotationX = inclinacion
                        cameraDistance = 14f * density
                        // The farthest layer gets the largest shift; with density 2 at 28 degrees
                        // it moves about -14 * 2.8 * 0.47 ≈ -18 px.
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
                    // The rotation and camera distance must match the back layers, or the copies
                    // would not line up with the front.
                    rotationY = giro
                    rotationX = inclinacion
                    cameraDistance = 14f * density
                },
        )
    }
}
