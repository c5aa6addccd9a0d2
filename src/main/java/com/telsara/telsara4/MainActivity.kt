/*
 * Builds the whole radio screen in Compose and links it to PlaybackService. TelsaRaApp keeps all
 * screen state in remembered values, and side effects fill them in: a MediaController connection,
 * a player listener, an audio analyzer keyed on the session id from AudioSessionHolder, a
 * ten-second poll of the current song, and a cover lookup keyed on artist and song. These values
 * flow down into drawing composables such as PortadaCircular. The buttons call back into the
 * controller to play or pause, and they also share, open the TV page, or stop the service and
 * close the app.
 */
package com.telsara.telsara4

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalInspectionMode
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.media3.common.Player
import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken
import coil.compose.AsyncImage
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.delay

/**
 * Only hosts TelsaRaApp. Its state lives in remember, not rememberSaveable, so recreating the
 * activity starts from empty labels and reconnects the controller.
 */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { TelsaRaApp() }
    }
}

/**
 * The stream address that PlaybackService loads as its single media item.
 */
const val STREAM_URL = "https://sonic.globalstream.pro/8132/;"
const val INFO_URL = "https://sonic.globalstream.pro/cp/get_info.php?p=8132"

/**
 * WEB_URL goes into the share text; TV_URL is opened by the TV button.
 */
const val WEB_URL = "https://estacion.example"
const val TV_URL = "https://ssh101.com/live/928565960/"

// cantidad de barras del espectro
const val NUM_BARRAS = 10

// ── Colores ──────────
internal val Ink = Color(0xFF000000)        // fondo principal
/**
 * Used as the close dialog's container color.
 */
private val Ink2 = Color(0xFF0A0A0A)       // paneles
internal val Dorado = Color(0xFF91700C)     // dorado oscuro
internal val Naranja = Color(0xFF5FA604)
internal val Rojo = Color(0xFFFF3B30)

/**
 * Paints the second word of the header title, from a light tone through Amarillo to Dorado.
 */
private val GradienteDorado = Brush.linearGradient(listOf(Color(0xFFFFE18C), Amarillo, Dorado))

internal val Titulo = FontFamily.SansSerif

/**
 * AmarilloNeon and Ambar are the sweep-gradient stops of the ring in PortadaCircular.
 */
private val AmarilloNeon = Color(0xFFF7FF00)
private val Ambar = Color(0xFFFFB83C)

/**
 * Every effect below is skipped in the Android Studio preview, so the preview shows the layout
 * with no controller, no permission requests and no network polling.
 */
@Composable
fun TelsaRaApp() {
    val context = LocalContext.current
    val isPreview = LocalInspectionMode.current  // true solo en el preview de Android Studio
    // Null until the asynchronous connection below completes, and null again if it fails. Calls on
    // it use ?. or return early, so before a connection they do not reach the player.
    val controllerState = remember { mutableStateOf<MediaController?>(null) }
    // isPlaying: lo que realmente se está oyendo; quiereSonar: sonando o
    // conectando (es lo que mira el botón de play)
    val isPlayingState = remember { mutableStateOf(false) }
    val artistaState = remember { mutableStateOf("") }  // solo el artista
    val cancionState = remember { mutableStateOf("") }  // solo el título limpio
    val caratulaState = remember { mutableStateOf<String?>(null) }
    val quiereSonarState = remember { mutableStateOf(false) }
    // Follows the id PlaybackService publishes. It is 0 before the service creates its player and
    // after the service is destroyed.
    val sessionIdState = AudioSessionHolder.id.collectAsState()
    // permiso de grabar audio, necesario para analizar el sonido que sale
    val permisoAudioState = remember { mutableStateOf(!isPreview &&
        ContextCompat.checkSelfPermission(context, android.Manifest.permission.RECORD_AUDIO)
        == PackageManager.PERMISSION_GRANTED) }
    val permisoAudio = permisoAudioState.value
    // niveles de las barras del espectro
    val nivelesState = remember { mutableStateOf(FloatArray(NUM_BARRAS)) }
    val espectroRealState = remember { mutableStateOf(false) }              // hay detalle real por banda
    // True shows the AlertDialog below. The header close button sets it; both dialog buttons and
    // dismissal clear it.
    val confirmarCierreState = remember { mutableStateOf(false) }

    // arranca (o reanuda) la reproducción
    fun reproducir() {
        // Returns silently when the controller has not connected yet. STATE_IDLE covers the first
        // play, since the service never prepares on its own, and also a player that stopped or
        // failed; there, prepare is needed before play can produce sound.
        val c = controllerState.value ?: return
        if (c.playbackState == Player.STATE_IDLE) c.prepare()
        c.play()
    }

    // permisos en runtime: POST_NOTIFICATIONS para los controles en la
    // notificación y RECORD_AUDIO para analizar el audio.
    // (En el preview no hay permisos que pedir.)
    val pedirPermisos = if (isPreview) null else rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { r -> if (r[android.Manifest.permission.RECORD_AUDIO] == true) permisoAudioState.value = true }
    // Runs once when TelsaRaApp enters composition. POST_NOTIFICATIONS is only a runtime
    // permission from API 33, so older devices are asked only for RECORD_AUDIO, and nothing is
    // asked when the list ends up empty. Only the RECORD_AUDIO answer is stored; granting it flips
    // permisoAudioState, which keys the analyzer effect.
    LaunchedEffect(Unit) {
        if (isPreview) return@LaunchedEffect
        val faltan = buildList {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) add(android.Manifest.permission.POST_NOTIFICATIONS)
            if (!permisoAudioState.value) add(android.Manifest.permission.RECORD_AUDIO)
        }
        if (faltan.isNotEmpty()) pedirPermisos?.launch(faltan.toTypedArray())
    }

    // conectar con el servicio de reproducción. En el preview no conecta
    // (queda la UI sin sonido).
    DisposableEffect(Unit) {
        if (isPreview) return@DisposableEffect onDispose { }
        // The token points at PlaybackService, so connecting binds to that service and creates it
        // if it is not running yet.
        val token = SessionToken(context, ComponentName(context, PlaybackService::class.java))
        val futuro = MediaController.Builder(context, token).buildAsync()
        futuro.addListener({
            // The listener runs on the main executor after the future completes, so get does not
            // block. Any connection failure leaves the controller null.
            controllerState.value = try { futuro.get() } catch (e: Exception) { null }
        }, ContextCompat.getMainExecutor(context))
        // releaseFuture releases the controller if it connected, or cancels a connection still
        // pending when the screen leaves.
        onDispose { MediaController.releaseFuture(futuro) }
    }

    // escuchar el estado del reproductor
    val controller = controllerState.value
    // Keyed on the controller, so this first runs with null and does nothing, then runs again once
    // the connection stores a controller.
    DisposableEffect(controller) {
        val c = controller ?: return@DisposableEffect onDispose { }

        // The listener only reports changes, so the current state is copied in first; otherwise a
        // service that is already playing would show a play button.
        isPlayingState.value = c.isPlaying
        // "quiere sonar": mientras prepara/buffera (conectando al servidor) ya
        // cuenta como reproduciendo → el botón cambia a pausa al toque
        quiereSonarState.value = c.playWhenReady && c.playbackState != Player.STATE_IDLE
        // al reconectar la app el servicio ya puede estar sonando: llenar las
        // etiquetas sin esperar al próximo cambio de metadatos
        // The panel polling below writes the same labels, so whichever source writes last wins.
        leerMetadatos(artistaState, cancionState, c.mediaMetadata)
        // Keeps the same flags and labels current through player callbacks until onDispose removes
        // the listener.
        val listener = TelsaRaAppListener(isPlayingState, quiereSonarState, artistaState, cancionState)
        c.addListener(listener)
        onDispose { c.removeListener(listener) }
    }

    // analizar el audio que suena para mover las barras
    // Rebuilt when the audio session changes or when the permission is granted later.
    DisposableEffect(sessionIdState.value, permisoAudio) {
        // si el equipo no deja analizar el audio, las barras siguen sin él
        visualizerEffect(permisoAudioState, sessionIdState, espectroRealState, nivelesState, this)
    }

    // portada del programa que informa el panel de la radio; sirve de
    // respaldo cuando no se encuentra la carátula de la canción
    val arteDelPanel = remember { mutableStateOf<String?>(null) }
    // Keyed on isPreview, which never changes, so the loop runs for as long as TelsaRaApp is shown
    // and is cancelled at delay when it leaves.
    LaunchedEffect(isPreview) {
        if (isPreview) return@LaunchedEffect
        while (true) {
            // A null result leaves the labels and panel art as they were. A title is split at the
            // first " - " only: "A - B - C" gives artist "A" and song "B - C". A title without
            // that separator becomes the whole song, with a blank artist.
            leerCancionActual()?.let { (titulo, art) ->
                val partes = titulo.split(" - ", limit = 2)
                if (partes.size == 2) { artistaState.value = partes[0].trim(); cancionState.value = partes[1].trim() }
                else { artistaState.value = ""; cancionState.value = titulo }
                // Kept apart so the cover lookup can fall back to it; changing it also restarts
                // that lookup.
                arteDelPanel.value = art
            }
            delay(10_000.milliseconds)
        }
    }

    // buscar la carátula cuando cambia la canción; si no aparece, se usa la
    // portada del programa
    LaunchedEffect(artistaState.value, cancionState.value, arteDelPanel.value) {
        // Restarts whenever the artist, song or panel art changes. A blank song clears the cover,
        // so PortadaCircular draws Logo3D. Otherwise a missing song cover falls back to the panel
        // art, which may itself be null.
        caratulaState.value = when {
            cancionState.value.isBlank() -> null
            else -> buscarCaratula(artistaState.value, cancionState.value)
                ?: arteDelPanel.value          // sin carátula → portada del programa
        }
    }

    // finishAffinity finishes this activity and those below it in the task that share its
    // affinity. If the context is not an Activity, the music and service still stop but no screen
    // is finished.
    if (confirmarCierreState.value) {
        AlertDialog(
            onDismissRequest = { confirmarCierreState.value = false },
            confirmButton = {
                TextButton(onClick = {
                    confirmarCierreState.value = false
                    controllerState.value?.pause()                 // 1 parar la música
                    context.stopService(Intent(context, PlaybackService::class.java)) // 2 parar el servicio
                    (context as? Activity)?.finishAffinity()       // 3 cerrar la app
                }) { Text("Salir", color = Amarillo) }
            },
            dismissButton = {
                TextButton(onClick = { confirmarCierreState.value = false }) {
                    Text("Seguir escuchando", color = Paper)
                }
            },
            title = { Text("Cerrar ONDA NORTE", color = Paper) },
            text = { Text("¿Cerrar ONDA NORTE?", color = Paper.copy(alpha = 0.8f)) },
            containerColor = Ink2,
            shape = RectangleShape,
        )
    }

    // FondoOndas fills the background behind everything; the Column draws on top, inside the
    // system-bar insets plus 24 dp.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Ink)  // negro total abajo
    ) {
        // ondas de fondo
        FondoOndas(isPlayingState.value, Modifier.fillMaxSize())

        Column(
            modifier = Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .navigationBarsPadding()
                .padding(horizontal = 24.dp, vertical = 24.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {

            // ── Encabezado: nombre centrado, compartir a la izquierda y cerrar a la derecha ──
            Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                // The share text builds a hashtag from the artist with only spaces removed, for
                // example "Sol y Mar" gives "#SolyMarNP"; with no artist a fixed hashtag is used.
                // The chooser offers any app that accepts plain text.
                BotonCompartir(Modifier.align(Alignment.CenterStart)) {
                    val artistaLimpio = artistaState.value.replace(" ", "")
                    val s = if (artistaLimpio.isNotBlank()) "#${artistaLimpio}NP" else "#ONDANORTENP"
                    val msg = "🎵 Escuchando: ${cancionState.value} — ONDA NORTE\n\n" +
                            s + "\n\nAyúdanos a escalar:\n$WEB_URL\n\n" +
                            "Abreviemos la palabra amigo para construir una sociedad más amigable, cariñosa y justa.\n\nwww.comunidad.example"
                    context.startActivity(Intent.createChooser(
                        Intent(Intent.ACTION_SEND).apply { type = "text/plain"; putExtra(Intent.EXTRA_TEXT, msg) },
                        "Compartir"))
                }
                // The first word is drawn in Paper and the second with GradienteDorado through a
                // SpanStyle brush.
                Text(
                    text = buildAnnotatedString {
                        append("ONDA")
                        withStyle(SpanStyle(brush = GradienteDorado)) { append("NORTE") }
                    },
                    fontFamily = Titulo, fontWeight = FontWeight.Black,
                    fontSize = 34.sp, color = Paper,
                )
                // Only opens the confirmation dialog; the shutdown itself happens in the dialog's
                // confirm button.
                BotonCerrar(Modifier.align(Alignment.CenterEnd)) { confirmarCierreState.value = true }
            }

            Spacer(Modifier.height(20.dp))

            // ── Espectro vivo: palpita con el nivel de la señal ──
            EspectroBarras(nivelesState.value, isPlayingState.value, espectroRealState.value,
                Modifier.fillMaxWidth().height(56.dp))

            // centrar portada + título juntos en la zona sobrante
            Spacer(Modifier.weight(1f))

            // ── Portada de la canción con la señal encima ──
            PortadaCircular(caratulaState.value, cancionState.value, nivelesState.value, isPlayingState.value, espectroRealState.value)

            Spacer(Modifier.height(28.dp))

            // ── Etiqueta de estado ──
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
            ) {
                // The dot and the label stay Amarillo in both states. Only the text changes,
                // following isPlaying, that is, what is really audible, not the play button's
                // quiereSonar.
                Box(Modifier.size(6.dp).clip(CircleShape).background(Amarillo))
                Spacer(Modifier.width(8.dp))
                Text(
                    text = if (isPlayingState.value) "AHORA SUENA" else "ONDA NORTE · EN VIVO",
                    fontFamily = Mono, fontSize = 11.sp,
                    color = Amarillo, letterSpacing = 1.5.sp,
                )
            }

            Spacer(Modifier.height(10.dp))

            // A blank song falls back to a fixed station name; long titles are cut at two lines
            // with an ellipsis.
            Text(
                text = if (cancionState.value.isNotBlank()) cancionState.value.uppercase() else "ONDA NORTE",
                fontFamily = Titulo, fontWeight = FontWeight.ExtraBold,
                fontSize = 30.sp, color = Paper,
                maxLines = 2, overflow = TextOverflow.Ellipsis, textAlign = TextAlign.Center,
                lineHeight = 32.sp,
            )

            // The artist line and its spacer appear only when an artist is known; otherwise the
            // Column closes the gap.
            if (artistaState.value.isNotBlank()) {
                Spacer(Modifier.height(6.dp))
                Text(
                    text = artistaState.value,
                    fontFamily = Mono, fontSize = 13.sp, color = Paper.copy(alpha = 0.7f),
                    maxLines = 1, overflow = TextOverflow.Ellipsis, textAlign = TextAlign.Center,
                )
            }

            Spacer(Modifier.weight(1f))        // el resto queda sobre los botones

            // ── Acción central: play (principal) + TV (secundario) ──
            Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                // The button follows quiereSonar, so it already shows pause while buffering, and a
                // tap then pauses instead of starting again.
                BotonPlay(quiereSonarState.value) {
                    if (quiereSonarState.value) controllerState.value?.pause()
                    else reproducir()
                }
                // Pauses first so the radio stops while the TV page opens in whichever app handles
                // the link.
                BotonTV(Modifier.align(Alignment.CenterEnd)) {
                    // pausar la radio y abrir la TV
                    controllerState.value?.pause()
                    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(TV_URL)))
                }
            }
        }
    }
}

/**
 * Light foreground color for the text, outlines and icons on this screen and for the dialog texts
 * in ComposableSingletons.kt.
 */
val Paper = Color(0xFFF7F5EF)

/**
 * A circular 40 dp outlined button whose X is two full diagonals across a 14 dp canvas; the whole
 * circle is clickable.
 */
@Composable
fun BotonCerrar(modifier: Modifier = Modifier, onClick: () -> Unit) {
    Box(
        modifier = modifier
            .size(40.dp)
            .clip(CircleShape)
            .border(1.dp, Paper.copy(alpha = 0.4f), CircleShape)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        Canvas(modifier = Modifier.size(14.dp)) {
            val stroke = 2.dp.toPx()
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

/**
 * Uses the same frame as BotonCerrar, with a share glyph: three nodes at fixed fractions of an 18
 * dp canvas, the left middle node joined to the top-right and bottom-right ones.
 */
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
            // The node radius is 16% of the width, about 2.9 dp on the 18 dp canvas.
            val nodeRadius = size.width * 0.16f
            val top = Offset(size.width * 0.82f, size.height * 0.16f)
            val mid = Offset(size.width * 0.18f, size.height * 0.5f)
            val bottom = Offset(size.width * 0.82f, size.height * 0.84f)
            val stroke = 1.5.dp.toPx()

            drawLine(color = Paper, start = mid, end = top, strokeWidth = stroke)
            drawLine(color = Paper, start = mid, end = bottom, strokeWidth = stroke)
            drawCircle(color = Paper, radius = nodeRadius, center = top)
            drawCircle(color = Paper, radius = nodeRadius, center = mid)
            drawCircle(color = Paper, radius = nodeRadius, center = bottom)
        }
    }
}

/**
 * Draws a fixed set of circles. The outline uses half the canvas width, while the other radii and
 * offsets are raw pixels, so their size relative to the 140 dp frame depends on screen density.
 */
@Composable
fun GlandulaVisual(modifier: Modifier = Modifier) {
    Canvas(modifier = modifier.size(140.dp)) {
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
    // One phase runs linearly from 0 to 2π every 3000 ms, forever. It drives both the real-mode
    // shimmer and the synthetic idle pattern.
    val transicion = rememberInfiniteTransition(label = "portada")
    val faseState = transicion.animateFloat(
        initialValue = 0f,
        targetValue = 2f * PI.toFloat(),
        animationSpec = infiniteRepeatable(tween(3000, easing = LinearEasing)),
        label = "fasePortada"
    )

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
                        0f to AmarilloNeon,
                        0.5f to Ambar,
                        1f to AmarilloNeon
                    ),
                    center = centro
                )
                val n = 90
                for (i in 0 until n) {
                    // There are ninety bars around the circle. v runs from 1 at the top (i = 0) to
                    // 0 at the bottom (i = 45) and back, so the halves mirror each other, with
                    // band 9 on top and band 0 at the bottom. For example, i = 22 gives t ≈ 0.244,
                    // pos = 4.6, j0 = 4, j1 = 5 and frac = 0.6, so the level is 0.4·niveles[4] +
                    // 0.6·niveles[5].
                    val t = i.toFloat() / n
                    // Índice de banda: espejo desde la mitad, entre las bandas 0 y 9
                    val v = kotlin.math.abs(2f * t - 1f)
                    val pos = v * 9f
                    val j0 = pos.toInt().coerceIn(0, 9)
                    val j1 = (j0 + 1).coerceAtMost(9)
                    val frac = pos - j0
                    // getOrElse yields 0 for any index past the end of a shorter level array, so
                    // fewer than ten bands never throws.
                    val nivelReal = niveles.getOrElse(j0) { 0f } * (1f - frac) +
                            niveles.getOrElse(j1) { 0f } * frac
                    // Inactive bars rest at minimum length. Real mode scales the interpolated
                    // level by a factor that swings between 0.6 and 1.0. Synthetic mode ignores
                    // the levels and swings between 0.2 and 1.0, at three speeds chosen by i % 3.
                    val objetivo = when {
                        !activo -> 0f
                        real -> (0.8f + 0.2f * sin(i * 1.9f + fase * 2f)) * nivelReal
                        else -> 0.2f + 0.8f * kotlin.math.abs(sin(fase * (1 + (i % 3)) + i * 0.4f))
                    }.coerceIn(0f, 1f)
                    // Bar length runs from 4 dp to 38 dp. For example, objetivo = 0.5 gives 4 +
                    // 34·0.5 = 21 dp, drawn with alpha 0.55 + 0.45·0.5 = 0.775.
                    val len = largoMin + (largoMax - largoMin) * objetivo
                    // Subtracting π/2 puts i = 0 at the top; because screen y grows downward, the
                    // bars then advance clockwise.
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
        // The ring lies under the 184 dp center disc, whose 92 dp radius stays inside the 100 dp
        // inner radius where the bars start.
        Canvas(modifier = Modifier.fillMaxSize(), onDraw = dibujo)

        // Centro: carátula recortada en círculo o, si no hay, el logo 3D
        Box(
            modifier = Modifier
                .size(184.dp)
                .clip(CircleShape)
                .background(Color.Black),
            contentAlignment = Alignment.Center
        ) {
            // Any non-null cover string goes to AsyncImage, cropped into the circle; null shows
            // Logo3D at a fixed aspect ratio instead.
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
