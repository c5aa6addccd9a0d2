package com.telsara.telsara4

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telsara.telsara4.ui.theme.TELSARA4Theme
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

private const val STREAM_ID   = "8132"
/**
 * Alpha 0xF8 makes this yellow slightly translucent.
 */
internal val Amarillo    = Color(0xF8F3C531)
private val Rojo         = Color(0xFFFF3B30)
internal val Mono = FontFamily.Monospace



@Composable
fun BotonTV(modifier: Modifier = Modifier, onClick: () -> Unit) {
    // CircleShape on a 64×40 box gives a pill outline, and clipping before clickable keeps the
    // ripple inside it.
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
        // Network errors, HTTP error statuses thrown by inputStream, and non-JSON bodies all end
        // as null.
        try {
            val url  = URL("https://sonic.globalstream.pro/cp/get_info.php?p=$STREAM_ID")
            val conn = url.openConnection() as HttpURLConnection
            // Each timeout is 5000 ms, so a stalled server returns null after at most about ten
            // seconds.
            conn.connectTimeout = 5000
            conn.readTimeout    = 5000
            val text = conn.inputStream.bufferedReader().use { it.readText() }
            val json  = JSONObject(text)
            // optString yields "" for a missing key, so an absent or blank "title" falls back to
            // "song"; if both trim to empty the whole result is null.
            val title = json.optString("title").ifBlank { json.optString("song") }
                .trim().takeIf { it.isNotEmpty() } ?: return@withContext null
            // Only absolute http(s) values count as cover art; a missing or relative "art" becomes
            // null while the title is still returned.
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
