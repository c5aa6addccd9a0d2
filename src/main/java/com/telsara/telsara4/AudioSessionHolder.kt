package com.telsara.telsara4

import kotlinx.coroutines.flow.MutableStateFlow

/** Expone el audioSessionId del reproductor para que la UI enganche el Visualizer. */
object AudioSessionHolder {
    /**
     * 0 means there is no player session: before the service sets an id, or after onDestroy resets
     * it.
     */
    val id = MutableStateFlow(0)
}
