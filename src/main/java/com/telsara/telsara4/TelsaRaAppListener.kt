/*
 * Copies player events into Compose state: the playing flag, the wants-to-play flag, and the
 * artist and song through leerMetadatos. quiereSonar becomes true only through
 * onPlayWhenReadyChanged; onPlaybackStateChanged can only clear it, when the player falls back to
 * STATE_IDLE.
 */
package com.telsara.telsara4

import androidx.compose.runtime.MutableState
import androidx.media3.common.MediaMetadata
import androidx.media3.common.Player

class TelsaRaAppListener(
    private val isPlaying: MutableState<Boolean>,
    private val quiereSonar: MutableState<Boolean>,
    private val artista: MutableState<String>,
    private val cancion: MutableState<String>
) : Player.Listener {
    override fun onIsPlayingChanged(playing: Boolean) { isPlaying.value = playing }
    override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) { quiereSonar.value = playWhenReady }
    override fun onPlaybackStateChanged(state: Int) { if (state == Player.STATE_IDLE) quiereSonar.value = false }
    override fun onMediaMetadataChanged(m: MediaMetadata) { leerMetadatos(artista, cancion, m) }
}
