package com.telsara.telsara4

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp

/**
 * Paper is the glyph colour at full opacity; borders and the static ring use it at 0.4 alpha.
 */
val Paper = Color(0xFFF7F5EF)

@Composable
fun BotonCerrar(modifier: Modifier = Modifier, onClick: () -> Unit) {
    // Clipping before clickable keeps the press ripple inside the circle rather than the 40dp
    // square.
    Box(
        modifier = modifier
            .size(40.dp)
            .clip(CircleShape)
            .border(1.dp, Paper.copy(alpha = 0.4f), CircleShape)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        // A 14dp glyph centred in the 40dp box leaves a 13dp margin on each side.
        Canvas(modifier = Modifier.size(14.dp)) {
            val stroke = 2.dp.toPx()
            // The two corner-to-corner diagonals together form the X.
            drawLine(
                color = Paper,
                start = Offset(0f, 0f),
                end = Offset(size.width, size.height),
                strokeWidth = stroke
            )
            drawLine(
                color = Paper,
                start = Offset(size.width, 0f),
                end = Offset(0f, size.height),
                strokeWidth = stroke
            )
        }
    }
}

@Composable
fun BotonCompartir(modifier: Modifier = Modifier, onClick: () -> Unit) {
    Box(
        modifier = modifier
            .size(40.dp)
            .clip(CircleShape)
            .border(1.dp, Paper.copy(alpha = 0.4f), CircleShape)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        Canvas(modifier = Modifier.size(18.dp)) {
            // With an 18dp square canvas the radius is about 2.9dp, equal to the 0.16 inset of the
            // top and bottom nodes, so those nodes touch the top and bottom edges.
            val nodeRadius = size.width * 0.16f
            val top = Offset(size.width * 0.82f, size.height * 0.16f)
            val mid = Offset(size.width * 0.18f, size.height * 0.5f)
            val bottom = Offset(size.width * 0.82f, size.height * 0.84f)
            val stroke = 1.5.dp.toPx()

            // Lines go first so the filled nodes cover their ends.
            drawLine(color = Paper, start = mid, end = top, strokeWidth = stroke)
            drawLine(color = Paper, start = mid, end = bottom, strokeWidth = stroke)
            drawCircle(color = Paper, radius = nodeRadius, center = top)
            drawCircle(color = Paper, radius = nodeRadius, center = mid)
            drawCircle(color = Paper, radius = nodeRadius, center = bottom)
        }
    }
}

@Composable
fun GlandulaVisual(modifier: Modifier = Modifier) {
    Canvas(modifier = modifier.size(140.dp)) {
        // The ring's radius equals half the width, so half of its 1dp stroke falls outside the
        // canvas.
        val r = size.width / 2
        // Borde estático
        drawCircle(color = Paper.copy(alpha = 0.4f), radius = r, style = Stroke(width = 1.dp.toPx()))
        
        // Pared
        drawCircle(color = Color(0xFFD8A672), radius = 50f)
        
        // Lumen completo
        drawCircle(color = Color.Black, radius = 15f)
        
        // Partículas / Flora
        val particleColor = Color(0xFF9FA86E)
        drawCircle(color = particleColor, radius = 4f, center = Offset(-20f, -10f))
        drawCircle(color = particleColor, radius = 6f, center = Offset(18f, 8f))
        drawCircle(color = particleColor, radius = 3f, center = Offset(-5f, 25f))
    }
}
