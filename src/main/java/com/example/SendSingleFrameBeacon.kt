/*
 * Sends one APRS position beacon over a short-lived TCP connection using the AprsManager's
 * settings and its current location. It returns early if there is no fix or listen-only mode is
 * on. Otherwise it connects, logs the server's welcome line, logs in with the configured or
 * generated passcode, and reads a few acknowledgement lines. It then builds the comment from
 * altitude, course/speed and the user text, sends the packet, and records the result in
 * _lastTxSuccess, the log and recordTxPoint. Any failure is logged, and the socket is always
 * closed.
 */
package com.example

import java.util.Date
import java.util.Locale
import kotlinx.coroutines.delay

suspend fun AprsManager.sendSingleFrameBeaconOnce() {
    val loc = _currentLocation.value
    if (loc == null) {
        logEvent("ERROR", "Nie wysłano pozycji: brak danych GPS (oczekiwanie na sygnał)")
        return
    }

    if (settings.listenOnly) {
        logEvent("INFO", "Pominięto wysyłanie pozycji: włączono tryb 'Tylko nasłuch'")
        return
    }

    logEvent("INFO", "Jednorazowe nadawanie pozycji (Beacon)...")

    // Created before the try, so the finally below closes it whatever fails.
    val tempSocket = java.net.Socket()
    try {
        // Open a temporary connection used only for this beacon
        val serverHost = settings.server
        val serverPort = settings.port

        logEvent("INFO", "Łączenie z serwerem $serverHost:$serverPort...")
        tempSocket.connect(java.net.InetSocketAddress(serverHost, serverPort), 10000)
        val tempWriter = java.io.BufferedWriter(java.io.OutputStreamWriter(tempSocket.getOutputStream(), "US-ASCII"))
        val tempReader = java.io.BufferedReader(java.io.InputStreamReader(tempSocket.getInputStream(), "UTF-8"))

        // The 5-second read timeout keeps a silent server from blocking readLine forever; a
        // timeout here is swallowed below.
        tempSocket.soTimeout = 5000
        // Handle welcome message
        try {
            val firstLine = tempReader.readLine()
            if (firstLine != null && firstLine.startsWith("#")) {
                logEvent("INFO", "Serwer APRS: $firstLine")
            }
        } catch (e: Exception) {
        }

        // Send login
        val activePasscode = if (settings.passcode.isNotEmpty()) {
            settings.passcode
        } else {
            AprsParser.generatePasscode(settings.callsign).toString()
        }
        val loginLine = "user ${settings.callsignWithSsid} pass $activePasscode vers APRSTrackerAndroid 1.0"
        synchronized(this) {
            tempWriter.write(loginLine + "\r\n")
            tempWriter.flush()
        }
        
        // Wait for login acknowledgement or server comments
        for (i in 0 until 5) {
            try {
                val ackLine = tempReader.readLine() ?: break
                if (ackLine.startsWith("#")) {
                    logEvent("INFO", "Serwer APRS: $ackLine")
                }
            } catch (e: Exception) {
                break
            }
        }

        // Craft and send position payload
        val symbolTableChar = settings.iconTable[0]
        val symbolSymbolChar = settings.iconSymbol[0]
        var commentStr = settings.comment

        // 1. Altitude (/A=xxxxxx)
        if (settings.sendAltitude && loc.hasAltitude()) {
            val altitudeMeters = loc.altitude
            val altitudeFeet = (altitudeMeters * 3.28084).toInt()
            val altStr = if (altitudeFeet < 0) {
                "-" + String.format(Locale.US, "%05d", Math.abs(altitudeFeet))
            } else {
                String.format(Locale.US, "%06d", altitudeFeet)
            }
            val altPrefix = "/A=$altStr"
            commentStr = if (commentStr.isEmpty()) altPrefix else "$altPrefix $commentStr"
        }

        // 2. Speed & Course (CSE/SPD)
        if (settings.sendSpeedCourse) {
            // 10 m/s becomes 19.4384, rounded to 19 knots, so course 45 gives "045/019".
            val course = if (loc.hasBearing()) Math.round(loc.bearing).coerceIn(0, 360) else 0
            val speedKnots = if (loc.hasSpeed()) Math.round(loc.speed * 1.94384).toInt().coerceIn(0, 999) else 0
            val cseSpdStr = String.format(Locale.US, "%03d/%03d", course, speedKnots)
            // Prepended without a space after the altitude step, so the comment reads like
            // "045/019/A=000328 text".
            commentStr = "$cseSpdStr$commentStr"
        }

        val posPayload = AprsParser.formatPositionPayload(
            loc.latitude,
            loc.longitude,
            symbolTableChar,
            symbolSymbolChar,
            commentStr
        )
        val fullPositionPacket = "${settings.callsignWithSsid}>APRS,TCPIP*:${posPayload}"
        
        synchronized(this) {
            tempWriter.write(fullPositionPacket + "\r\n")
            tempWriter.flush()
        }

        // Record success in StateFlow
        val sdf = java.text.SimpleDateFormat("HH:mm:ss", Locale.getDefault())
        _lastTxSuccess.value = "${sdf.format(Date())} - Lat:${String.format(Locale.US, "%.5f", loc.latitude)} Lon:${String.format(Locale.US, "%.5f", loc.longitude)}"
        
        logEvent("TX", "Wysłano pozycję: $posPayload")
        recordTxPoint(loc.latitude, loc.longitude)

        // Wait a moment before closing the connection
        delay(1000)

        tempSocket.close()
        logEvent("INFO", "Jednorazowe nadawanie ukończone. Zamknięto połączenie.")
    } catch (e: Exception) {
        logEvent("ERROR", "Jednorazowy błąd wysyłania pozycji: ${e.message}")
    } finally {
        try { tempSocket.close() } catch (e: Exception) {}
    }
}
