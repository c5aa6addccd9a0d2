/*
 * Lets the Robolectric tests run the whole app against a local station. station() starts
 * StationStandIn and routes the app's https hosts to its port through a JVM-wide URL handler,
 * bindPlaybackService() makes the service bindable, and launch() starts MainActivity with
 * Choreographer paused. After that, only tick, run and until move the looper's fake clock and lay
 * out the Compose roots, and the semantics helpers read texts and clickable nodes from them. Calls
 * go station, bindPlaybackService, launch, then the screen helpers.
 */
@file:OptIn(ExperimentalComposeUiApi::class, InternalComposeUiApi::class)

package com.telsara.telsara4

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import android.view.Choreographer
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.InternalComposeUiApi
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.media3.session.MediaSessionService
import station.StationStandIn
import java.net.ServerSocket
import java.net.URL
import java.net.URLConnection
import java.net.URLStreamHandler
import java.net.UnknownHostException
import java.nio.file.Path
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowDialog

/**
 * Does Android's and the phone network's part for the start and the tests: the stand-in station
 * with the app's hosts routed to it, the binding of PlaybackService, the clock and the screen.
 */
object Host {
    /**
     * Only these hosts are routed. Any other https host fails with UnknownHostException, so a new
     * host the app calls must be added here.
     */
    private val ROUTED = setOf("sonic.globalstream.pro", "itunes.apple.com", "stream.example")

    /**
     * Starts a stand-in on [playlist] (none: a port where nothing answers) and sends the app's hosts
     * to it; the routing is set once a JVM.
     */
    fun station(playlist: String? = "stubs/playlist.txt"): Int {
        // ServerSocket(0) takes a free port and use closes it before returning, so requests sent
        // there find nothing listening.
        val port = if (playlist == null) ServerSocket(0).use { it.localPort } else StationStandIn(0, Path.of(playlist)).port()
        // java.net.URL is shared by every sandbox, so the port lives in a system property.
        System.setProperty("station.port", port.toString())
        // URL.setURLStreamHandlerFactory throws an Error on a second call in a JVM, so the
        // once-only guard also lives in a system property.
        if (System.getProperty("station.routed") == null) {
            System.setProperty("station.routed", "yes")
            URL.setURLStreamHandlerFactory { protocol -> if (protocol == "https") Routed() else null }
        }
        return port
    }

    private class Routed : URLStreamHandler() {
        override fun openConnection(url: URL): URLConnection {
            if (url.host !in ROUTED) throw UnknownHostException(url.host)
            // url.file keeps the path and query, so a routed request goes to the same path on the
            // local port, which is read afresh on every connection.
            return URL("http", "127.0.0.1", System.getProperty("station.port").toInt(), url.file).openConnection()
        }
    }

    /** Creates PlaybackService and hands its binder to whoever binds it, as Android would. */
    fun bindPlaybackService(): ServiceController<PlaybackService> {
        // ExoPlayer must not be the first to ask for a Choreographer, on its own thread.
        Choreographer.getInstance()
        val app = RuntimeEnvironment.getApplication()
        val service = Robolectric.buildService(PlaybackService::class.java).create()
        // Robolectric then answers bindService for PlaybackService with the binder the service
        // gives for MediaSessionService's interface action.
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, PlaybackService::class.java),
            service.get().onBind(Intent(MediaSessionService.SERVICE_INTERFACE)))
        return service
    }

    /**
     * Becomes true once any of the service's sessions has a controller connected; tests wait for
     * this before tapping.
     */
    fun connected(service: ServiceController<PlaybackService>) = service.get().sessions.any { it.connectedControllers.isNotEmpty() }

    /** Starts MainActivity; frames then come only as [tick] moves the clock, as the screen never rests. */
    fun launch(): ActivityController<MainActivity> {
        ShadowChoreographer.setPaused(true)
        return Robolectric.buildActivity(MainActivity::class.java).setup()
    }

    /** The Compose roots on screen: the activity's and an open dialog's. */
    private fun roots(activity: Activity): List<ViewRootForTest> =
        listOfNotNull(activity.window.decorView, ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView)
            .mapNotNull { find(it) }

    /**
     * Searches depth-first and the first match wins: the view itself if it is a ViewRootForTest,
     * such as a Compose host view, else the first one found among its children.
     */
    private fun find(view: View): ViewRootForTest? = view as? ViewRootForTest
        ?: (view as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }

    /** Moves the clock on by 10 ms, lays the screen out and gives the network threads a moment. */
    fun tick(activity: Activity) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        roots(activity).forEach { it.measureAndLayoutForTest() }
        Thread.sleep(2)
    }

    /**
     * Runs whole ticks only: 100 ms gives 10 ticks, 105 ms also gives 10, and anything under 10 ms
     * gives none.
     */
    fun run(activity: Activity, millis: Long) = repeat((millis / 10).toInt()) { tick(activity) }

    /** Ticks until [done], failing after [seconds] of real time. */
    fun until(activity: Activity, seconds: Int = 30, done: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000
        while (!done()) {
            // On timeout, check throws IllegalStateException listing the screen's texts, to show
            // where the screen stood.
            check(System.currentTimeMillis() < end) { "timed out; the screen shows ${texts(activity)}" }
            tick(activity)
        }
    }

    fun nodes(activity: Activity): List<SemanticsNode> {
        // Walks the unmerged tree in pre-order, so a button's label stays a child node of its own,
        // which clickText relies on.
        fun all(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap { all(it) }
        return roots(activity).flatMap { all(it.semanticsOwner.unmergedRootSemanticsNode) }
    }

    fun texts(activity: Activity): List<String> =
        nodes(activity).flatMap { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } }

    /** The clickable nodes in the screen's order: share, close, play, TV (then a dialog's buttons). */
    fun buttons(activity: Activity): List<SemanticsNode> = nodes(activity).filter { SemanticsActions.OnClick in it.config }

    fun click(node: SemanticsNode) {
        node.config[SemanticsActions.OnClick].action!!.invoke()
    }

    /**
     * Clicks the first clickable node that has a direct child whose Text equals text exactly;
     * first() throws when none matches.
     */
    fun clickText(activity: Activity, text: String) =
        click(buttons(activity).first { b -> b.children.any { it.config.getOrNull(SemanticsProperties.Text)?.any { t -> t.text == text } == true } })
}
