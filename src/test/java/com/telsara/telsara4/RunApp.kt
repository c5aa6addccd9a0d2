/*
 * Runs the app for 40 s of fake time in ten 4 s steps. Each step prints the texts other than TV
 * and ONDANORTE and the first content description on screen. The service and activity it starts
 * are never destroyed.
 */
package com.telsara.telsara4

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The app's start here (not a test): MainActivity under Robolectric with the stand-in station,
 * printing what the screen shows every few seconds. It presses nothing.
 * Run it with: mvn -q test -Dtest=RunApp
 */
@RunWith(RobolectricTestRunner::class)
class RunApp {
    @Test
    fun run() {
        println("Stand-in station on http://127.0.0.1:${Host.station()}")
        Host.bindPlaybackService()
        val activity = Host.launch().get()
        repeat(10) { i ->
            Host.run(activity, 4000)
            val texts = Host.texts(activity)
            val picture = Host.nodes(activity).firstNotNullOfOrNull { it.config.getOrNull(SemanticsProperties.ContentDescription) }
            println("${4 * (i + 1)} s: ${texts.filter { it != "TV" && it != "ONDANORTE" }.joinToString(" | ")} | ${picture?.joinToString()}")
        }
    }
}
