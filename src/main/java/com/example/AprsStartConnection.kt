/*
 * Runs a reconnecting APRS-IS client session for as long as AprsManager's transmitter flag stays
 * true. Each pass opens a TCP socket and stores the socket and writer on AprsManager. It then
 * reads a banner, logs in with a passcode and range filter, waits briefly for a login reply, sends
 * a separate filter command, starts a keep-alive child coroutine and passes incoming lines to
 * AprsManager.parseIncomingPacket. State is shared through AprsManager's _isConnected and
 * _isTransmitterRunning flags. Whether a pass ends normally or by exception, the heartbeat job is
 * cancelled and AprsManager.disconnect runs before the next attempt.
 */
package com.example

import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketTimeoutException
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Declared on CoroutineScope so the keep-alive launch below becomes a child of the caller's scope.
 * Socket reads block on whatever dispatcher the caller uses, and the function returns only when
 * the transmitter flag is false at the top of the loop.
 */
internal suspend fun CoroutineScope.aprsStartConnection() {
    while (AprsManager._isTransmitterRunning.value) {
        // Declared outside the try so the finally block can cancel it; it stays null if the
        // attempt fails before the heartbeat is launched.
        var heartbeatJob: Job? = null
        try {
            val host = AprsManager.settings.server
            val port = AprsManager.settings.port
            AprsManager.logEvent("INFO", "Łączenie z serwerem $host:$port...")

            val sock = Socket()
            sock.keepAlive = true
            // The 90 s read timeout covers the banner read and, once restored later, the main
            // loop; connect has its own 10 s limit.
            sock.soTimeout = 90000 // Read timeout: 90 seconds
            sock.connect(InetSocketAddress(host, port), 10000)
            // Stored on AprsManager before the streams are built, so AprsManager already holds it
            // when a later step throws and the finally block calls disconnect.
            AprsManager.socket = sock

            // Setup I/O streams
            AprsManager.writer =
                BufferedWriter(OutputStreamWriter(sock.getOutputStream(), "US-ASCII"))
            val reader = BufferedReader(InputStreamReader(sock.getInputStream(), "UTF-8"))

            AprsManager._isConnected.value = true
            AprsManager.logEvent("INFO", "Połączono pomyślnie z $host:$port")

            // 1. Read initial server banner/welcome
            val welcome = reader.readLine()
            // Only a first line starting with # is logged; any other first line is read and
            // dropped.
            if (welcome != null && welcome.startsWith("#")) {
                AprsManager.logEvent("INFO", "Serwer APRS: $welcome")
            }

            // 2. Generate or get passcode
            val pass = if (AprsManager.settings.passcode.isNotEmpty()) {
                AprsManager.settings.passcode
            } else {
                AprsParser.generatePasscode(AprsManager.settings.callsign).toString()
            }

            // 3. Compile Server-Side Range Filter
            val loc = AprsManager._currentLocation.value
            // Range is clamped to 10..2000, so 5 becomes 10 and 5000 becomes 2000. With a location
            // of 50.0, 20.0 and range 100, the filter is r/50.000000/20.000000/100. Locale.US
            // keeps the decimal separator a dot whatever the device locale; without a location a
            // fixed default centre is used.
            val range = AprsManager.settings.filterRange.coerceIn(10, 2000)
            val filterStr =
                if (loc != null) String.format(Locale.US, "r/%.6f/%.6f/%d", loc.latitude, loc.longitude, range) else String.format(Locale.US, "r/52.1/19.2/%d", range)

            // 4. Send User Login Authentication command
            // The passcode is generated from the base callsign; the login user is the full callsignWithSsid.
            val loginStr =
                "user ${AprsManager.settings.callsignWithSsid} pass $pass vers APRSTrackerAndroid 1.0 filter $filterStr"
            AprsManager.sendRawLine(loginStr)

            val passcodeSource =
                if (AprsManager.settings.customPasscodeEnabled) "własne" else "generowane"
            AprsManager.logEvent(
                "INFO",
                "Wysłano dane identyfikacyjne (pass: $passcodeSource)"
            )

            // 5. Listen for the server login response
            var loginSuccess = false
            // Each login reply read may take at most 5 s, and at most 5 lines are read. The loop
            // stops on a # line containing logresp, on the first non-comment line (which is parsed
            // as a packet), at end of stream, or after five comment lines.
            sock.soTimeout = 5000 // 5 seconds to track login response
            try {
                for (i in 0 until 5) {
                    val line = reader.readLine() ?: break
                    if (line.startsWith("#")) {
                        // Log server headers/comment lines received during login
                        AprsManager.logEvent("INFO", "Serwer APRS: $line")
                        if (line.contains("logresp", ignoreCase = true)) {
                            loginSuccess = true
                            break
                        }
                    } else {
                        AprsManager.parseIncomingPacket(line)
                        break
                    }
                }
            } catch (e: Exception) {
                // A failed or timed-out login response read does not end the session
            }

            // Restores the long timeout; left at 5 s, the main loop would send a heartbeat after
            // every 5 s of silence.
            sock.soTimeout = 90000

            // 6. Send Server-side Range Filter
            val filterLine =
                if (loc != null) String.format(Locale.US, "filter r/%.6f/%.6f/%d", loc.latitude, loc.longitude, range) else String.format(Locale.US, "filter r/52.1/19.2/%d", range)
            // Reuses loc and range captured before login, so the filter does not follow location
            // changes during this session.
            AprsManager.sendRawLine(filterLine)

            // 7. Periodically send keep-alive messages
            heartbeatJob = launch { AprsManager.keepAliveLoop() }

            // 8. Listen to incoming packets from the server
            while (AprsManager._isConnected.value && AprsManager._isTransmitterRunning.value) {
                // A timeout means 90 s of silence, so a heartbeat line is written and reading
                // resumes. If that write throws, the exception reaches the outer catch and the
                // reconnect path. A null read (stream closed by the server) leaves the loop.
                val line = try {
                    reader.readLine()
                } catch (e: SocketTimeoutException) {
                    // No data within the read timeout: probe the connection with a heartbeat
                    try {
                        AprsManager.sendRawLine("# heartbeat")
                    } catch (writeEx: Exception) {
                        AprsManager.logEvent(
                            "ERROR",
                            "Serwer przestał odpowiadać na zapytania ping. Restart połączenia..."
                        )
                        throw writeEx
                    }
                    continue
                } ?: break

                if (line.startsWith("#")) {
                    // Ignore or log sparse comments like standard keepalive "#"
                    val isKeepalive = line.trim() == "#" || line.contains("keepalive", ignoreCase = true)
                    if (!isKeepalive) {
                        AprsManager.logEvent("INFO", "Serwer APRS: $line")
                    }
                    continue
                }
                AprsManager.parseIncomingPacket(line)
            }

            // Server closed the connection
            if (AprsManager._isTransmitterRunning.value) {
                AprsManager.logEvent(
                    "ERROR",
                    "Serwer zamknął połączenie. Czy znak i hasło (passcode) są poprawne? Ponowna próba za 10s..."
                )
                AprsManager._isConnected.value = false
                delay(10000)
            }
        } catch (e: Exception) {
            // Catches connect failures, stream errors and the rethrown heartbeat write error. If
            // the transmitter is already off, it skips the log and the delay so the outer loop can
            // exit at once.
            if (AprsManager._isTransmitterRunning.value) {
                AprsManager.logEvent(
                    "ERROR",
                    "Połączenie przerwane lub błąd sieci (${e.localizedMessage ?: e.message}). Reasumpcja za 10s..."
                )
                AprsManager._isConnected.value = false
                delay(10000)
            }
        } finally {
            // Stop the heartbeat coroutine and close the connection after each attempt
            heartbeatJob?.cancel()
            // Runs on every exit path, including cancellation during one of the 10 s delays.
            AprsManager.disconnect()
        }
    }
}
