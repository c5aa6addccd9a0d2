/*
 * Plays the radio stream inside a media session service. onCreate builds an ExoPlayer for the
 * stream and wraps it in the one session that every controller receives. The player's audio
 * session id is published through AudioSessionHolder so the UI can attach its analyzer, and it is
 * reset to 0 on destroy. Removing the task pauses and stops the service.
 */
package com.telsara.telsara4

import android.content.Intent
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.session.MediaSession
import androidx.media3.session.MediaSessionService

/** Servicio de audio: el sonido vive aquí. */
class PlaybackService : MediaSessionService() {
    private var mediaSession: MediaSession? = null

    override fun onCreate() {
        super.onCreate()
        val player = ExoPlayer.Builder(this)
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setContentType(C.AUDIO_CONTENT_TYPE_MUSIC)
                    .setUsage(C.USAGE_MEDIA)
                    .build(),
                true // handleAudioFocus
            )
            .setHandleAudioBecomingNoisy(true)
            .setWakeMode(C.WAKE_MODE_NETWORK) // mantiene WiFi y CPU activos
            .build()
        // The item is set but not prepared here; the UI's reproducir calls prepare while the
        // player is still in STATE_IDLE.
        player.setMediaItem(MediaItem.fromUri(STREAM_URL))
        AudioSessionHolder.id.value = player.audioSessionId
        player.addListener(object : Player.Listener {
            override fun onAudioSessionIdChanged(audioSessionId: Int) {
                AudioSessionHolder.id.value = audioSessionId
            }
        })
        mediaSession = MediaSession.Builder(this, player).build()
    }

    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo): MediaSession? = mediaSession

    // Al deslizar la app para cerrar: para todo y termina (cierre total verdadero).
    override fun onTaskRemoved(rootIntent: Intent?) {
        pauseAllPlayersAndStopSelf()
    }

    override fun onDestroy() {
        // The player is released before the session that wraps it, and the field is nulled so
        // onGetSession then returns null.
        mediaSession?.run { player.release(); release() }
        mediaSession = null
        AudioSessionHolder.id.value = 0
        super.onDestroy()
    }
}
