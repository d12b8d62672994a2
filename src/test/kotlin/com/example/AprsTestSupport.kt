/*
 * Test helpers for the Robolectric suite: a loopback APRS-IS peer, settings aimed at it, a
 * main-looper wait loop, a simulated GPS fix, and a reset of the AprsManager singleton. A test
 * creates a TestAprsServer first and passes its port through pointAt before MainActivity launches.
 * It then reads what the app sent with next(), which blocks on the queue that the per-connection
 * reader threads fill. resetAprsManager runs after each test so no state carries into the next.
 */
package com.example

import android.location.Location
import android.location.LocationManager
import android.os.Looper
import java.io.Closeable
import java.io.PrintWriter
import java.net.InetAddress
import java.net.ServerSocket
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf

/** A test's own APRS-IS peer on 127.0.0.1: banner, logresp, every client line queued. */
class TestAprsServer : Closeable {
    /**
     * Port 0 asks the system for a free port, read back through port; the backlog is 10 and
     * binding to loopback keeps the peer local.
     */
    private val server = ServerSocket(0, 10, InetAddress.getLoopbackAddress())
    val port get() = server.localPort
    val lines = LinkedBlockingQueue<String>()
    val connections = AtomicInteger()
    val closed = AtomicInteger()
    /**
     * Writer of the most recently accepted connection; send() writes only there, and throws
     * through !! until the app has connected at least once.
     */
    @Volatile private var out: PrintWriter? = null

    init {
        thread(isDaemon = true) {
            while (true) {
                // close() makes accept throw, and runCatching turns that into null, which ends the
                // accept loop.
                val socket = runCatching { server.accept() }.getOrNull() ?: break
                connections.incrementAndGet()
                thread(isDaemon = true) {
                    val writer = PrintWriter(socket.getOutputStream(), true)
                    out = writer
                    writer.print("# test server\r\n"); writer.flush()
                    runCatching {
                        socket.getInputStream().bufferedReader().forEachLine { line ->
                            lines.add(line)
                            // The line is queued before any reply, so the login line shows up in
                            // next() as well as earning the logresp answer.
                            if (line.startsWith("user ")) { writer.print("# logresp verified\r\n"); writer.flush() }
                        }
                    }
                    // Counts connections whose read loop has ended, whether by end of stream or by
                    // a read error.
                    closed.incrementAndGet()
                }
            }
        }
    }

    fun send(line: String) = out!!.run { print("$line\r\n"); flush() }

    /**
     * Lines come in arrival order across all connections; on timeout the test fails instead of
     * getting null.
     */
    fun next(seconds: Long = 10): String = lines.poll(seconds, TimeUnit.SECONDS) ?: error("no line from the app")

    /**
     * Closes only the listening socket, so connections already accepted keep running until the app
     * drops them.
     */
    override fun close() = server.close()
}

/** Points the app's settings at [server] before MainActivity starts. */
fun pointAt(settings: SettingsManager, server: TestAprsServer) {
    settings.server = "127.0.0.1"
    settings.port = server.port
    settings.callsign = "SP5TST"
    settings.ssid = "7"
    settings.filterRange = 100
}

/** Runs the main looper until [condition] holds, as the host would while background work goes on. */
fun waitUntil(seconds: Int = 10, condition: () -> Boolean) {
    // Polls 20 times a second: with the default 10 s that is 200 rounds, each idling the main
    // looper and then sleeping 50 ms.
    repeat(seconds * 20) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        Thread.sleep(50)
    }
    fail("condition not met in $seconds s")
}

fun simulateFix(locationManager: LocationManager, lat: Double, lon: Double) {
    shadowOf(locationManager).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
        latitude = lat
        longitude = lon
        time = System.currentTimeMillis()
    })
}

/** AprsManager is a process-wide singleton: each test leaves it stopped and without tracking. */
fun resetAprsManager() {
    AprsManager.stopService()
    AprsManager.stopLocationTracking()
    // The field is set through reflection, and the null receiver works because it is static.
    AprsManager::class.java.getDeclaredField("locationManager").apply { isAccessible = true }.set(null, null)
    AprsManager.stationsMap.clear()
    AprsManager._activeStations.value = emptyList()
    AprsManager._messages.value = emptyList()
    AprsManager._currentLocation.value = null
    AprsManager._lastTxSuccess.value = null
    AprsManager._logs.value = emptyList()
}
