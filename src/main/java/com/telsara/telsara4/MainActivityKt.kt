package com.telsara.telsara4

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.media.audiofx.Visualizer
import android.net.Uri
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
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
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.session.MediaController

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

fun leerMetadatos(
    artista: MutableState<String>,
    cancion: MutableState<String>,
    m: MediaMetadata
) {
    val raw = m.title?.toString()?.trim().orEmpty()
    // A blank title keeps the artist and song already shown.
    if (raw.isEmpty()) return
    // El título suele venir como "Artista - Canción"
    val partes = raw.split(" - ", limit = 2)
    if (partes.size == 2) {
        writeArtista(artista, partes[0].trim())
        writeCancion(cancion, partes[1].trim())
    } else {
        // With no separator, the artist comes from the metadata, or is empty, and the whole title
        // is the song.
        val a = m.artist?.toString().orEmpty()
        writeArtista(artista, a)
        writeCancion(cancion, raw)
    }
}

fun visualizerEffect(
    permisoAudio: MutableState<Boolean>,
    sessionId: State<Int>,
    espectroReal: MutableState<Boolean>,
    niveles: MutableState<FloatArray>,
    scope: DisposableEffectScope
): DisposableEffectResult {
    var visualizer: Visualizer? = null
    // A session id of 0 is never attached here, and neither is any session without audio
    // permission; both paths set espectroReal to false.
    if (readPermisoAudio(permisoAudio) && readSessionId(sessionId) != 0) {
        try {
            // One array for 10 bands, created per effect run and shared by every capture callback
            // of this visualizer.
            val previo = FloatArray(10)
            visualizer = Visualizer(readSessionId(sessionId)).apply {
                // Index 1 of the capture size range is the largest size the device allows.
                captureSize = Visualizer.getCaptureSizeRange()[1]
                // Half the maximum rate, in millihertz; only FFT data is requested, no waveform.
                setDataCaptureListener(
                    VisualizerDataListener(previo, niveles),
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
    // Released on dispose so the audio session is not held; nothing to release when it was never
    // created.
    return scope.onDispose { visualizer?.release() }
}

fun readArteDelPanel(state: MutableState<String>): String = state.value

fun writeArteDelPanel(state: MutableState<String>, value: String) {
    state.value = value
}

fun reproducir(controller: MutableState<MediaController?>) {
    // With no controller connected, nothing happens.
    readController(controller)?.apply {
        // Replacing the item and preparing again restarts the stream from the live point each
        // time.
        setMediaItem(MediaItem.fromUri("https://stream.example/radio/;"))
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

fun closeApp(
    context: Context,
    confirmarCierre: MutableState<Boolean>,
    controller: MutableState<MediaController?>
) {
    // Stops playback through the controller before stopping the service, and only an Activity
    // context is finished.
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
