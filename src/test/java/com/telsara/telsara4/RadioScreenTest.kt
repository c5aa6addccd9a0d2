/*
 * Checks MainActivity's screen with no song on air. Also checks that the design preview shows the
 * same labels under LocalInspectionMode without binding a service, asking for a permission or
 * polling. Each test sets up its own station and screen and destroys them at its end.
 */
package com.telsara.telsara4

import android.graphics.drawable.BitmapDrawable
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.platform.LocalInspectionMode
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer

@RunWith(RobolectricTestRunner::class)
class RadioScreenTest {
    @Test
    fun `the radio screen opens with its header, status, title, TV button and logo`() {
        Host.station(playlist = null)
        val service = Host.bindPlaybackService()
        val activity = Host.launch()
        Host.run(activity.get(), 200)
        val texts = Host.texts(activity.get())
        // The failure message is the full list of texts, to show what was on screen.
        assertTrue(texts.toString(), texts.containsAll(listOf("ONDANORTE", "ONDA NORTE · EN VIVO", "ONDA NORTE", "TV")))
        val logo = activity.get().getDrawable(R.drawable.logo_vozz) as BitmapDrawable
        assertEquals(1.84f, logo.intrinsicWidth.toFloat() / logo.intrinsicHeight, 0.01f)
        // The four are share, close, play and TV; another clickable would shift the indexes the
        // other tests tap by.
        assertEquals(4, Host.buttons(activity.get()).size)
        // no song yet: the ring shows the logo
        assertTrue(Host.nodes(activity.get()).any { it.config.toString().contains("Logo Radio Vozz") })
        activity.destroy()
        service.destroy()
    }

    @Test
    fun `the design preview draws the screen with no service, permission request or poll`() {
        Host.station()
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup()
        // Here Choreographer is paused after setup, whereas Host.launch pauses it before setup;
        // either way it is paused before setContent, so the preview's frames come only with the
        // ticks.
        ShadowChoreographer.setPaused(true)
        activity.get().setContent { CompositionLocalProvider(LocalInspectionMode provides true) { VozzRadioScreenPreview() } }
        Host.run(activity.get(), 11_000)
        assertTrue(Host.texts(activity.get()).containsAll(listOf("ONDANORTE", "ONDA NORTE · EN VIVO", "ONDA NORTE", "TV")))
        assertNull(shadowOf(activity.get()).lastRequestedPermission)
        // No bound connections on the application means nothing was bound, PlaybackService
        // included.
        assertTrue(shadowOf(activity.get().application).boundServiceConnections.isEmpty())
        activity.destroy()
    }
}
