package com.telsara.telsara4

import android.graphics.drawable.BitmapDrawable
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RadioScreenTest {
    @Test
    fun `the radio screen opens with its header, status, title, TV button and logo`() {
        Host.station(playlist = null)
        val service = Host.bindPlaybackService()
        val activity = Host.launch()
        Host.run(activity.get(), 200)
        val texts = Host.texts(activity.get())
        assertTrue(texts.toString(), texts.containsAll(listOf("ONDANORTE", "ONDA NORTE · EN VIVO", "ONDA NORTE", "TV")))
        val logo = activity.get().getDrawable(R.drawable.logo_vozz) as BitmapDrawable
        assertEquals(1.84f, logo.intrinsicWidth.toFloat() / logo.intrinsicHeight, 0.01f)
        assertEquals(4, Host.buttons(activity.get()).size)
        // no song yet: the ring shows the logo
        assertTrue(Host.nodes(activity.get()).any { it.config.toString().contains("Logo Radio Vozz") })
        activity.destroy()
        service.destroy()
    }
}
